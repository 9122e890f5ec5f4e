/*
 * After each edit, filters the activity's full item list by the typed text, stores the result as
 * the displayed items and puts a newly built adapter on the grid.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.ArrayList;

import com.belroto.meb.StoreCategoryActivity;

/**
 * Filters the category grid by the typed text.
 */
public final class CategorySearchTextWatcher implements TextWatcher
{
    private StoreCategoryActivity activity;

    public CategorySearchTextWatcher(StoreCategoryActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable s)
    {
        ArrayList items = StoreCategoryActivity.filterItems(s.toString(), StoreCategoryActivity.getAllItems(activity));
        // The displayed list is replaced together with the adapter, so
        // CategoryGridItemClickListener's get(position) matches the cell that was tapped.
        StoreCategoryActivity.setDisplayItems(activity, items);
        StoreCategoryActivity.setAdapter(activity, new StoreCategoryCellAdapter(activity, items, activity.columnCount));
        StoreCategoryActivity.getGridView(activity).setAdapter(StoreCategoryActivity.getAdapter(activity));
    }

    /**
     * Only the finished text matters, so the before and during callbacks do nothing.
     */
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
}
