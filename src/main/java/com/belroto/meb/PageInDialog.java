/*
 * Shows a scrolling dialog of numbered book rows from one cached top list, fetched page by page.
 * show() requests the first page, and onScroll asks for the next one whenever the last row is
 * visible. loadNextPage sends at most one request at a time and none beyond pageCount. Each
 * successful reply appends titles to rows and ids to bookIds at matching positions, so a clicked
 * row opens that book's detail screen. A failed or unreadable reply sets pageCount to the pages
 * already loaded, which stops further loading.
 */
package com.belroto.meb;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * "See all" of the book and magazine overview: a dialog listing a cached top list page by page.
 * The list is the store cache named cacheKeyPrefix + cacheName (for example
 * "bestseller_book_top100_total"), asked for with userGetCacheBooks and listId as its option value;
 * the next page loads when the list is scrolled to its end, and a row opens the book's detail.
 */
public class PageInDialog extends Dialog implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener
{
    private static final String URL = "https://www.bookstore.example/private/store/api/released/index.php";

    private final Context parent;
    private final int listId;
    private final String cacheKey;
    /**
     * rows and bookIds grow together, one entry per book, so a list position indexes both.
     */
    private final ArrayList<String> rows = new ArrayList<String>();
    private final ArrayList<Integer> bookIds = new ArrayList<Integer>();
    private final ArrayAdapter<String> adapter;
    private int currentPage = 0;
    /**
     * Starts at 1 so the first request can go out before the server reports the real page count.
     */
    private int pageCount = 1;
    private boolean loading = false;

    public PageInDialog(Context parent, int listId, String title, String cacheKeyPrefix, String cacheName)
    {
        super(parent);
        this.parent = parent;
        this.listId = listId;
        this.cacheKey = cacheKeyPrefix + cacheName;
        setTitle(title);
        ListView list = new ListView(parent);
        list.setId(android.R.id.list);
        adapter = new ArrayAdapter<String>(parent, android.R.layout.simple_list_item_1, rows);
        list.setAdapter(adapter);
        list.setOnScrollListener(this);
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void show()
    {
        super.show();
        loadNextPage();
    }

    /** The activity whose postForm sends the request: the parent itself or its current tab. */
    private ASKActivity getAskActivity()
    {
        Context c = parent;
        if (c instanceof ActivityGroup)
        {
            // Inside an ActivityGroup, the current child activity sends the request; otherwise the
            // parent itself must be an ASKActivity.
            c = ((ActivityGroup) c).getCurrentActivity();
        }
        return (ASKActivity) c;
    }

    private void loadNextPage()
    {
        // Blocks overlapping requests, since onScroll keeps firing while the end stays visible,
        // and stops once every page is loaded.
        if (loading || currentPage >= pageCount)
        {
            return;
        }
        loading = true;
        final JSONObject data = new JSONObject();
        try
        {
            JSONObject option = new JSONObject();
            option.put("value", String.valueOf(listId));
            option.put("condition", "all");
            // Without a signed-in user, an empty token is sent.
            data.put("token", GlobalVariables.currentUser == null ? "" : GlobalVariables.currentUser.token);
            data.put("pageCache", cacheKey);
            data.put("Option", option);
            // Pages are one-based: with currentPage at 0, page 1 is asked for.
            data.put("page_no", currentPage + 1);
            data.put("app_id", "YOUR_APP_ID");
            data.put("app_platform", "AND");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        final ASKActivity askActivity = getAskActivity();
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                // The post runs in the background; onPostExecute then passes the body to showPage
                // on the main thread.
                return askActivity.postForm(URL, "Store", "userGetCacheBooks", data, 6000);
            }

            @Override
            protected void onPostExecute(String body)
            {
                showPage(body);
            }
        }.execute();
    }

    private void showPage(String body)
    {
        // Cleared first, whatever the reply holds, so a later scroll can load again.
        loading = false;
        try
        {
            JSONObject reply = new JSONObject(body);
            if (!reply.getJSONObject("status").getBoolean("success"))
            {
                // An unsuccessful reply ends paging: pageCount now equals currentPage, so
                // loadNextPage returns at once from then on.
                pageCount = currentPage;
                return;
            }
            JSONObject data = reply.getJSONObject("data");
            pageCount = data.getInt("page_count");
            currentPage++;
            JSONArray books = data.getJSONArray("books");
            for (int i = 0; i < books.length(); i++)
            {
                JSONObject book = books.getJSONObject(i);
                bookIds.add(book.getInt("book_id"));
                // Numbering continues across pages: after 20 rows, the next book shows as "21. "
                // and its name, with the author on a second line.
                rows.add((rows.size() + 1) + ". " + book.getString("book_name") + "\n" + book.getString("book_author"));
            }
            adapter.notifyDataSetChanged();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            // A parse error also ends paging, the same way as an unsuccessful reply.
            pageCount = currentPage;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // totalItemCount > 0 skips the empty list before the first page arrives, since show() has
        // already asked for it.
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount)
        {
            loadNextPage();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long id)
    {
        Intent intent = new Intent(parent, StoreBookDetailActivity.class);
        // The position indexes bookIds the same way it indexes rows.
        intent.putExtra("bookId", bookIds.get(position).intValue());
        parent.startActivity(intent);
        // The dialog closes once the detail screen has been started.
        dismiss();
    }
}
