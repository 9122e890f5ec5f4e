/*
 * Re-runs the store search when the filter spinner changes. Paging and results are reset first.
 * Then, for a query of 3 or more characters, startSearch gets the query and the selected item of
 * all four spinners as strings.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.belroto.meb.StoreSearchMainActivity;

public final class StoreSearchFilterSpinnerListener implements
    AdapterView.OnItemSelectedListener {

  private StoreSearchMainActivity activity;

  public StoreSearchFilterSpinnerListener(StoreSearchMainActivity activity) {
    this.activity = activity;
  }

  /**
   * Same as the other filter spinners: reset the paging and results, then search only if the query
   * is longer than 2 characters.
   */
  public void onItemSelected(AdapterView adapterview, View view, int i, long l) {
    activity.currentPage = 0;
    activity.bookList.clear();
    activity.updateBookList();
    // With 2 or fewer characters, for example "ab", no search runs. The list stays empty until the
    // text or a spinner changes again with a long enough query.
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
