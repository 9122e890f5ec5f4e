package unnamed;

import android.content.DialogInterface;

import com.belroto.meb.MyBookActivity;

/**
 * Cancelling the "connection lost" dialog signs the user out, as its OK button does.
 */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
  private final MyBookActivity activity;

  public DialogCancelListener(MyBookActivity activity) {
    this.activity = activity;
  }

  public void onCancel(DialogInterface dialog) {
    MyBookActivity.signOut(activity);
  }
}
