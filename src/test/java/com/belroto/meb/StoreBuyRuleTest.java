package com.belroto.meb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.BookItem;

/**
 * The store row's price button decides "owned", "paid" and "free" from the fields the loaders
 * wrote: the shelf map the shelf tab filled, and the sale price bahtPrice of the store's list.
 */
@RunWith(AppTestRunner.class)
public class StoreBuyRuleTest {

    private static String clickPrice(ListView list, int bookId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((BookItem) list.getAdapter().getItem(i)).bookId == bookId) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.book_cell_title).performClick();
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d == null ? null : shadowOf(d).getTitle().toString();
            }
        }
        throw new AssertionError("book " + bookId + " not listed");
    }

    @After
    public void tearDown() {
        TestSupport.finishBackgroundWork();
    }

    @Test
    public void ownedPaidAndSampleBooksTakeTheirOwnBranch() throws Exception {
        TestSupport.startServer();
        stubserver.StubServer.reset();
        TestSupport.signIn("reader1", "secret1");
        // the main tabs' shelf fills the shelf map
        Robolectric.buildActivity(MainTabViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainTabViewActivity.class)).setup();
        TestSupport.waitFor(() -> GlobalVariables.isAlreadyInShelf(101), 10000);
        // Buy Book opens the store's tabs on the New Entry list
        StoreTabViewActivity store = Robolectric.buildActivity(StoreTabViewActivity.class, new Intent()
                .putExtra("pageCache", "feature").putExtra("pageId", 0)
                .putExtra("tabSection", "newentry").putExtra("pageName", "New Entry")).setup().get();
        TabActivity sections = (TabActivity) store.getLocalActivityManager().getCurrentActivity();
        ListView list = StoreMainActivity.getListView((StoreMainActivity) sections.getLocalActivityManager().getCurrentActivity());
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 8, 10000);

        assertEquals("Book purchase failed", clickPrice(list, 103));
        assertEquals("Success add book to cart", clickPrice(list, 110));
        // reader1 holds only the sample of 106: the full book can still be bought
        assertEquals("Success add book to cart", clickPrice(list, 106));
        assertEquals(2, GlobalVariables.cart.items.size());
        assertEquals("Success get book", clickPrice(list, 107));
    }
}
