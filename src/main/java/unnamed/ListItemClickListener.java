/*
 * Looks up the tapped row's BookItem through the list view and records its position and id on the
 * activity. Then, in edit mode, the book is toggled in the list adapter's selection; otherwise the
 * book is opened by id.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.belroto.meb.MyBookActivity;

import java.util.ArrayList;

/**
 * A tap on a shelf row: in edit mode it selects or unselects the book, otherwise it opens it.
 */
public final class ListItemClickListener implements AdapterView.OnItemClickListener {
  private final MyBookActivity activity;

  public ListItemClickListener(MyBookActivity activity) {
    this.activity = activity;
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    BookItem book = (BookItem) MyBookActivity.getBookListView(activity).getItemAtPosition(position);
    activity.position = position;
    activity.setSelectedBookId(book.bookId);
    if (activity.isEditing()) {
      MyBookArrayAdapter adapter = MyBookActivity.getListAdapter(activity);
      adapter.toggleSelection(book);
      ArrayList selected = adapter.getSelectedItems();
      // The move button is enabled only while at least one book is selected; a null selection list
      // counts as none.
      MyBookActivity.getMoveButton(activity).setEnabled(selected != null && selected.size() > 0);
    } else {
      activity.openBook(book.bookId);
    }
  }
}
