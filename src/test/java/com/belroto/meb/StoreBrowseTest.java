/*
 * Tests browsing the store: the New Entry list that Buy Book opens, paging on scroll, banners and
 * covers, categories and following, publishers, search, My Following, and the book and magazine
 * overview. Screens are built as their hosts would start them, either through openTab on a
 * TabActivity or with an explicit parent set before setup. The local waitFor also advances the
 * main looper one frame per check, so lists lay out, pages load and banners tick. Counting helpers
 * skip rows that carry no book, and nextStarted pops started intents from the application. setUp
 * signs in reader1, and tearDown waits for background calls to finish so none answers into the
 * next test.
 */
package com.belroto.meb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belroto.meb.view.FadeableBannerView;

import java.io.File;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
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

    @After
    public void tearDown() {
        // Lets this test's server calls finish here, so none answers into the next test.
        TestSupport.finishBackgroundWork();
    }

    /** Switches host to its tab index and returns the activity the tab started. */
    static <T extends Activity> T openTab(TabActivity host, int index) {
        // The TabHost starts the tab's activity through its LocalActivityManager, and
        // getCurrentActivity returns it.
        host.getTabHost().setCurrentTab(index);
        // An unchecked cast: the caller's T must match the activity that this tab starts, or the
        // failure shows where the result is used.
        return (T) host.getCurrentActivity();
    }

    /** TestSupport.waitFor, letting display frames pass too, so lists lay out as on a device. */
    static void waitFor(BooleanSupplier condition) {
        TestSupport.waitFor(() -> {
            // 17 ms is about one frame at 60 per second, so each check also runs the layout and
            // posted work for that frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            return condition.getAsBoolean();
        }, 10000);
    }

    /**
     * The four extras a section screen reads: which cache and id to list, which tab section, and
     * the title it shows.
     */
    static Intent section(String pageCache, int pageId, String tabSection, String pageName) {
        return new Intent().putExtra("pageCache", pageCache).putExtra("pageId", pageId)
                .putExtra("tabSection", tabSection).putExtra("pageName", pageName);
    }

    static int books(ListView list) {
        int n = 0;
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Rows with a bookId of 0 or below are not counted, so only real book rows are; an
            // adapter that is still null counts as 0.
            if (((BookItem) list.getAdapter().getItem(i)).bookId > 0) {
                n++;
            }
        }
        return n;
    }

    /** The store as Buy Book (MainTabViewActivity.openBuyBook) opens it: its New Entry list. */
    static StoreMainActivity openStore() {
        // The same section intent that openBuyBook passes, with tab section newentry.
        StoreTabViewActivity store = Robolectric.buildActivity(StoreTabViewActivity.class,
                section("feature", 0, "newentry", "New Entry")).setup().get();
        StoreTabSectionViewActivity sections = openTab(store, 0);
        assertEquals("Store", ((TextView) sections.findViewById(R.id.store_tabbar_txt)).getText().toString());
        StoreMainActivity list = openTab(sections, 0);
        // The first page of New Entry holds 8 books.
        waitFor(() -> books(StoreMainActivity.getListView(list)) == 8);
        return list;
    }

    @Test
    public void buyBookOpensNewEntryListThatPagesOnScroll() {
        StoreMainActivity list = openStore();
        ListView view = StoreMainActivity.getListView(list);

        // Reports the whole adapter as visible from row 0, which the list takes as reaching the
        // end and asks for the next page, taking it from 8 to 10 books.
        list.onScroll(view, 0, view.getAdapter().getCount(), view.getAdapter().getCount());
        waitFor(() -> books(view) == 10);
        assertEquals("", stubserver.StubServer.sentInClear());  // the token goes over https only
    }

    @Test
    public void bannersRotateAndCoversArrive() {
        StoreMainActivity list = openStore();
        waitFor(() -> list.getBannerView() != null && list.getBannerView().banners.size() == 2);
        FadeableBannerView banner = list.getBannerView();
        // Banners start rotating when scrolling goes idle.
        list.onScrollStateChanged(StoreMainActivity.getListView(list), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(FadeableBannerView.isRunning(banner));
        // Moving the main looper clock on by 3.1 seconds is expected to show the second banner,
        // index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(1, banner.currentBanner);

        // The small cover of book 110 is saved in the store thumbnail folder with the name
        // 110.jpgmeb.
        waitFor(() -> new File(StoragePaths.storeThumbnailsDir + "small/110.jpgmeb").exists());
    }

    @Test
    public void emptySectionSaysNotFound() {
        // a leaf category as the category browser opens it: its Free tab has no book
        StoreTabSectionViewActivity sections = Robolectric.buildActivity(StoreTabSectionViewActivity.class,
                section("category", 3, "new", "Magazines")).setup().get();
        // Tab index 2 is the Free tab, which has no book for this category.
        StoreMainActivity free = openTab(sections, 2);
        TextView notFound = (TextView) free.findViewById(R.id.no_content_area);
        waitFor(() -> notFound.getVisibility() == android.view.View.VISIBLE);
        assertTrue(notFound.getText().toString().endsWith("Top Free of Magazines"));
    }

    private static void tapBuy(ListView view, int bookId) {
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (((BookItem) view.getAdapter().getItem(i)).bookId == bookId) {
                // The row is built fresh with no view to reuse; a tap on its title triggers the
                // row's buy action.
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
    public void rowBuyButtonFillsCartOrOffersPackages() {
        StoreMainActivity list = openStore();
        ListView view = StoreMainActivity.getListView(list);
        list.onScroll(view, 0, view.getAdapter().getCount(), view.getAdapter().getCount());
        waitFor(() -> books(view) == 10);
        // owned and free books: StoreBuyRuleTest
        tapBuy(view, 109);
        assertEquals("Success add book to cart", latestAlertTitle());
        assertEquals(109, GlobalVariables.cart.items.get(0).bookId);
        // The positive button of the added-to-cart dialog offers Check Out.
        assertEquals("Check Out", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        tapBuy(view, 108);
        ListView packages = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.packages_list);
        // Book 108 is sold in packages, so its buy action opens a chooser of 3 instead of adding
        // it directly.
        assertEquals(3, packages.getAdapter().getCount());
        packages.performItemClick(null, 1, 1);  // 4 issues, no subscription yet
        assertEquals("Success add book to cart", latestAlertTitle());
        assertTrue(GlobalVariables.cart.items.get(1).isSubscription);
        // The second package is added as a subscription item at 160 baht.
        assertEquals(160.0, GlobalVariables.cart.items.get(1).bahtPrice, 0.0);

        // a subscriber with issues left is asked first
        StoreMainActivity.getAdapter(list).requestFreeSubscription(3011, "SUBSPROMO0000301");
        // After the free subscription above, the same choice asks about the 3 issues left instead
        // of adding to the cart.
        tapBuy(view, 108);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.packages_list)).performItemClick(null, 1, 1);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(" 3 "));
        // Answering nothing yet, the cart still holds the two earlier items.
        assertEquals(2, GlobalVariables.cart.items.size());
    }

    /** Waits until the app starts an activity and returns its intent. */
    static Intent nextStarted() {
        Intent[] started = new Intent[1];
        // Pops each start it returns from the application's queue, so every call waits for a new
        // start.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    private static GridView grid(StoreCategoryActivity screen, int cells) {
        GridView grid = StoreCategoryActivity.getGridView(screen);
        // Waits until the grid's adapter exists and holds the expected number of cells.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == cells);
        return grid;
    }

    private static Button followButton(GridView grid, int position) {
        View row = grid.getAdapter().getView(position, null, grid);
        // The row's tag is its view holder; its actionButton field is the follow or unfollow
        // button.
        return ReflectionHelpers.getField(row.getTag(), "actionButton");
    }

    @Test
    public void categoriesNestThenListBooksAndFollow() {
        StoreTabViewActivity store = Robolectric.buildActivity(StoreTabViewActivity.class,
                section("feature", 0, "newentry", "New Entry")).setup().get();
        // the Category tab of the store (StoreTabViewActivity, MNH flavour)
        ActivityController<StoreCategoryActivity> root = Robolectric.buildActivity(StoreCategoryActivity.class,
                section("category", 0, "Category", "Store"));
        // Set before setup(), so the store host is already the parent when the category screen's
        // creation code runs.
        shadowOf(root.get()).setParent(store);
        GridView top = grid(root.setup().get(), 3);
        top.performItemClick(null, 0, 0);  // Fiction has children

        StoreCategoryActivity fiction = Robolectric.buildActivity(StoreCategoryActivity.class, nextStarted()).setup().get();
        GridView novels = grid(fiction, 2);
        // Novels starts out followed, so its button reads Unfollow once the follow state has
        // loaded.
        waitFor(() -> "Unfollow".equals(followButton(novels, 0).getText().toString()));
        followButton(novels, 1).performClick();  // follow Poetry
        waitFor(() -> fiction.isFollowed(12));
        followButton(novels, 0).performClick();  // unfollow Novels
        waitFor(() -> !fiction.isFollowed(11));
        // Follow and unfollow calls sent nothing in clear either.
        assertEquals("", stubserver.StubServer.sentInClear());

        novels.performItemClick(null, 0, 0);  // a leaf opens its book list
        Intent books = nextStarted();
        assertEquals(StoreTabSectionViewActivity.class.getName(), books.getComponent().getClassName());
        // A leaf's book list is a section screen titled with the category name, and its first tab
        // lists 3 books.
        StoreTabSectionViewActivity sections = Robolectric.buildActivity(StoreTabSectionViewActivity.class, books).setup().get();
        assertEquals("Novels", ((TextView) sections.findViewById(R.id.store_tabbar_txt)).getText().toString());
        StoreMainActivity list = openTab(sections, 0);
        waitFor(() -> books(StoreMainActivity.getListView(list)) == 3);
    }

    @Test
    public void publishersShowLogosAndOpenTheirBooks() {
        StoreTabSectionViewActivity root = Robolectric.buildActivity(StoreTabSectionViewActivity.class,
                section("publisherRoot", 0, "all", "Publisher")).setup().get();
        StoreCategoryActivity all = openTab(root, 0);
        GridView grid = grid(all, 3);
        // A publisher logo is saved in the publisher thumbnail folder as 501.jpgmeb.
        waitFor(() -> new File(StoragePaths.publisherThumbnailDir + "small/501.jpgmeb").exists());

        grid.performItemClick(null, 0, 0);
        StoreTabSectionViewActivity sections = Robolectric.buildActivity(StoreTabSectionViewActivity.class, nextStarted()).setup().get();
        StoreMainActivity list = openTab(sections, 0);
        // The first publisher's list holds 4 books.
        waitFor(() -> books(StoreMainActivity.getListView(list)) == 4);
    }

    @Test
    public void searchFiltersSortsAndSaysNotFound() {
        // the reader's author link
        StoreSearchMainActivity search = Robolectric.buildActivity(StoreSearchMainActivity.class,
                new Intent().putExtra("authorName", "Anna Writer")).setup().get();
        TextView found = (TextView) search.findViewById(R.id.totalResultTextView);
        ListView view = search.bookListView;
        // The author search finds 3 books, and the header line counts them.
        waitFor(() -> "Search 'Anna Writer' - 3 Result(s) found.".equals(found.getText().toString())
                && books(view) == 3);

        // one change at a time: two searches in flight may answer out of order
        StoreSearchMainActivity.getSortSpinner(search).setSelection(1);   // Ascending
        // After sorting, book 105 is expected first.
        waitFor(() -> books(view) == 3 && ((BookItem) view.getAdapter().getItem(0)).bookId == 105);

        StoreSearchMainActivity.getSearchInput(search).setText("poem");
        StoreSearchMainActivity.getTypeSpinner(search).setSelection(0);    // Title
        StoreSearchMainActivity.getFilterSpinner(search).setSelection(1);  // Free
        // A free title search for poem leaves only book 107.
        waitFor(() -> books(view) == 1 && ((BookItem) view.getAdapter().getItem(0)).bookId == 107);

        StoreSearchMainActivity.getSearchInput(search).setText("zzzz");
        search.findViewById(R.id.searchButton).performClick();
        waitFor(() -> "Search 'zzzz' - no result found.".equals(found.getText().toString()));
        // An empty result also raises an alert titled Search not found.
        assertEquals("Search not found", latestAlertTitle());
    }

    @Test
    public void myFollowingListsFollowedBooksAndUnfollows() {
        StoreMyFollowBookActivity following = Robolectric.buildActivity(StoreMyFollowBookActivity.class,
                section("follow", 0, "follow", "My Following")).setup().get();
        ListView list = StoreMyFollowBookActivity.getBookList(following);
        waitFor(() -> books(list) == 6);  // category 11, publisher 501 and an author
        // The search button opens the store search screen.
        following.findViewById(R.id.mybookactivity_searchbutton).performClick();
        assertEquals(StoreSearchMainActivity.class.getName(), nextStarted().getComponent().getClassName());

        Button edit = (Button) following.findViewById(R.id.mybookactivity_editbutton);
        edit.performClick();
        ListView follows = (ListView) following.findViewById(R.id.mybookactivity_editfollowlist);
        waitFor(() -> follows.getAdapter() != null && follows.getAdapter().getCount() == 3);
        // In edit mode the edit button reads Done and a second list shows the 3 follows.
        assertEquals("Done", edit.getText().toString());
        follows.getAdapter().getView(0, null, follows).findViewById(R.id.ButtonFollow).performClick();  // Novels
        // Unfollowing Novels removes it from the follow list at once.
        waitFor(() -> follows.getAdapter().getCount() == 2);

        // Leaving edit mode reloads the books, and with Novels gone one fewer book is listed.
        edit.performClick();
        waitFor(() -> books(list) == 5);
    }

    /** The overview's cells under container that show a book, by title. */
    private static Map<String, View> cells(View container) {
        Map<String, View> out = new LinkedHashMap<>();
        // A cell is the view with the book cell id; a cell with an empty title is left out.
        if (container.getId() == R.id.book_cell_layout) {
            String title = ((TextView) container.findViewById(R.id.book_title)).getText().toString();
            if (!title.isEmpty()) {
                out.put(title, container);
            }
        } else if (container instanceof ViewGroup) {
            // Otherwise searches child views depth first; LinkedHashMap keeps the cells in layout
            // order, and a later cell with the same title replaces the earlier one.
            for (int i = 0; i < ((ViewGroup) container).getChildCount(); i++) {
                out.putAll(cells(((ViewGroup) container).getChildAt(i)));
            }
        }
        return out;
    }

    private static void tapBuyIcon(View cell) {
        View buy = cell.findViewById(R.id.book_buy_button);
        // A down and then an up event at (0, 0) through dispatchTouchEvent, so whatever handles
        // the icon's touches runs as for a real tap.
        buy.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        buy.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void bookAndMagazineOverviewBuysAndSeesAll() {
        // a tab of the store's sections (the NIP flavour's feature page)
        StoreTabSectionViewActivity sections = Robolectric.buildActivity(StoreTabSectionViewActivity.class,
                section("feature", 0, "newentry", "Store")).setup().get();
        ActivityController<StoreBookMagazineMainActivity> controller = Robolectric.buildActivity(
                StoreBookMagazineMainActivity.class, section("feature", 0, "newentry", "Feature"));
        // Set before setup(), so the overview's creation code finds the section screen as its
        // parent.
        shadowOf(controller.get()).setParent(sections);
        StoreBookMagazineMainActivity overview = controller.setup().get();
        View books = overview.findViewById(R.id.book_different_cover);
        View magazines = overview.findViewById(R.id.magazine_different_cover);
        // The overview must show 6 book cells and 1 magazine cell before any tap.
        waitFor(() -> cells(books).size() == 6 && cells(magazines).size() == 1);
        waitFor(() -> overview.getBannerView() != null);

        tapBuyIcon(cells(books).get("Garden Stories"));
        assertEquals("Success add book to cart", latestAlertTitle());
        // The expected dollar price is 59 / 35.0, about 1.69, allowed to be off by 0.01.
        assertEquals(59 / 35.0, GlobalVariables.cart.items.get(0).dollarPrice, 0.01);

        tapBuyIcon(cells(magazines).get("Science Weekly #12"));
        // The magazine's package chooser is a dialog whose package list may appear a little later.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.subscription_package_list) != null);
        ListView packages = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.subscription_package_list);
        assertEquals(3, packages.getAdapter().getCount());
        packages.performItemClick(null, 0, 0);  // this issue only
        assertEquals(108, GlobalVariables.cart.items.get(1).bookId);

        overview.findViewById(R.id.book_more_button).performClick();
        // See All opens PageInDialog, a list shown in a dialog rather than as a new screen.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PageInDialog);
        ListView top = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        waitFor(() -> top.getAdapter().getCount() == 8);  // the first page of Top 100 Books
        top.performItemClick(null, 0, 0);
        // Tapping a book in that list starts its detail screen.
        assertEquals(StoreBookDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
