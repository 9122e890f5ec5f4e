package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.belroto.meb.StoreCategoryActivity;

/**
 * A tap on a category or publisher cell: an entry with children opens the nested category list,
 * any other entry opens its book list.
 */
public final class CategoryGridItemClickListener implements AdapterView.OnItemClickListener
{
    private StoreCategoryActivity activity;

    public CategoryGridItemClickListener(StoreCategoryActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        CheckoutState item = (CheckoutState) StoreCategoryActivity.getDisplayItems(activity).get(position);
        if (item.selected != null && item.selected.booleanValue())
        {
            activity.openCategory(item.id, item.label);
        }
        else
        {
            activity.openTabSection(item.id, item.label);
        }
    }
}
