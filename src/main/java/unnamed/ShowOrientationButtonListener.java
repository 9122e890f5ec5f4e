package unnamed;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * Makes the orientation button visible as it slides in.
 */
public final class ShowOrientationButtonListener extends ControlSlideListener
{
    public ShowOrientationButtonListener(ASKMuPDFActivity activity)
    {
        super(true, ASKMuPDFActivity.getOrientationButton(activity));
    }
}
