/*
 * Re-runs the store search whenever the type spinner selection changes. The current results are
 * always cleared, but a new search starts only when the search text is longer than two characters.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.belroto.meb.StoreSearchMainActivity;

public final class StoreSearchTypeSpinnerListener implements
    AdapterView.OnItemSelectedListener {

  private StoreSearchMainActivity activity;

  public StoreSearchTypeSpinnerListener(StoreSearchMainActivity activity) {
    this.activity = activity;
  }

  public void onItemSelected(AdapterView adapterview, View view, int i, long l) {
    activity.currentPage = 0;
    activity.bookList.clear();
    activity.updateBookList();
    // For example, "ab" leaves the list empty, while "abc" starts a search with all four spinner
    // values.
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
