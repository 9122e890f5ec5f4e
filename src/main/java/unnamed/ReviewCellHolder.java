/*
 * Caches the four views of one review row, which StoreReviewCellAdapter refills on each bind.
 */
package unnamed;

import android.widget.RatingBar;
import android.widget.TextView;

final class ReviewCellHolder
{

    public TextView dateView;
    public RatingBar ratingBar;
    public TextView summaryView;
    public TextView titleView;

    ReviewCellHolder()
    {
    }
}
