/*
 * Caches the child views of one book-detail cell so they are looked up once and reused. It has no
 * behavior, only public fields that other code sets and reads.
 */
package unnamed;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroto.meb.view.CircularGallery;

final class BookDetailViewHolder {

    /**
     * The view whose drawable BookCoverTouchListener swaps between the pressed and normal book
     * icons.
     */
    public ImageView buttonImage;
    public ImageView coverImage;

    public RelativeLayout rootLayout;

    public ImageView badgeImage;
    public TextView titleText;
    public TextView priceText;
    public TextView subtitleText;
    public TextView descriptionText;

    public LinearLayout container;


    // action buttons
    public Button actionButton;


   public CircularGallery gallery;

    // cache values
    public String imageUrl;
    
    public RatingBar ratingBar;
    public TextView countText;
    public ProgressBar downloadBar;
    public ProgressBar loadingBar;
    public TextView statusText;
    

}
