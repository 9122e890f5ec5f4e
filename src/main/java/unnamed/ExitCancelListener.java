/*
 * Cancelling the dialog ends the reader with a result: the current page goes back as currentPage,
 * a message extra is added only when hasResumed is true, and the activity finishes with
 * RESULT_CANCELED.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * Cancelling the rate-app dialog leaves the reader as "No, Thanks" does.
 */
public final class ExitCancelListener implements DialogInterface.OnCancelListener
{
    private final ASKMuPDFActivity activity;

    public ExitCancelListener(ASKMuPDFActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("currentPage", ASKMuPDFActivity.getCurrentPage(activity));
        if (ASKMuPDFActivity.hasResumed(activity)) returnIntent.putExtra("message", "checkIsMyBooksValidAsync");
        activity.setResult(Activity.RESULT_CANCELED, returnIntent);
        // Clearing the keep-screen-on flag before finishing lets the display sleep again once the
        // reader closes.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.finish();
    }
}
