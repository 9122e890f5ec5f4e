package unnamed;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * Makes the top bar visible as it slides in.
 */
public final class ShowTopBarListener extends ControlSlideListener
{
    public ShowTopBarListener(ASKMuPDFActivity activity)
    {
        super(true, ASKMuPDFActivity.getSearchSwitcher(activity));
    }
}
