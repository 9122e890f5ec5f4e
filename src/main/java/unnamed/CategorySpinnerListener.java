package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.belroto.meb.MyBookActivity;

/**
 * The category spinner of the shelf: its position is the sort mode (name, author, publisher, category, last open).
 */
public final class CategorySpinnerListener implements AdapterView.OnItemSelectedListener {
  private final MyBookActivity activity;

  public CategorySpinnerListener(MyBookActivity activity) {
    this.activity = activity;
  }

  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    activity.sortMode = position;
    activity.refreshBookList(false);
  }

  public void onNothingSelected(AdapterView<?> parent) {
  }
}
