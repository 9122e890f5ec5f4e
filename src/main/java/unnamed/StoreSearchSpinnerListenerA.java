package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.belroto.meb.StoreSearchMainActivity;

public final class StoreSearchSpinnerListenerA implements
    AdapterView.OnItemSelectedListener {

  private StoreSearchMainActivity activity;

  public StoreSearchSpinnerListenerA(StoreSearchMainActivity activity) {
    this.activity = activity;
  }

  /**
   * Any filter change resets to page 0 and empties the list at once. A new search runs only when
   * the field holds at least 3 characters, so shorter text leaves the list empty.
   */
  public void onItemSelected(AdapterView adapterview, View view, int i, long l) {
    activity.page = 0;
    activity.results.clear();
    activity.refreshList();
    if (StoreSearchMainActivity.getSearchField(activity).getText().length() > 2)
      activity.search(String.valueOf(
          StoreSearchMainActivity.getSearchField(activity).getText()),
          String.valueOf(StoreSearchMainActivity.getFirstFilterSpinner(activity).getSelectedItem()),
          String.valueOf(StoreSearchMainActivity.getSecondFilterSpinner(activity).getSelectedItem()),
          String.valueOf(StoreSearchMainActivity.getThirdFilterSpinner(activity).getSelectedItem()),
          String.valueOf(StoreSearchMainActivity.getFourthFilterSpinner(activity).getSelectedItem()));
  }

  public void onNothingSelected(AdapterView adapterview) {
  }
}
