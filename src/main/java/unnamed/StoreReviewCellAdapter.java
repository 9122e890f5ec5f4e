/*
 * Shows review rows, each with a name, two texts and a star rating taken from an AddressFormData
 * entry. A row is inflated from the tablet or phone layout only when no recycled view is given.
 * Its views are cached in a ReviewCellHolder stored as the row's tag and refilled on every call.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;

import java.util.ArrayList;

public final class StoreReviewCellAdapter extends ArrayAdapter
{
    private final Activity activity;
    /**
     * The same list given to the base class, so positions passed to getView index it directly.
     */
    private final ArrayList items;

    public StoreReviewCellAdapter(Activity activity, ArrayList arraylist)
    {
        super(activity, R.layout.storecommentrowlayout, arraylist);
        this.activity = activity;
        items = arraylist;
    }

    public final View getView(int i, View view, ViewGroup viewgroup)
    {
        View rowView;
        ReviewCellHolder reviewcellholder;
        if(view == null)
        {
            LayoutInflater layoutinflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(GlobalVariables.isTablet(activity))
                rowView = layoutinflater.inflate(R.layout.storecommentrowlayouttablet, viewgroup, false);
            else
                rowView = layoutinflater.inflate(R.layout.storecommentrowlayout, viewgroup, false);
            reviewcellholder = new ReviewCellHolder();
            reviewcellholder.titleView = (TextView)rowView.findViewById(R.id.textViewUserName);
            // The field names and view ids do not line up: dateView is bound to textViewComment
            // and summaryView to textViewCommentDate. Below, dateView receives code and
            // summaryView receives title.
            reviewcellholder.dateView = (TextView)rowView.findViewById(R.id.textViewComment);
            reviewcellholder.summaryView = (TextView)rowView.findViewById(R.id.textViewCommentDate);
            reviewcellholder.ratingBar = (RatingBar)rowView.findViewById(R.id.ratingBar1);
            rowView.setTag(reviewcellholder);
        } else
        {
            rowView = view;
            reviewcellholder = (ReviewCellHolder)view.getTag();
        }
        // name, code and title are trimmed, so each must be non-null; number goes straight to
        // setRating.
        reviewcellholder.titleView.setText(((AddressFormData)items.get(i)).name.trim());
        reviewcellholder.dateView.setText(((AddressFormData)items.get(i)).code.trim());
        reviewcellholder.summaryView.setText(((AddressFormData)items.get(i)).title.trim());
        reviewcellholder.ratingBar.setRating(((AddressFormData)items.get(i)).number);
        return rowView;
    }
}
