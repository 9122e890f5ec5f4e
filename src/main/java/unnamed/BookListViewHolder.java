package unnamed;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * One row's views, kept on the row tag. rowLayout is null when the inflated layout lacks it.
 */
final class BookListViewHolder {
    public TextView titleText; // title textview
    public TextView priceText; // price textview
    public ImageView thumbnail; // thumbnail imageview
    public ProgressBar progressBar; // shown while the thumbnail is missing
    public ImageButton addButton;
    public LinearLayout rowLayout;
}
