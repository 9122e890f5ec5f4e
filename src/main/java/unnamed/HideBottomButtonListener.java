package unnamed;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * Hides the page grid button once it has slid out.
 */
public final class HideBottomButtonListener extends ControlSlideListener
{
    public HideBottomButtonListener(ASKMuPDFActivity activity)
    {
        super(false, ASKMuPDFActivity.getBottomButton(activity));
    }
}
