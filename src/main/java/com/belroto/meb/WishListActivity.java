/*
 * Shows the current user's wish list in a grid. loadWishList reads the user's rows from the
 * wishlist table into items, newest first, and tells the adapter to redraw. Each cell shows a book
 * name and author, and its Remove button deletes that book's row for this user and reloads the
 * whole list. Taps on a cell go to a WishListItemClickListener.
 */
package com.belroto.meb;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.WishListItemClickListener;

/**
 * The wish list tab: the user's rows of the wishlist table, each with a Remove button.
 */
public class WishListActivity extends ASKActivity {
    /**
     * Each entry is {book_id, book_name, author}, in the query's column order. The list is final
     * and refilled in place because the adapter reads it directly.
     */
    private final ArrayList<String[]> items = new ArrayList<String[]>();
    private WishListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (GlobalVariables.isTablet(this)) {
            setContentView(R.layout.wishlistmainlayouttablet);
        } else {
            setContentView(R.layout.wishlistmainlayout);
        }
        if (GlobalVariables.currentUser == null) {
            GlobalVariables.initialize(this);
        }
        GridView grid = (GridView) findViewById(R.id.wishlistGridView);
        adapter = new WishListAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new WishListItemClickListener(this));
        // Runs after the adapter exists, since loadWishList ends by notifying it.
        loadWishList();
    }

    /** Reads the user's wish list, newest first: {book_id, book_name, author}. */
    private void loadWishList() {
        // Clearing first makes a reload replace the list instead of appending to it.
        items.clear();
        SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT book_id, book_name, author FROM wishlist WHERE user_name = ? ORDER BY add_date DESC",
                new String[] { GlobalVariables.currentUser.userName });
        while (c.moveToNext()) {
            items.add(new String[] { c.getString(0), c.getString(1), c.getString(2) });
        }
        c.close();
        // Each read and each delete opens its own database and closes it when done.
        db.close();
        adapter.notifyDataSetChanged();
    }

    private void removeFromWishList(String bookId) {
        SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
        // Deletes every row for this user with that book id, so duplicates of one book go
        // together.
        db.execSQL("DELETE FROM wishlist WHERE user_name = ? AND book_id = ?;",
                new Object[] { GlobalVariables.currentUser.userName, bookId });
        db.close();
        // Reloads from the table instead of removing by position, so items matches what is stored.
        loadWishList();
    }

    private final class WishListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so ids shift after a removal.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cell = convertView;
            if (cell == null) {
                cell = getLayoutInflater().inflate(GlobalVariables.isTablet(WishListActivity.this)
                        ? R.layout.wishlistcelllayouttablet : R.layout.wishlistcelllayout, parent, false);
            }
            final String[] item = items.get(position);
            ((TextView) cell.findViewById(R.id.textViewBookName)).setText(item[1]);
            ((TextView) cell.findViewById(R.id.textViewAuthor)).setText(item[2]);
            // A new listener is set on every bind and replaces the old one. A recycled cell
            // therefore removes the book it shows now, held in the final item.
            cell.findViewById(R.id.removeButton).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeFromWishList(item[0]);
                }
            });
            return cell;
        }
    }
}
