package unnamed;

import com.belroto.meb.ASKPdfViewerActivity;

/**
 * Tries a pack download again once its folder could not be made.
 */
public final class DelayedRetryRunnable implements Runnable
{
    private final ASKPdfViewerActivity activity;
    private final int wait;
    private final int packNum;

    public DelayedRetryRunnable(ASKPdfViewerActivity activity, int wait, int packNum)
    {
        this.activity = activity;
        this.wait = wait;
        this.packNum = packNum;
    }

    @Override
    public final void run()
    {
        activity.downloadBookPack(packNum, wait);
    }
}
