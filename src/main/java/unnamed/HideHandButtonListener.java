package unnamed;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * Hides the hand button once it has slid out.
 */
public final class HideHandButtonListener extends ControlSlideListener
{
    public HideHandButtonListener(ASKMuPDFActivity activity)
    {
        super(false, ASKMuPDFActivity.getHandButton(activity));
    }
}
