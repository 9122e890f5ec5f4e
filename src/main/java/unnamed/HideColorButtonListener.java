package unnamed;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * Hides the colour mode button once it has slid out.
 */
public final class HideColorButtonListener extends ControlSlideListener
{
    public HideColorButtonListener(ASKMuPDFActivity activity)
    {
        super(false, ASKMuPDFActivity.getColorModeButton(activity));
    }
}
