package com.belroto.meb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.BookItem;

/**
 * The store row's price button decides "owned", "free" and "paid" from the fields the store
 * loader wrote: the shelf map the shelf tab filled, and the sale price bahtPrice.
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

    @Test
    public void ownedPaidAndSampleBooksTakeTheirOwnBranch() throws Exception {
        TestSupport.startServer();
        stubserver.StubServer.reset();
        TestSupport.signIn("reader1", "secret1");
        Robolectric.buildActivity(MainTabViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainTabViewActivity.class)).setup();
        TestSupport.waitFor(() -> GlobalVariables.isAlreadyInShelf(101), 10000);
        ListView list = StoreMainActivity.getListView(StoreBrowseTest.openStore());

        assertEquals("Book purchase failed", clickPrice(list, 103));
        assertEquals("Success add book to cart", clickPrice(list, 110));
        // reader1 holds only the sample of 106: the full book can still be bought
        assertEquals("Success add book to cart", clickPrice(list, 106));
        assertEquals(2, GlobalVariables.cart.items.size());
    }
}
