/*
 * Renders the owned-book array as grid cells and tracks which books are selected. Each selection
 * method changes the selection list and then calls notifyDataSetChanged, so getView redraws the
 * check marks from that list. getView reuses recycled cells through a BookViewHolder kept in the
 * view's tag, and it reads the cover file from the thumbnails directory on every bind.
 */
package unnamed;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belroto.meb.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The grid twin of MyBookArrayAdapter: one cell per owned book with its cover (a spinner until
 * the cover is on the device), title, new/update and sample badges, and a check when selected.
 */
public final class BookGridAdapter extends ArrayAdapter {
  private final BookItem[] books;
  public boolean           selectionMode = false;
  public boolean           showDownloads = false;
  /**
   * Stays null until selectAll, toggleSelection or clearSelection first runs, so getSelectedItems
   * can return null before that.
   */
  private ArrayList        selectedItems;

  public BookGridAdapter(Activity activity, BookItem[] books) {
    super(activity, R.layout.mybook_grid_item, books);
    this.books = books;
  }

  /**
   * Going through clearSelection creates the list if needed and empties it, so no book is added
   * twice; the adapter is notified twice as a result.
   */
  public final void selectAll() {
    clearSelection();
    selectedItems.addAll(Arrays.asList(books));
    notifyDataSetChanged();
  }

  /** Selects everything, or clears the selection when everything is already selected. */
  public final void toggleAll() {
    // Only the count is compared: with 5 books and 5 selected it clears, while with 4 of 5
    // selected it selects all.
    if (selectedItems != null && selectedItems.size() == books.length) {
      clearSelection();
    } else {
      selectAll();
    }
  }

  public final void toggleSelection(BookItem book) {
    if (selectedItems == null) {
      selectedItems = new ArrayList();
    }
    // remove returns false when the book was not in the list, so one call either unselects or
    // selects it; matching is by object identity because BookItem does not override equals.
    if (!selectedItems.remove(book)) {
      selectedItems.add(book);
    }
    notifyDataSetChanged();
  }

  public final void clearSelection() {
    if (selectedItems == null) {
      selectedItems = new ArrayList();
    }
    selectedItems.clear();
    notifyDataSetChanged();
  }

  public final ArrayList getSelectedItems() {
    return selectedItems;
  }

  public final View getView(int position, View view, ViewGroup parent) {
    BookViewHolder holder;
    if (view == null) {
      view = LayoutInflater.from(getContext()).inflate(R.layout.mybook_grid_item, parent, false);
      holder = new BookViewHolder();
      holder.titleText = (TextView) view.findViewById(R.id.text);
      holder.cover = (ImageView) view.findViewById(R.id.image);
      holder.coverProgress = (ProgressBar) view.findViewById(R.id.ProgressBarImage);
      holder.rateIcon = (ImageView) view.findViewById(R.id.imageRate);
      holder.lockIcon = (ImageView) view.findViewById(R.id.imageLock);
      holder.checkIcon = (ImageView) view.findViewById(R.id.imageCheck);
      view.setTag(holder);
    } else {
      holder = (BookViewHolder) view.getTag();
    }
    BookItem book = books[position];
    holder.titleText.setText(book.bookName);
    // The badge is made visible again first because a recycled cell may still carry the INVISIBLE
    // state from the book it showed before.
    holder.rateIcon.setVisibility(View.VISIBLE);
    if (book.isNew) {
      holder.rateIcon.setImageResource(R.drawable.rating1);
    } else if (book.hasNewEdition) {
      holder.rateIcon.setImageResource(R.drawable.necessary);
    } else {
      holder.rateIcon.setVisibility(View.INVISIBLE);
    }
    holder.lockIcon.setVisibility(book.isSample ? View.VISIBLE : View.INVISIBLE);

    // The path is the thumbnails directory plus the id plus ".jpgmeb", so book 42 gives the
    // directory followed by "42.jpgmeb"; until that file exists the spinner shows in place of the
    // cover.
    File cover = new File(StoragePaths.myBookThumbnailsDir + book.bookId + ".jpgmeb");
    if (cover.exists()) {
      holder.cover.setImageBitmap(BitmapFactory.decodeFile(cover.getAbsolutePath()));
      holder.cover.setVisibility(View.VISIBLE);
      holder.coverProgress.setVisibility(View.INVISIBLE);
    } else {
      holder.cover.setVisibility(View.INVISIBLE);
      holder.coverProgress.setVisibility(View.VISIBLE);
    }
    // The check shows only in selection mode; GONE rather than INVISIBLE frees its space in the
    // cell.
    boolean checked = selectionMode && selectedItems != null && selectedItems.contains(book);
    holder.checkIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
    return view;
  }
}
