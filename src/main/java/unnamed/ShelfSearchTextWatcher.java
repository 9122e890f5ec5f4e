package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.belroto.meb.MyBookActivity;

/**
 * Filters the shelf as the search text changes, and shows the clear button while there is text.
 */
public final class ShelfSearchTextWatcher implements TextWatcher {
  private final MyBookActivity activity;

  public ShelfSearchTextWatcher(MyBookActivity activity) {
    this.activity = activity;
  }

  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  public void afterTextChanged(Editable s) {
    activity.refreshBookList(false);
    if (activity.clearSearchButton != null) {
      activity.clearSearchButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
    }
  }
}
