/*
 * Starts a fresh store search when the search field's IME action is Search or Enter. It clears the
 * activity's paged results and passes the field text and the four spinner selections to
 * startSearch. The activity's public fields are changed directly.
 */
package unnamed;

import android.view.KeyEvent;
import android.widget.TextView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.StoreSearchMainActivity;

public final class StoreSearchEditorActionListener implements
    TextView.OnEditorActionListener {

  private StoreSearchMainActivity   activity;

  public StoreSearchEditorActionListener(StoreSearchMainActivity activity) {
    this.activity = activity;
  }

  public boolean onEditorAction(TextView textview, int actionId, KeyEvent keyevent) {
    String s = (new StringBuilder("onEditorAction :: actionId = ")).append(actionId)
        .toString();
    GlobalVariables.logDebug();
    // 3 is EditorInfo.IME_ACTION_SEARCH and 0 is IME_NULL, the value a hardware Enter key reports.
    // Returning true consumes the event, and any other action is passed on.
    if (actionId == 3 || actionId == 0) {
      // Resets paging and empties the list, and updateBookList redraws it before the new search
      // fills it.
      activity.currentPage = 0;
      activity.bookList.clear();
      activity.updateBookList();
      activity.startSearch(String.valueOf(
              StoreSearchMainActivity.getSearchInput(activity).getText()),
              String.valueOf(StoreSearchMainActivity.getTypeSpinner(activity).getSelectedItem()),
              String.valueOf(StoreSearchMainActivity.getFilterSpinner(activity).getSelectedItem()),
              String.valueOf(StoreSearchMainActivity.getOrderSpinner(activity).getSelectedItem()),
              String.valueOf(StoreSearchMainActivity.getSortSpinner(activity).getSelectedItem()));
      return true;
    }
    return false;
  }
}
