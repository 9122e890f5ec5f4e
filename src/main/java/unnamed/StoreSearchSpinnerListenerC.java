package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.belroto.meb.StoreSearchMainActivity;

public final class StoreSearchSpinnerListenerC implements
    AdapterView.OnItemSelectedListener {

  private StoreSearchMainActivity activity;

  public StoreSearchSpinnerListenerC(StoreSearchMainActivity activity) {
    this.activity = activity;
  }

  /**
   * A selection here clears the current results right away. The search itself needs 3 or more
   * typed characters and always sends all four filter values.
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
