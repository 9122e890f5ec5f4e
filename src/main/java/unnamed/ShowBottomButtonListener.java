package unnamed;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * Makes the page grid button visible as it slides in.
 */
public final class ShowBottomButtonListener extends ControlSlideListener
{
    public ShowBottomButtonListener(ASKMuPDFActivity activity)
    {
        super(true, ASKMuPDFActivity.getBottomButton(activity));
    }
}
