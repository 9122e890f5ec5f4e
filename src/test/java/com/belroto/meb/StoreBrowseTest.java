package com.belroto.meb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belroto.meb.view.FadeableBannerView;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import unnamed.BookItem;
import unnamed.StoragePaths;

/** Browsing the store: the tabs Buy Book opens, the book lists, paging, banners and covers. */
@RunWith(AppTestRunner.class)
public class StoreBrowseTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        stubserver.StubServer.reset();
        TestSupport.signIn("reader1", "secret1");
    }

    /**
     * Starts what tab index of host shows, with the intent the program gave the tab. Robolectric
     * does not start tab contents itself, so the child is started with the host as its parent.
     */
    static <T extends Activity> T openTab(TabActivity host, int index) {
        host.getTabHost().setCurrentTab(index);
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(host.getTabHost()).getCurrentTabSpec());
        Intent intent = spec.getContentAsIntent();
        Class<T> type = (Class<T>) ReflectionHelpers.loadClass(host.getClassLoader(), intent.getComponent().getClassName());
        ActivityController<T> child = Robolectric.buildActivity(type, intent);
        shadowOf(child.get()).setParent(host);
        return child.setup().get();
    }

    static Intent section(String pageCache, int pageId, String tabSection, String pageName) {
        return new Intent().putExtra("pageCache", pageCache).putExtra("pageId", pageId)
                .putExtra("tabSection", tabSection).putExtra("pageName", pageName);
    }

    static int books(ListView list) {
        int n = 0;
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (((BookItem) list.getAdapter().getItem(i)).bookId > 0) {
                n++;
            }
        }
        return n;
    }

    /** The store as Buy Book (MainTabViewActivity.openBuyBook) opens it: its New Entry list. */
    static StoreMainActivity openStore() {
        StoreTabViewActivity store = Robolectric.buildActivity(StoreTabViewActivity.class,
                section("feature", 0, "newentry", "New Entry")).setup().get();
        StoreTabSectionViewActivity sections = openTab(store, 0);
        assertEquals("Store", ((TextView) sections.findViewById(R.id.store_tabbar_txt)).getText().toString());
        StoreMainActivity list = openTab(sections, 0);
        TestSupport.waitFor(() -> books(StoreMainActivity.getListView(list)) == 8, 10000);
        return list;
    }

    @Test
    public void buyBookOpensNewEntryListThatPagesOnScroll() {
        StoreMainActivity list = openStore();
        ListView view = StoreMainActivity.getListView(list);

        list.onScroll(view, 0, view.getAdapter().getCount(), view.getAdapter().getCount());
        TestSupport.waitFor(() -> books(view) == 10, 10000);
    }

    @Test
    public void bannersRotateAndCoversArrive() {
        StoreMainActivity list = openStore();
        TestSupport.waitFor(() -> list.getBannerView2() != null && list.getBannerView2().banners.size() == 2, 10000);
        FadeableBannerView banner = list.getBannerView2();
        list.onScrollStateChanged(StoreMainActivity.getListView(list), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(FadeableBannerView.isRunning(banner));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(1, banner.currentBanner);

        TestSupport.waitFor(() -> new File(StoragePaths.storeThumbnailsDir + "small/110.jpgmeb").exists(), 10000);
    }

    @Test
    public void emptySectionSaysNotFound() {
        // a leaf category as the category browser opens it: its Free tab has no book
        StoreTabSectionViewActivity sections = Robolectric.buildActivity(StoreTabSectionViewActivity.class,
                section("category", 3, "new", "Magazines")).setup().get();
        StoreMainActivity free = openTab(sections, 2);
        TextView notFound = (TextView) free.findViewById(R.id.no_content_area);
        TestSupport.waitFor(() -> notFound.getVisibility() == android.view.View.VISIBLE, 10000);
        assertTrue(notFound.getText().toString().endsWith("Top Free of Magazines"));
    }

    private static void tapBuy(ListView view, int bookId) {
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (((BookItem) view.getAdapter().getItem(i)).bookId == bookId) {
                view.getAdapter().getView(i, null, view).findViewById(R.id.book_cell_title).performClick();
                return;
            }
        }
        throw new AssertionError("no row for book " + bookId);
    }

    private static String latestAlertTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void rowBuyButtonChecksOwnershipPriceAndPackages() {
        StoreMainActivity list = openStore();
        ListView view = StoreMainActivity.getListView(list);
        list.onScroll(view, 0, view.getAdapter().getCount(), view.getAdapter().getCount());
        TestSupport.waitFor(() -> books(view) == 10, 10000);
        // the shelf screen has loaded reader1's shelf
        GlobalVariables.bookMap = new HashMap<>();
        GlobalVariables.bookMap.put(101, new BookItem(101));

        tapBuy(view, 101);
        assertEquals("Book purchase failed", latestAlertTitle());

        tapBuy(view, 107);
        assertEquals("Success get book", latestAlertTitle());

        tapBuy(view, 109);
        assertEquals("Success add book to cart", latestAlertTitle());
        assertEquals(109, GlobalVariables.cart.items.get(0).bookId);
        assertEquals("Check Out", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        tapBuy(view, 108);
        ListView packages = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.packages_list);
        assertEquals(3, packages.getAdapter().getCount());
    }
}
