/*
 * Carries references to the widgets of one item row as public fields. The package-private
 * constructor leaves every field null, so only code in this package can create one, and that code
 * must assign the views itself.
 */
package unnamed;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class ItemViewHolder {
    public ProgressBar progressBar;
    public LinearLayout layout;
    public TextView titleView;
    public TextView authorView;
    public Button actionButton;
    public ImageView coverView;
    public TextView priceView;

    ItemViewHolder() {
    }
}
