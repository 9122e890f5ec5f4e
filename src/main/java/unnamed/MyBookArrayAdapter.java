/*
 * Adapts an array of BookItem objects to shelf rows and tracks which books the user has selected.
 * The selection methods all end with notifyDataSetChanged, so getView redraws each row's check
 * mark from selectedItems. getView binds a recycled or newly inflated row through a BookViewHolder
 * tag. It then counts the files stored on the device for the book and compares them with the
 * expected pack count to show download state against the activity's download queue. Last, it sizes
 * the cover thumbnail and applies selection mode. The activity passed in must be a MyBookActivity,
 * because getView and its button listeners cast it to that type.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.MyBookActivity;
import com.belroto.meb.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Extends the raw ArrayAdapter, but getView reads from its own books array rather than from
 * getItem.
 */
public final class MyBookArrayAdapter extends ArrayAdapter {
  private final BookItem[]       books;
  private final Activity         activity;
  public boolean                 selectionMode = false;
  public boolean                 showDownloads = false;
  /**
   * Stays null until selectAll, toggleSelection or clearSelection runs, so getSelectedItems can
   * return null.
   */
  private ArrayList              selectedItems;

  public MyBookArrayAdapter(Activity activity, BookItem[] books)
  {
    super(activity, R.layout.mybook_item, books);
    this.activity = activity;
    this.books = books;
  }

  public final void selectAll()
  {
    if (selectedItems == null) {
      selectedItems = new ArrayList();
    } else {
      selectedItems.clear();
    }
    // Rebuilds the list from every entry of books after clearing it, so calling this twice leaves
    // one copy of each entry, not two.
    selectedItems.addAll(Arrays.asList(this.books));
    notifyDataSetChanged();
  }

  public final void toggleSelection(BookItem bookitem)
  {
    if (selectedItems == null) {
      selectedItems = new ArrayList();
    }
    // The contains check keeps each book in the list at most once, and a second call on the same
    // book removes it.
    if (selectedItems.contains(bookitem)) {
      selectedItems.remove(bookitem);
    } else {
      selectedItems.add(bookitem);
    }
    notifyDataSetChanged();
  }

  public final void clearSelection()
  {
    if (selectedItems == null) {
      selectedItems = new ArrayList();
    } else {
      selectedItems.clear();
    }
    notifyDataSetChanged();
  }

  /**
   * Selects everything, or clears the selection when everything is already selected.
   */
  public final void toggleAll()
  {
    // The size is compared with books.length, so with 5 books and all 5 selected the selection is
    // cleared. With 4 of 5 selected, every book is selected instead.
    if (selectedItems != null && selectedItems.size() == books.length) {
      clearSelection();
    } else {
      selectAll();
    }
  }

  /**
   * Returns the live list, not a copy, and returns null if no selection method has been called
   * yet.
   */
  public final ArrayList getSelectedItems()
  {
    return selectedItems;
  }

  public final View getView(int position, View view, ViewGroup viewgroup)
  {
    BookViewHolder bookviewholder;
    // Only a new row is inflated and has its views looked up. A recycled row keeps its holder in
    // the view tag, so every visibility, text and listener below must be set again on each call to
    // avoid showing the previous book's state.
    if (view == null) {
      LayoutInflater layoutinflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View rowView;
      if (GlobalVariables.isTablet(activity)) {
        rowView = layoutinflater.inflate(R.layout.mybook_item_tablet, viewgroup, false);
      } else {
        rowView = layoutinflater.inflate(R.layout.mybook_item, viewgroup, false);
      }
      bookviewholder = new BookViewHolder();
      bookviewholder.titleText = (TextView)rowView.findViewById(R.id.text);
      bookviewholder.subText = (TextView)rowView.findViewById(R.id.subtext);
      bookviewholder.cover = (ImageView)rowView.findViewById(R.id.image);
      bookviewholder.coverProgress = (ProgressBar)rowView.findViewById(R.id.ProgressBarImage);
      bookviewholder.selectButton = (ImageButton)rowView.findViewById(R.id.imageButtonSelect);
      // A background colour of 0 makes the image button background transparent.
      bookviewholder.selectButton.setBackgroundColor(0);
      bookviewholder.rateIcon = (ImageView)rowView.findViewById(R.id.imageRate);
      bookviewholder.lockIcon = (ImageView)rowView.findViewById(R.id.imageLock);
      bookviewholder.checkIcon = (ImageView)rowView.findViewById(R.id.imageCheck);
      bookviewholder.optionButton = (ImageButton)rowView.findViewById(R.id.imageButtonOption);
      bookviewholder.optionButton.setBackgroundColor(0);
      bookviewholder.cancelButton = (Button)rowView.findViewById(R.id.btnCancel);
      bookviewholder.downloadButton = (Button)rowView.findViewById(R.id.btnDownload);
      bookviewholder.downloadProgress = (ProgressBar)rowView.findViewById(R.id.progressBarDownload);
      bookviewholder.statusText = (TextView)rowView.findViewById(R.id.textViewDownloading);
      rowView.setTag(bookviewholder);
      view = rowView;
    } else {
      bookviewholder = (BookViewHolder)view.getTag();
    }

    // The subtitle is "author / publisher" with both parts trimmed, so a null author or publisher
    // would throw here.
    bookviewholder.subText.setText((new StringBuilder()).append(books[position].author.trim()).append(" / ").append(books[position].publisherName.trim()).toString());
    bookviewholder.titleText.setText(books[position].bookName.trim());
    bookviewholder.rateIcon.setVisibility(View.VISIBLE);
    // isNew takes priority over hasNewEdition. A book that is neither keeps the icon's space but
    // hides it.
    if (books[position].isNew) {
      bookviewholder.rateIcon.setImageResource(R.drawable.rating1);
    } else if (books[position].hasNewEdition) {
      bookviewholder.rateIcon.setImageResource(R.drawable.necessary);
    } else {
      bookviewholder.rateIcon.setVisibility(View.INVISIBLE);
    }
    if (books[position].isSample) {
      bookviewholder.lockIcon.setVisibility(View.VISIBLE);
    } else {
      bookviewholder.lockIcon.setVisibility(View.INVISIBLE);
    }

    // Download state is only worked out when showDownloads is false. Otherwise every download
    // control is hidden in the else branch.
    if (!showDownloads) {
      Environment.getExternalStorageDirectory();
      // Thumbnail files sit under appDir/userName/bookId/thumb. They count toward filecount
      // together with the book files below.
      String thumb_path = StoragePaths.appDir + GlobalVariables.currentUser.userName + File.separator + books[position].bookId + File.separator + "thumb";
      File thumb_dir = new File(thumb_path);
      int filecount = collectFiles(thumb_dir, new ThumbFileFilter(), false).size();

      //count the book files stored on the device
      File base_dir = new File(StoragePaths.appDir + GlobalVariables.currentUser.userName + File.separator + books[position].bookId);

      int max_pages = 0;
      // An mpub book is expected to be one file, so max_pages is 1.
      if ("mpub".contentEquals(books[position].fileType)) {
        filecount += collectFiles(base_dir, new MpubFileFilter(), false).size();
        max_pages = 1;
      } else {
        //count the number of book files stored on the device
        filecount += collectFiles(base_dir, new PackFileFilter(), false).size();
        // Takes the ceiling of pageCount divided by pack size. For example, 25 pages in packs of
        // 10 gives 2 + 1 = 3 packs. A pack size of 0 gives 0, so filecount is never below it and
        // the download button is hidden.
        max_pages = (books[position].getPackSize() != 0 ? books[position].pageCount / books[position].getPackSize() : 0) + (books[position].getPackSize() != 0 && books[position].pageCount % books[position].getPackSize() > 0 ? 1 : 0);
      }

      MyBookActivity mytopbookactivityobj = (MyBookActivity)activity;
      //set default values
      bookviewholder.downloadProgress.setVisibility(View.INVISIBLE);
      bookviewholder.statusText.setVisibility(View.INVISIBLE);
      bookviewholder.downloadButton.setText("Download");

      //check waiting download
      for (int idx = 0; idx < mytopbookactivityobj.getDownloadQueue().size(); idx++) {
        // A book found in the queue gets a "Stop" button and a progress bar from filecount to
        // max_pages. For example, 1 file of 3 shows one third.
        if (books[position].bookId == ((Integer)mytopbookactivityobj.getDownloadQueue().get(idx)).intValue()) {
          bookviewholder.downloadButton.setText("Stop");
          bookviewholder.downloadProgress.setVisibility(View.VISIBLE);
          bookviewholder.statusText.setVisibility(View.VISIBLE);
          bookviewholder.statusText.setText("Waiting...");
          bookviewholder.downloadProgress.setMax(max_pages);
          bookviewholder.downloadProgress.setProgress(filecount);
        }
      }

      //check downloading
      if (mytopbookactivityobj.getCurrentBookId() == books[position].bookId) {
        bookviewholder.statusText.setVisibility(View.VISIBLE);
        if (filecount >= max_pages) {
          bookviewholder.statusText.setText("Rendering...");
        } else {
          bookviewholder.statusText.setText("Downloading...");
        }
        bookviewholder.downloadButton.setText("Stop");
      }

      // This runs after the queue checks, so a book with all its files hides the button, status
      // and progress even if it is still queued or current.
      if (filecount < max_pages) {
        bookviewholder.downloadButton.setVisibility(View.VISIBLE);
      } else {
        bookviewholder.downloadButton.setVisibility(View.GONE);
        bookviewholder.statusText.setVisibility(View.INVISIBLE);
        bookviewholder.downloadProgress.setVisibility(View.INVISIBLE);
      }

      // The listener is bound again on every getView so that a recycled row acts on the book now
      // at this position, not the one it showed before.
      bookviewholder.downloadButton.setOnClickListener(new android.view.View.OnClickListener() {
        public final void onClick(View v)
        {
          // While the book is queued the button reads "Stop": it stops the download then.
          MyBookActivity shelf = (MyBookActivity)activity;
          // A queued book is removed from the queue. Any other book is queued again through
          // redownloadBook.
          if (shelf.getDownloadQueue().contains(Integer.valueOf(books[position].bookId))) {
            shelf.removeDownload(books[position].bookId);
          } else {
            shelf.redownloadBook(books[position].bookId);
          }
          notifyDataSetChanged();
        }
      });

      // The cancel button always removes the book from the download queue, whatever its state.
      bookviewholder.cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
        public final void onClick(View v)
        {
          ((MyBookActivity)activity).removeDownload(books[position].bookId);
          notifyDataSetChanged();
        }
      });
    } else {
      bookviewholder.downloadButton.setVisibility(View.GONE);
      bookviewholder.cancelButton.setVisibility(View.GONE);
      bookviewholder.downloadProgress.setVisibility(View.GONE);
      bookviewholder.statusText.setVisibility(View.GONE);
    }

    //set cover image
    String path = StoragePaths.myBookThumbnailsDir + books[position].bookId + ".jpgmeb";
    File directory = new File(path);
    if (directory.exists()) {
      bookviewholder.coverProgress.setVisibility(View.INVISIBLE);
      bookviewholder.cover.setVisibility(View.VISIBLE);
      Bitmap bitmap = BitmapFactory.decodeFile(directory.getAbsolutePath());
      bookviewholder.cover.setImageBitmap(bitmap);
      // The intrinsic size comes from the decoded bitmap. If decoding failed, getDrawable returns
      // null and this call throws.
      int imageHeight = bookviewholder.cover.getDrawable().getIntrinsicHeight();
      int imageWidth = bookviewholder.cover.getDrawable().getIntrinsicWidth();
      // The box is 90x100 dp on phones and 120x130 dp on tablets, converted to pixels.
      int width = (int)GlobalVariables.dpToPx(90F, activity);
      int height = (int)GlobalVariables.dpToPx(100F, activity);
      if (GlobalVariables.isTablet(activity)) {
        width = (int)GlobalVariables.dpToPx(120F, activity);
        height = (int)GlobalVariables.dpToPx(130F, activity);
      }
      if (imageHeight != 0 && height != 0 && imageWidth != 0) {
        float imageRatio = (float) imageWidth / imageHeight;
        float boxRatio = (float) width / height;
        // Fits the image inside the box while keeping its aspect ratio. A 200x100 image in a
        // 90x100 box has ratio 2 > 0.9, so height becomes 90*100/200 = 45 and width stays 90.
        if (imageRatio > boxRatio) {
          height = (width * imageHeight) / imageWidth;
        } else {
          width = (height * imageWidth) / imageHeight;
        }
      } else {
        // With a zero image dimension, fixed sizes of 80 or 130 are used, and these are not
        // converted from dp.
        if (GlobalVariables.isTablet(activity)) {
          height = 130;
          width = 130;
        } else {
          width = 80;
          height = 80;
        }
      }
      if ("PARTNER".equals("VENDOR")) {
        bookviewholder.cover.getLayoutParams().height = height - 2;
        bookviewholder.cover.getLayoutParams().width = width - 2;
        bookviewholder.lockIcon.getLayoutParams().height = height / 2;
      } else {
        // The lock overlay is made 8 pixels smaller than the cover in each direction.
        bookviewholder.cover.getLayoutParams().height = height;
        bookviewholder.cover.getLayoutParams().width = width;
        bookviewholder.lockIcon.getLayoutParams().height = height - 8;
        bookviewholder.lockIcon.getLayoutParams().width = width - 8;
      }
    } else {
      bookviewholder.cover.setVisibility(View.INVISIBLE);
      bookviewholder.coverProgress.setVisibility(View.VISIBLE);
    }

    //check for select mode
    if (selectionMode) {
      if (selectedItems != null && selectedItems.contains(books[position])) {
        bookviewholder.checkIcon.setVisibility(View.VISIBLE);
      } else {
        bookviewholder.checkIcon.setVisibility(View.GONE);
      }
      bookviewholder.selectButton.setVisibility(View.VISIBLE);
      bookviewholder.optionButton.setVisibility(View.VISIBLE);
      bookviewholder.downloadButton.setVisibility(View.GONE);
      bookviewholder.downloadProgress.setVisibility(View.GONE);
      bookviewholder.statusText.setVisibility(View.GONE);
    } else {
      bookviewholder.selectButton.setVisibility(View.GONE);
      bookviewholder.optionButton.setVisibility(View.GONE);
      bookviewholder.checkIcon.setVisibility(View.GONE);
    }

    bookviewholder.selectButton.setAdjustViewBounds(true);
    bookviewholder.selectButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        toggleSelection(books[position]);
      }

    });
    bookviewholder.optionButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        // Tapping the option button first turns on edit mode if it is off, then toggles this
        // book's selection.
        if (!((MyBookActivity) activity).isEditing()) {
          ((MyBookActivity) activity).toggleEditMode();
        }
        toggleSelection(books[position]);
      }
    });


    // Alternates the row background by parity: even positions use the orange drawable and odd
    // positions the blue one. A layout without a bookrow view only logs an error.
    if (view.findViewById(R.id.bookrow) != null) {
      if (position % 2 == 0) {
        view.findViewById(R.id.bookrow).setBackgroundResource(R.drawable.category_bkg_orage);
      } else {
        view.findViewById(R.id.bookrow).setBackgroundResource(R.drawable.category_bkg_blue);
      }
    } else {
      GlobalVariables.logError();
    }

    return view;
  }

  /**
   * Lists the files in dir that pass prefs, skipping duplicates, and with recursive set descends
   * into readable subdirectories. A missing path or one that is not a directory gives an empty
   * list. Every call in this class passes false.
   */
  private static List collectFiles(File dir, FileFilter prefs, boolean recursive) {

    List<File> list = new ArrayList<File>();
    if (dir.exists() && dir.isDirectory()) {

      File files[] = dir.listFiles(prefs);
      for (File file : files) {
        if (!list.contains(file))
          list.add(file);
      }

      if (recursive) {
        File subDirs[] = dir.listFiles(new DirectoryFilter());
        for (File subDir : subDirs) {
          if (!subDir.canRead())
            continue;

          List subList = collectFiles(subDir, prefs, recursive);
          list.addAll(subList);
        }

      }
    }
    return list;
  }
}
