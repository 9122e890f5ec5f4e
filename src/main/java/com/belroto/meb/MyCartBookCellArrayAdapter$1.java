package com.belroto.meb;

import android.view.View;

import unnamed.BookItem;
import unnamed.BookListAdapter;

/**
 * Click handler for one cart row. It removes the book at the position captured at construction
 * through the owning activity.
 */
public class MyCartBookCellArrayAdapter$1 implements View.OnClickListener {
    private BookListAdapter adapter;
    private final int position;

    public MyCartBookCellArrayAdapter$1(BookListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The captured position must still index the same item when clicked. The adapter's
        // activity must be a MyCartActivity, or the cast throws.
        String bookId = String.valueOf(((BookItem) BookListAdapter.getItems(adapter).get(position)).bookId);
        ((MyCartActivity) BookListAdapter.getActivity(adapter)).removeBook(bookId);
    }
}
