package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.belroto.meb.StoreSearchMainActivity;

public final class StoreSearchSpinnerListenerD implements
    AdapterView.OnItemSelectedListener {

  private StoreSearchMainActivity activity;

  public StoreSearchSpinnerListenerD(StoreSearchMainActivity activity) {
    this.activity = activity;
  }

  /**
   * Resets to page 0 and an empty list on every pick. It re-queries with every filter only when
   * the search text exceeds 2 characters.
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
