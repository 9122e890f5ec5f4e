/*
 * Holds the five views of one category row, so StoreCategoryCellAdapter finds them once per
 * inflated row and reuses them through the row's tag.
 */
package unnamed;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

final class CategoryCellHolder
{

    public Button actionButton;
    public ProgressBar progressBar;
    public TextView subtitleView;
    public ImageView thumbnail;
    public TextView titleView;

    CategoryCellHolder()
    {
    }
}
