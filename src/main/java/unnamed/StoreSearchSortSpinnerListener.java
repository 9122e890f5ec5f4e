/*
 * Handles picks on the store search sort spinner. The paging counter and results are reset, and a
 * fresh search with all current spinner values runs only for queries longer than 2 characters.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.belroto.meb.StoreSearchMainActivity;

public final class StoreSearchSortSpinnerListener implements
    AdapterView.OnItemSelectedListener {

  private StoreSearchMainActivity activity;

  public StoreSearchSortSpinnerListener(StoreSearchMainActivity activity) {
    this.activity = activity;
  }

  /**
   * A selection here clears the current results right away. The search itself needs 3 or more
   * typed characters and always sends all four filter values.
   */
  public void onItemSelected(AdapterView adapterview, View view, int i, long l) {
    activity.currentPage = 0;
    activity.bookList.clear();
    activity.updateBookList();
    // The check counts characters, so "abc" (3) searches and "ab" (2) does not. String.valueOf
    // turns a spinner with no selected item into the string "null", and that string is what gets
    // sent.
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
