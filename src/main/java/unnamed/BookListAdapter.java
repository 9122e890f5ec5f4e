/*
 * Binds cart BookItems to list rows. Each row gets a title, a whole-baht price or FREE,
 * alternating row backgrounds and a thumbnail read from local storage. A spinner shows instead of
 * the thumbnail while no file is stored. Each row's button calls back into the hosting
 * MyCartActivity to remove that book, so the adapter must be used inside that activity. The static
 * getters give the nested click listener access to the private list and activity.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.MyCartActivity;
import com.belroto.meb.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public final class BookListAdapter extends ArrayAdapter {

    private final Activity activity;
    private final ArrayList items;

    public BookListAdapter(final Activity activity, final ArrayList items) {
        super(activity, R.layout.book_cell_layout, items);
        this.activity = activity;
        this.items = items;
    }

    /**
     * Static accessors let the nested listener read the adapter's private fields at click time.
     */
    public static ArrayList getItems(final BookListAdapter adapter){
    	return adapter.items;
    }
    
    public static Activity getActivity(final BookListAdapter adapter){
    	return adapter.activity;
    }
    
    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        // A recycled row already carries its holder as a tag, so inflation and findViewById happen
        // only for new rows.
        View rowView = convertView;
        BookListViewHolder viewHolder = null;

        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (GlobalVariables.isTablet(activity)) {
            	rowView = inflater.inflate(R.layout.book_cell_layout_tab, parent, false);
            } else {
            	rowView = inflater.inflate(R.layout.book_cell_layout, parent, false);
            }
            viewHolder = new BookListViewHolder();
            viewHolder.titleText = (TextView) rowView.findViewById(R.id.title_text);
            viewHolder.priceText = (TextView) rowView.findViewById(R.id.price_text);
            viewHolder.thumbnail = (ImageView) rowView.findViewById(R.id.cell_thumbnail);
            viewHolder.progressBar = (ProgressBar) rowView.findViewById(R.id.loading_bar);

            viewHolder.addButton = (ImageButton) rowView.findViewById(R.id.add_button);
            viewHolder.rowLayout = (LinearLayout) rowView.findViewById(R.id.story_row_layout);
            // The holder is stored on the row so the else branch can fetch it when the row is
            // reused.
            rowView.setTag(viewHolder);
            
        } else {
        	viewHolder = (BookListViewHolder) rowView.getTag();
        }
           
        if (viewHolder.rowLayout != null) {
        	// Even positions get body_1 and odd positions get body_2, e.g. rows 0 and 2 share a
        	// background and row 1 differs.
        	if (position %2 == 0) {
                viewHolder.rowLayout.setBackgroundResource(R.drawable.cart_subtitle_body_1);
            } else {
                viewHolder.rowLayout.setBackgroundResource(R.drawable.cart_subtitle_body_2);
            }
        } else {
        	GlobalVariables.logWarning();
        }
        
        viewHolder.titleText.setText(((BookItem) items.get(position)).bookName.trim());
        double fullPrice = ((BookItem) items.get(position)).coverPrice;
        double price = ((BookItem) items.get(position)).bahtPrice;
        // Pattern "0" prints a whole number with no decimals, e.g. 120.4 becomes "120".
        DecimalFormat df = new DecimalFormat("0");
        DecimalFormat formatter = new DecimalFormat("0");
        viewHolder.priceText.setText(formatter.format(price) + " บาท");
        
        // A zero price replaces the baht text set just above.
        if (price == 0) {
            viewHolder.priceText.setText("FREE");
        }
        
        // The file name is the bookId under the small thumbnails folder, e.g. bookId 123 gives
        // storeThumbnailsDir + "small/123.jpgmeb".
        String smallThumbPath = StoragePaths.storeThumbnailsDir +
                "small/" + ((BookItem) items.get(position)).bookId + ".jpgmeb";

        File smallThumbFile = new File(smallThumbPath);

        // The thumbnail is shown only when the file is already on disk. Otherwise the spinner
        // stays visible until a later bind finds the file.
        if (smallThumbFile.exists()) {
            viewHolder.progressBar.setVisibility(View.INVISIBLE);
            viewHolder.thumbnail.setVisibility(View.VISIBLE);

            Bitmap thumbnail = BitmapFactory.decodeFile(smallThumbFile.getAbsolutePath());
            viewHolder.thumbnail.setImageBitmap(thumbnail);

            int thumbHeight = viewHolder.thumbnail.getDrawable().getIntrinsicHeight();
            int thumbWidth = viewHolder.thumbnail.getDrawable().getIntrinsicWidth();

            // The bounding box is 72x80 dp on phones and 120x130 dp on tablets, converted to
            // pixels.
            int maxWidth = (int) GlobalVariables.dpToPx(72, this.activity);
            int maxHeight = (int) GlobalVariables.dpToPx(80, this.activity);
            
            if (GlobalVariables.isTablet(activity)) {
            	maxWidth = (int) GlobalVariables.dpToPx(120, this.activity);
            	maxHeight = (int) GlobalVariables.dpToPx(130, this.activity);
            }
            
            // fit the thumbnail inside the max box keeping its aspect ratio
            if (((float) thumbWidth / thumbHeight) > ((float) maxWidth / maxHeight)) {
                // Worked case: a 200x100 image in a 72x80 px box has ratio 2.0, which is above
                // 0.9, so the height becomes 100*72/200 = 36 and the width stays 72. The integer
                // division truncates any fraction.
                maxHeight = (thumbHeight * maxWidth) / thumbWidth;
            } else {
                maxWidth = (thumbWidth * maxHeight) / thumbHeight;
            }

            // The computed size is written into the existing layout params, not into new ones.
            viewHolder.thumbnail.getLayoutParams().height = maxHeight;
            viewHolder.thumbnail.getLayoutParams().width = maxWidth;
        } else {
            viewHolder.thumbnail.setVisibility(View.INVISIBLE);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
        }

        // A new listener is attached on each bind, so a recycled row removes the book at its
        // current position rather than an earlier one.
        viewHolder.addButton.setOnClickListener(new RemoveBookClickListener(this, position));
        return rowView;
    }

    /**
     * Removes a row's book from the cart. It reads the book id when clicked and passes it as a
     * string to MyCartActivity.removeBook.
     */
    private static class RemoveBookClickListener implements View.OnClickListener {
        private BookListAdapter adapter;
        private final int position;

        public RemoveBookClickListener(BookListAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The position is resolved against the live list at click time. For example, a
            // listener bound for position 2 removes whatever book sits at index 2 when tapped.
            String bookId = String.valueOf(((BookItem) BookListAdapter.getItems(adapter).get(position)).bookId);
            ((MyCartActivity) BookListAdapter.getActivity(adapter)).removeBook(bookId);
        }
    }
}
