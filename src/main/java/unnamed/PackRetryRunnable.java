package unnamed;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * Tries a pack download again once its folder could not be made.
 */
public final class PackRetryRunnable implements Runnable
{
    private final ASKMuPDFActivity activity;
    private final int tried;
    private final int packNo;

    public PackRetryRunnable(ASKMuPDFActivity activity, int tried, int packNo)
    {
        this.activity = activity;
        this.tried = tried;
        this.packNo = packNo;
    }

    @Override
    public final void run()
    {
        activity.startPackDownload(packNo, tried);
    }
}
