/*
 * Restarts the store search whenever an order is picked. The typed query is passed together with
 * the current items of the type, filter, order and sort spinners, and the list is emptied even
 * when no search follows.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.belroto.meb.StoreSearchMainActivity;

public final class StoreSearchOrderSpinnerListener implements
    AdapterView.OnItemSelectedListener {

  private StoreSearchMainActivity activity;

  public StoreSearchOrderSpinnerListener(StoreSearchMainActivity activity) {
    this.activity = activity;
  }

  /**
   * Resets to page 0 and an empty list on every pick. It re-queries with every filter only when
   * the search text exceeds 2 characters.
   */
  public void onItemSelected(AdapterView adapterview, View view, int i, long l) {
    activity.currentPage = 0;
    activity.bookList.clear();
    // updateBookList runs right after the clear, so the shown list matches the emptied bookList
    // before startSearch is called.
    activity.updateBookList();
    if (StoreSearchMainActivity.getSearchInput(activity).getText().length() > 2)
      activity.startSearch(String.valueOf(
          StoreSearchMainActivity.getSearchInput(activity).getText()),
          String.valueOf(StoreSearchMainActivity.getTypeSpinner(activity).getSelectedItem()),
          String.valueOf(StoreSearchMainActivity.getFilterSpinner(activity).getSelectedItem()),
          String.valueOf(StoreSearchMainActivity.getOrderSpinner(activity).getSelectedItem()),
          String.valueOf(StoreSearchMainActivity.getSortSpinner(activity).getSelectedItem()));
  }

  public void onNothingSelected(AdapterView adapterview) {
  }
}
