package unnamed;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * Hides the orientation button once it has slid out.
 */
public final class HideOrientationButtonListener extends ControlSlideListener
{
    public HideOrientationButtonListener(ASKMuPDFActivity activity)
    {
        super(false, ASKMuPDFActivity.getOrientationButton(activity));
    }
}
