package com.belroto.meb;

import android.view.View;

import unnamed.CheckoutState;
import unnamed.StoreCategoryCellAdapter;

/**
 * The row's button: follows the category or publisher of the row.
 */
public class StoreCategoryCellArrayAdapter$2 implements View.OnClickListener
{
    private StoreCategoryCellAdapter adapter;
    private StoreCategoryActivity activity;
    private final int position;

    public StoreCategoryCellArrayAdapter$2(StoreCategoryCellAdapter adapter, StoreCategoryActivity activity, int position)
    {
        this.adapter = adapter;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(View view)
    {
        activity.followItem(String.valueOf(((CheckoutState) StoreCategoryCellAdapter.getItems(adapter).get(position)).id));
    }
}
