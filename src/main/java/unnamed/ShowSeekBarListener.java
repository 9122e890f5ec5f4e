package unnamed;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * Makes the seek bar and the page label visible as it slides in.
 */
public final class ShowSeekBarListener extends ControlSlideListener
{
    public ShowSeekBarListener(ASKMuPDFActivity activity)
    {
        super(true, ASKMuPDFActivity.getPageSeekBar(activity),
                ASKMuPDFActivity.getPageNumberView(activity));
    }
}
