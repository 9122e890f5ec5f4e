package unnamed;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * Hides the seek bar and the page label once it has slid out.
 */
public final class HideSeekBarListener extends ControlSlideListener
{
    public HideSeekBarListener(ASKMuPDFActivity activity)
    {
        super(false, ASKMuPDFActivity.getPageSeekBar(activity),
                ASKMuPDFActivity.getPageNumberView(activity));
    }
}
