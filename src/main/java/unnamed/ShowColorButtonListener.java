package unnamed;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * Makes the colour mode button visible as it slides in.
 */
public final class ShowColorButtonListener extends ControlSlideListener
{
    public ShowColorButtonListener(ASKMuPDFActivity activity)
    {
        super(true, ASKMuPDFActivity.getColorModeButton(activity));
    }
}
