package unnamed;

import android.app.ProgressDialog;
import android.content.Context;

/** A progress dialog that remembers whether it was cancelled, so a delayed show can be skipped. */
public final class BusyDialog extends ProgressDialog {
    private boolean cancelled = false;

    public BusyDialog(Context context) {
        super(context);
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void cancel() {
        cancelled = true;
        super.cancel();
    }
}
