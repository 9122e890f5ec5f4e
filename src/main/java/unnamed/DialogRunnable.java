package unnamed;

import com.belroto.meb.ASKPdfViewerActivity;

/**
 * Starts the book's download from the loading screen; when the request cannot be sent, the packs
 * already on the device are opened.
 */
public final class DialogRunnable implements Runnable
{
    private final ASKPdfViewerActivity activity;

    public DialogRunnable(ASKPdfViewerActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        if (!activity.startBookDownload())
        {
            activity.openBook();
        }
    }
}
