package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belroto.meb.GlobalVariables;

import java.util.ArrayList;

/**
 * Row adapter for review cells, with a tablet layout chosen when a view is first inflated.
 */
public final class StoreReviewCellAdapter extends ArrayAdapter
{
    private final Activity activity;
    private final ArrayList items;

    public StoreReviewCellAdapter(Activity activity1, ArrayList arraylist)
    {
        super(activity1, 0x7f030051, arraylist);
        activity = activity1;
        items = arraylist;
    }

    public final View getView(int i, View view, ViewGroup viewgroup)
    {
        View view1;
        ReviewCellHolder reviewcellholder;
        // A recycled view reuses the holder from its tag. All four views are rebound below, so no
        // stale review text survives reuse.
        if(view == null)
        {
            LayoutInflater layoutinflater = (LayoutInflater)activity.getSystemService("layout_inflater");
            if(GlobalVariables.isTablet(activity))
                view1 = layoutinflater.inflate(0x7f030052, viewgroup, false);
            else
                view1 = layoutinflater.inflate(0x7f030051, viewgroup, false);
            reviewcellholder = new ReviewCellHolder();
            reviewcellholder.titleView = (TextView)view1.findViewById(0x7f09011b);
            reviewcellholder.dateView = (TextView)view1.findViewById(0x7f09011d);
            reviewcellholder.summaryView = (TextView)view1.findViewById(0x7f09011c);
            reviewcellholder.ratingBar = (RatingBar)view1.findViewById(0x7f0900e1);
            view1.setTag(reviewcellholder);
        } else
        {
            view1 = view;
            reviewcellholder = (ReviewCellHolder)view.getTag();
        }
        // name, code and title must all be non-null, because each one is trimmed.
        reviewcellholder.titleView.setText(((AddressFormData)items.get(i)).name.trim());
        reviewcellholder.dateView.setText(((AddressFormData)items.get(i)).code.trim());
        reviewcellholder.summaryView.setText(((AddressFormData)items.get(i)).title.trim());
        reviewcellholder.ratingBar.setRating(((AddressFormData)items.get(i)).number);
        return view1;
    }
}
