/*
 * Runnable that puts the given string into the activity's loading text view; it changes a view, so
 * it must run on the UI thread.
 */
package unnamed;

import com.artifex.mupdf.ASKMuPDFActivity;

public final class SetTextRunnable
        implements Runnable {
    private ASKMuPDFActivity activity;
    private final String text;

    public SetTextRunnable(ASKMuPDFActivity paramASKMuPDFActivity, String paramString) {
        activity = paramASKMuPDFActivity;
        this.text = paramString;
    }

    @Override
    public final void run() {
        ASKMuPDFActivity.getLoadingText(activity).setText(this.text);
    }
}
