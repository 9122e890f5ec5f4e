/*
 * Closes the move dialog, then acts on the tapped row's key. Archive and shelf call
 * updateBookActiveState with 0 and 1 at once. Delete first needs a network connection and then a
 * confirmation, and calls it with 2 only when Ok is pressed.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import com.belroto.meb.MyBookActivity;
import com.belroto.meb.R;

/**
 * A choice in the move dialog: moves the selected books to the archive or the shelf, or, once
 * confirmed and online, deletes them from the account.
 */
public final class MoveDialogItemClickListener implements AdapterView.OnItemClickListener {
  private final MyBookActivity activity;
  private final MoveDialogAdapter adapter;

  public MoveDialogItemClickListener(MyBookActivity activity, MoveDialogAdapter adapter) {
    this.activity = activity;
    this.adapter = adapter;
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The dialog is dismissed before the key is read, so it closes for every row, even a key that
    // matches none of the three.
    MyBookActivity.getMoveDialog(activity).dismiss();
    String key = adapter.getItem(position);
    if ("archive".equals(key)) {
      activity.updateBookActiveState(0);
    } else if ("shelf".equals(key)) {
      activity.updateBookActiveState(1);
    } else if ("delete".equals(key)) {
      // When offline, the delete stops here with an alert, and no confirmation dialog is shown.
      if (!activity.isNetworkAvailable()) {
        activity.showAlertMessage("No internet connection. Cannot delete this book");
        return;
      }
      new AlertDialog.Builder(activity)
          .setTitle("Permanently delete book confirmation")
          .setIcon(R.drawable.ask_icon)
          .setMessage("Are you sure that you want to permanently delete selected book(s)? This action CANNOT be undone.")
          .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              activity.updateBookActiveState(2);
            }
          })
          .setNegativeButton("Cancel", null)
          .show();
    }
  }
}
