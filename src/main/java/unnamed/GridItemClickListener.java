package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.belroto.meb.MyBookActivity;

import java.util.ArrayList;

/**
 * A tap on a shelf grid cell: in edit mode it selects or unselects the book, otherwise it opens it.
 */
public final class GridItemClickListener implements AdapterView.OnItemClickListener {
  private final MyBookActivity activity;

  public GridItemClickListener(MyBookActivity activity) {
    this.activity = activity;
  }

  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    BookItem book = (BookItem) MyBookActivity.getBookGrid(activity).getItemAtPosition(position);
    activity.position = position;
    activity.setSelectedBookId(book.bookId);
    if (activity.isEditing()) {
      BookGridAdapter adapter = MyBookActivity.getGridAdapter(activity);
      adapter.toggleSelection(book);
      ArrayList selected = adapter.getSelectedItems();
      MyBookActivity.getMoveButton(activity).setEnabled(selected != null && selected.size() > 0);
    } else {
      activity.openBook(book.bookId);
    }
  }
}
