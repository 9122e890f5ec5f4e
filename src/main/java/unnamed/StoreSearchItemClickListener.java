/*
 * Opens the detail screen for the tapped search result, using the BookItem at that list position.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.belroto.meb.StoreSearchMainActivity;

import java.io.IOException;

public final class StoreSearchItemClickListener implements AdapterView.OnItemClickListener {

  private StoreSearchMainActivity activity;

  public StoreSearchItemClickListener(StoreSearchMainActivity activity) {
    this.activity = activity;
  }

  public void onItemClick(AdapterView adapterview, View view, int i,
      long l) {
    // The item is cast to BookItem, so the list's adapter must hold BookItem objects.
    BookItem bookitem = (BookItem) activity.bookListView
        .getItemAtPosition(i);
    // The opened flag is set only if openBookDetail returns normally. An IOException is just printed.
    try {
      activity.openBookDetail(bookitem.bookId);
      // The flag is only set when openBookDetail does not throw.
      StoreSearchMainActivity.setLoadingFlag(activity, true);
    } catch (IOException ioexception) {
      ioexception.printStackTrace();
    }
  }
}
