package unnamed;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * Makes the hand button visible as it slides in.
 */
public final class ShowHandButtonListener extends ControlSlideListener
{
    public ShowHandButtonListener(ASKMuPDFActivity activity)
    {
        super(true, ASKMuPDFActivity.getHandButton(activity));
    }
}
