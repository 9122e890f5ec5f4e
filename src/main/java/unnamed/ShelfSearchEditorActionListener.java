/*
 * Handles the search and done keyboard actions on the shelf search box by hiding the soft keyboard
 * and refreshing the book list with false. Every other action is passed on unhandled.
 */
package unnamed;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.belroto.meb.MyBookActivity;

/**
 * The keyboard's search or done key on the shelf's search box: hides the keyboard and filters.
 */
public final class ShelfSearchEditorActionListener implements TextView.OnEditorActionListener {
  private final MyBookActivity activity;

  public ShelfSearchEditorActionListener(MyBookActivity activity) {
    this.activity = activity;
  }

  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_DONE) {
      // Returning false leaves the action unconsumed, so the text view's default handling still
      // runs.
      return false;
    }
    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    // The list is refreshed only after the keyboard hide is requested.
    activity.refreshBookList(false);
    return true;
  }
}
