/*
 * Keeps the reader activity and calls its cancelTask when the dialog this listener is attached to
 * is cancelled; the dialog passed in is not used.
 */
package unnamed;

import android.content.DialogInterface;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * Cancelling the search's busy dialog stops the search.
 */
public final class ProgressCancelListener implements DialogInterface.OnCancelListener
{
    private final ASKMuPDFActivity activity;

    public ProgressCancelListener(ASKMuPDFActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        activity.cancelTask();
    }
}
