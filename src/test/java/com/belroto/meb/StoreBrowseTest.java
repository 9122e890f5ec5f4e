package com.belroto.meb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.BookItem;

/** Browsing the store: the tabs Buy Book opens, the book lists, paging and banners. */
@RunWith(AppTestRunner.class)
public class StoreBrowseTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        stubserver.StubServer.reset();
        TestSupport.signIn("reader1", "secret1");
    }

    private static Intent section(String pageCache, int pageId, String tabSection, String pageName) {
        return new Intent().putExtra("pageCache", pageCache).putExtra("pageId", pageId)
                .putExtra("tabSection", tabSection).putExtra("pageName", pageName);
    }

    private static int books(ListView list) {
        int n = 0;
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (((BookItem) list.getAdapter().getItem(i)).bookId > 0) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void buyBookOpensNewEntryListThatPagesOnScroll() {
        // as MainTabViewActivity.openBuyBook starts it
        StoreTabViewActivity store = Robolectric.buildActivity(StoreTabViewActivity.class,
                section("feature", 0, "newentry", "New Entry")).setup().get();
        StoreTabSectionViewActivity sections = (StoreTabSectionViewActivity) store.getCurrentActivity();
        assertEquals("Store", ((TextView) sections.findViewById(R.id.store_tabbar_txt)).getText().toString());
        StoreMainActivity list = (StoreMainActivity) sections.getCurrentActivity();
        ListView view = StoreMainActivity.getListView(list);
        TestSupport.waitFor(() -> books(view) == 8, 10000);

        list.onScroll(view, 0, view.getAdapter().getCount(), view.getAdapter().getCount());
        TestSupport.waitFor(() -> books(view) == 10, 10000);
    }
}
