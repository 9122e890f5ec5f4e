package com.belroto.meb;

import android.view.View;

import unnamed.CheckoutState;
import unnamed.StoreCategoryCellAdapter;

/**
 * The row's button: unfollows the category or publisher of the row.
 */
public class StoreCategoryCellArrayAdapter$1 implements View.OnClickListener
{
    private StoreCategoryCellAdapter adapter;
    private StoreCategoryActivity activity;
    private final int position;

    public StoreCategoryCellArrayAdapter$1(StoreCategoryCellAdapter adapter, StoreCategoryActivity activity, int position)
    {
        this.adapter = adapter;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(View view)
    {
        activity.unfollowItem(String.valueOf(((CheckoutState) StoreCategoryCellAdapter.getItems(adapter).get(position)).id));
    }
}
