package unnamed;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * Hides the top bar once it has slid out.
 */
public final class HideTopBarListener extends ControlSlideListener
{
    public HideTopBarListener(ASKMuPDFActivity activity)
    {
        super(false, ASKMuPDFActivity.getSearchSwitcher(activity));
    }
}
