/*
 * End-to-end Robolectric tests that walk the app from its launcher against the stub server. They
 * cover logging in, shelf sync, reading a PDF pack and an mpub book, buying through cart and
 * checkout, getting a free book, logging out, a stored session and QR scanning. Each screen is
 * built by hand from the intent the previous screen started, fetched through next(), so the app's
 * own navigation is followed. Results travel back by delivering result codes and intents to the
 * caller by hand. The main tabs controller is kept in a field so a test can pause and resume it.
 */
package com.belroto.meb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.artifex.mupdf.ASKMuPDFActivity;
import com.artifex.mupdf.ReaderView;
import com.belroto.meb.epub.EpubReaderActivity;
import com.google.zxing.BarcodeFormat;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubserver.StubServer;
import unnamed.BookItem;
import unnamed.PackFileFilter;
import unnamed.StoragePaths;

/**
 * The program from its launcher, as a user goes, against the stub server: each screen is built from
 * the intent the app started, and each main screen is written once to target/screens/.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppFlowTest {
    private Application app;
    private ActivityController<MainTabViewActivity> tabs;

    @Before
    public void setUp() {
        // Each test starts with a running, reset server, cleared globals and no app storage
        // directory, so no downloaded files remain from an earlier test.
        TestSupport.startServer();
        StubServer.reset();
        TestSupport.resetGlobals();
        app = RuntimeEnvironment.getApplication();
        GlobalVariables.deleteDirectory(new File(StoragePaths.appDir));
    }

    @After
    public void tearDown() {
        // Background work is finished after each test so nothing keeps running into the next one.
        TestSupport.finishBackgroundWork();
    }

    /** The manifest's MAIN/LAUNCHER activity, opened as the phone's launcher opens it. */
    private Activity launcher() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher class is looked up from the manifest rather than named, and the intent is
        // then made explicit for that class.
        String name = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
        main.setClassName(app, name);
        // visible() makes the window visible, as it would be on a device.
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().visible().get();
    }

    /** Logs in on the launcher's form and opens the main tabs it starts. */
    private MainTabViewActivity login(String user, String password) throws Exception {
        Activity launcher = launcher();
        ((EditText) launcher.findViewById(R.id.usernameEditText)).setText(user);
        ((EditText) launcher.findViewById(R.id.passwordEditText)).setText(password);
        launcher.findViewById(R.id.loginButton).performClick();
        // The tabs are opened from the intent the login click started, once next() has seen it.
        return openTabs(launcher);
    }

    private MainTabViewActivity openTabs(Activity from) {
        Intent intent = next(from, MainTabViewActivity.class);
        // The controller is kept in tabs so a test can pause and resume the main tabs while
        // another screen is in front.
        tabs = Robolectric.buildActivity(MainTabViewActivity.class, intent).setup().visible();
        return tabs.get();
    }

    /** The intent of the activity the app started next (from any screen), checked to be for type. */
    private static Intent next(Activity from, Class<? extends Activity> type) {
        ShadowActivity shadow = shadowOf(from);
        // Waits up to 30 seconds, since screens such as the main tabs are started only after
        // server work.
        TestSupport.waitFor(() -> shadow.peekNextStartedActivityForResult() != null, 30000);
        // getNext... removes the intent from the queue, so each started activity is taken once.
        // peek is used only while waiting.
        Intent started = shadow.getNextStartedActivityForResult().intent;
        // A start of any other screen fails the test here.
        assertEquals(type.getName(), started.getComponent().getClassName());
        return started;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /** The shelf tab once its sync shows count books. */
    private MyBookActivity shelf(MainTabViewActivity main, int count) {
        MyBookActivity shelf = (MyBookActivity) main.getLocalActivityManager().getActivity("mybook");
        // Polls until the shown book ids reach the expected count, for example 6 for reader1 and 0
        // for reader2.
        TestSupport.waitFor(() -> MyBookShelfTest.shown(shelf).size() == count, 15000);
        return shelf;
    }

    /** Buy Book on the main tabs, then the store's first list once it shows books. */
    private StoreMainActivity store(MainTabViewActivity main, boolean screen) throws Exception {
        main.findViewById(R.id.tabstore_buybook).performClick();
        StoreTabViewActivity store = open(StoreTabViewActivity.class, next(main, StoreTabViewActivity.class));
        // The store tab holds a nested TabActivity, and the list is that inner tab's current
        // activity.
        StoreMainActivity list = (StoreMainActivity) ((TabActivity) store.getCurrentActivity()).getCurrentActivity();
        TestSupport.waitFor(() -> StoreBrowseTest.books(StoreMainActivity.getListView(list)) > 0, 15000);
        if (screen) {
            // Only when a screenshot is wanted does the helper also wait for the banner, so the
            // picture includes it.
            TestSupport.waitFor(() -> list.getBannerView() != null, 15000);
            screen(store, "store");
        }
        return list;
    }

    /** Opens the detail page of bookId from the store list, paging down until the book is listed. */
    private StoreBookDetailActivity detail(StoreMainActivity list, int bookId) {
        ListView view = StoreMainActivity.getListView(list);
        // A one-element array lets the lambda record the position it finds.
        int[] at = { -1 };
        TestSupport.waitFor(() -> {
            for (int i = 0; i < view.getAdapter().getCount(); i++) {
                if (((BookItem) view.getAdapter().getItem(i)).bookId == bookId) {
                    at[0] = i;
                    return true;
                }
            }
            // When the book is not among the loaded items, a scroll reaching the last item is
            // reported to the list so it can page down. The next poll checks again.
            list.onScroll(view, 0, view.getAdapter().getCount(), view.getAdapter().getCount());
            return false;
        }, 15000);
        // performItemClick runs the list's item click listener for position at[0], which must
        // start the detail screen.
        view.performItemClick(view.getAdapter().getView(at[0], null, view), at[0], at[0]);
        StoreBookDetailActivity detail = open(StoreBookDetailActivity.class, next(list, StoreBookDetailActivity.class));
        // The detail page is used only after canHandleClick turns true.
        TestSupport.waitFor(() -> StoreBookDetailActivity.canHandleClick(detail), 10000);
        return detail;
    }

    private static AlertDialog dialogTitled(String title) {
        // Only the most recent alert dialog is checked, and its title must equal title exactly.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Lets display frames pass (lists lay out on them), then writes the window to target/screens/. */
    private static void screen(Activity activity, String name) throws Exception {
        // Idling the main looper for 100 ms lets pending frames and layout run before the capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AppStartTest.writeScreen(activity, new File("target/screens/" + name + ".png"));
    }

    @Test
    public void downloadedPackBookTurnsAPageAndBackReturnsToTheShelf() throws Exception {
        MainTabViewActivity main = login("reader1", "secret1");
        MyBookActivity shelf = shelf(main, 6);
        screen(main, "shelf");
        MyBookShelfTest.row(shelf, 101).findViewById(R.id.btnDownload).performClick();
        // The download counts as done when book 101's folder holds 3 pack files and
        // getCurrentBookId returns -99.
        TestSupport.waitFor(() -> MyBookShelfTest.files(101, new PackFileFilter()) == 3 && shelf.getCurrentBookId() == -99, 30000);

        MyBookShelfTest.tap(shelf, 101);
        Intent book = next(shelf, ASKPdfViewerActivity.class);
        // The tabs are paused by hand, as the system would do when a new activity covers them,
        // because each screen here is driven separately.
        tabs.pause();
        ActivityController<ASKPdfViewerActivity> viewer = Robolectric.buildActivity(ASKPdfViewerActivity.class, book).setup();
        // The PDF viewer screen does not render the book itself. It starts ASKMuPDFActivity, which
        // is then built from that intent.
        Intent readerIntent = next(viewer.get(), ASKMuPDFActivity.class);
        viewer.pause();
        ASKMuPDFActivity reader = open(ASKMuPDFActivity.class, readerIntent);
        TestSupport.waitFor(() -> reader.findViewById(R.id.loading_layout).getVisibility() == View.GONE, 30000);
        ReaderView pages = ASKMuPDFActivity.getReaderView(reader);
        long now = SystemClock.uptimeMillis();
        // A tap at 95% of the width and y=100 turns to the next page, so the label reads "2/12".
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pages.getWidth() * 0.95f, 100, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pages.getWidth() * 0.95f, 100, 0));
        assertEquals("2/12", ((TextView) reader.findViewById(R.id.pageNumber)).getText().toString());
        screen(reader, "pdf-reader");

        reader.onBackPressed();
        // Back shows a rating dialog, and its positive button must be pressed before the reader
        // finishes.
        dialogTitled("Rate Pulse Magazine").getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // once, reader1 has 5 books
        TestSupport.waitFor(reader::isFinishing, 5000);
        viewer.resume();
        // Results are passed up by hand. The reader's result goes to the PDF viewer, which must
        // then finish, and the viewer's result goes to the shelf.
        shadowOf(viewer.get()).receiveResult(readerIntent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        assertTrue(viewer.get().isFinishing());
        shadowOf(shelf).receiveResult(book, shadowOf(viewer.get()).getResultCode(), shadowOf(viewer.get()).getResultIntent());
        tabs.resume();
        // After coming back, the main tabs still show the shelf tab with all 6 books.
        assertEquals("mybook", main.tabHost.getCurrentTabTag());
        assertEquals(6, MyBookShelfTest.shown(shelf).size());
        assertFalse(shelf.isFinishing());
    }

    @Test
    public void mpubBookOpensItsNextChapterAndBackReturns() throws Exception {
        MainTabViewActivity main = login("reader1", "secret1");
        MyBookActivity shelf = shelf(main, 6);
        MyBookShelfTest.tap(shelf, 104);
        Intent book = next(shelf, ASKEpubViewerActivity.class);
        // This middle screen is set up without visible(), as only the intent it starts is used.
        ASKEpubViewerActivity viewer = Robolectric.buildActivity(ASKEpubViewerActivity.class, book).setup().get();
        Intent readerIntent = next(viewer, EpubReaderActivity.class);
        EpubReaderActivity reader = open(EpubReaderActivity.class, readerIntent);
        WebView web = reader.findViewById(R.id.epubWebView);
        // The first chapter is loaded through loadDataWithBaseURL, so its HTML text can be checked
        // directly.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("The first buds opened"));
        // the WebView finishes the page and its script reports the width; a tap in the middle shows the controls
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        for (int i = 0; i < 2; i++) { // after the load and after the font size
            // getContentWidth on the HTMLOUT interface is called by reflection with "960" and an
            // empty string, as the page script would call it.
            ReflectionHelpers.callInstanceMethod(shadowOf(web).getJavascriptInterface("HTMLOUT"), "getContentWidth",
                    ClassParameter.from(String.class, "960"), ClassParameter.from(String.class, ""));
        }
        // Idling runs whatever those calls queued on the main looper before the tap.
        shadowOf(Looper.getMainLooper()).idle();
        long now = SystemClock.uptimeMillis();
        // A tap at x=160, y=200 must bring up the button group.
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, 200, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 160, 200, 0));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.epubButtonGroupContainer).getVisibility());
        screen(reader, "epub-reader");

        reader.findViewById(R.id.epubNextChapter).performClick();
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(web).getLastLoadDataWithBaseURL();
        // The next chapter's base URL ends with the chapter file name followed by a
        // dontloadthisfile suffix.
        assertTrue(loaded.baseUrl.endsWith("chapter2.xhtml.dontloadthisfile"));
        assertTrue(loaded.data.contains("The bees came back to the old tree."));

        reader.onBackPressed();
        assertTrue(reader.isFinishing());
        shadowOf(viewer).receiveResult(readerIntent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        assertTrue(viewer.isFinishing());
        // The viewer's result intent carries the message "checkIsMyBooksValidAsync", which is then
        // handed to the shelf.
        assertEquals("checkIsMyBooksValidAsync", shadowOf(viewer).getResultIntent().getStringExtra("message"));
        shadowOf(shelf).receiveResult(book, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        assertFalse(shelf.isFinishing());
    }

    @Test
    public void paidBookGoesThroughCartAndCheckoutToAnUnpaidOrder() throws Exception {
        MainTabViewActivity main = login("reader2", "secret2");
        // reader2 starts with an empty shelf.
        MyBookActivity shelf = shelf(main, 0);
        // Book 109 is a paid book priced at 250 baht. The store screenshot is taken on the way to
        // it.
        StoreBookDetailActivity detail = detail(store(main, true), 109);
        assertEquals("250 baht", ((TextView) detail.findViewById(R.id.TextViewPriceBaht)).getText().toString());
        screen(detail, "detail");

        detail.findViewById(R.id.ButtonBuy).performClick();
        // The positive button of the cart dialog leads to MyCartActivity, which next() then
        // checks.
        dialogTitled("Success add book to cart").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MyCartActivity cart = open(MyCartActivity.class, next(detail, MyCartActivity.class));
        screen(cart, "cart");
        cart.findViewById(R.id.button_apply).performClick();
        CheckOutActivity checkOut = open(CheckOutActivity.class, next(cart, CheckOutActivity.class));
        ((RadioButton) checkOut.findViewById(R.id.checkOutCounterServiceRadio)).setChecked(true);
        checkOut.findViewById(R.id.checkOutPayButton).performClick();

        // Paying opens a web view whose paysbuyURL extra contains the order the server just
        // recorded for reader2.
        Intent payment = next(checkOut, WebViewClientActivity.class);
        String order = StubServer.latestOrder("reader2");
        assertTrue(payment.getStringExtra("paysbuyURL").contains(order));
        // The order is unpaid, so the server has not given reader2 the book and the shelf does not
        // show it.
        assertFalse(StubServer.owns("reader2", 109));
        assertFalse(MyBookShelfTest.shown(shelf).contains(109));
    }

    @Test
    public void freeBookFromTheStoreIsOnTheShelfAfterSync() throws Exception {
        MainTabViewActivity main = login("reader2", "secret2");
        shelf(main, 0);
        StoreBookDetailActivity detail = detail(store(main, false), 107);
        // Book 107 is free, so Buy gets it at once. The dialog's positive button starts the main
        // tabs, which must sync to exactly that one book.
        detail.findViewById(R.id.ButtonBuy).performClick();
        dialogTitled("Success get book").getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Go to Shelf
        assertEquals(Arrays.asList(107), MyBookShelfTest.shown(shelf(openTabs(detail), 1)));
    }

    @Test
    public void logoutFromSettingsReturnsToTheLauncher() throws Exception {
        MainTabViewActivity main = login("reader1", "secret1");
        shelf(main, 6);
        main.tabHost.setCurrentTabByTag("setting");
        SettingActivity settings = (SettingActivity) main.getLocalActivityManager().getActivity("setting");
        screen(main, "settings");
        ListView menu = (ListView) settings.findViewById(R.id.menuListView);
        // The Logout entry is found by its menu text, not by a fixed position.
        int logout = Arrays.asList(SettingActivity.getMenuItems(settings)).indexOf("Logout");
        menu.performItemClick(menu.getAdapter().getView(logout, null, menu), logout, logout);

        // Logout starts AskbookandroidActivity. It must show the login form and start nothing else
        // on its own.
        Activity launcher = open(AskbookandroidActivity.class, next(settings, AskbookandroidActivity.class));
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.loginButton).getVisibility());
        assertNull(shadowOf(launcher).peekNextStartedActivityForResult());
        screen(launcher, "launcher");
    }

    @Test
    public void storedSessionOpensTheMainTabsWithoutTheLoginForm() throws Exception {
        // After the sign-in, resetGlobals clears the in-memory state, so the launcher has only
        // what the sign-in stored to go on.
        TestSupport.signIn("reader1", "secret1");
        TestSupport.resetGlobals();
        Activity launcher = launcher();
        // With a stored session the launcher has no login button and goes straight to the main
        // tabs.
        assertNull(launcher.findViewById(R.id.loginButton));
        MainTabViewActivity main = openTabs(launcher);
        // The title combines the user's name with "'s Shelf".
        assertEquals("reader1's Shelf", ((TextView) main.findViewById(R.id.store_title)).getText().toString());
        shelf(main, 6);
    }

    @Test
    public void scanTabFindsABookFromAQrFrame() throws Exception {
        // Camera and autofocus features are declared present on the shadow package manager before
        // the scan tab opens.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        MainTabViewActivity main = login("reader2", "secret2");
        // The store tab activity sits two parents above the list, because the list is inside a
        // nested tab.
        StoreTabViewActivity store = (StoreTabViewActivity) store(main, false).getParent().getParent();
        store.getTabHost().setCurrentTabByTag("scanRoot");
        CameraTestActivity scan = (CameraTestActivity) store.getCurrentActivity();

        Camera camera = CameraTestActivity.getCamera(scan);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(640, 480);
        camera.setParameters(parameters);
        CameraPreview preview = (CameraPreview) ((FrameLayout) scan.findViewById(R.id.sk_preview)).getChildAt(0);
        // The 640x480 preview size is set on the camera and passed to surfaceChanged, so both
        // agree on the frame size.
        preview.surfaceChanged(preview.getHolder(), 0, 640, 480);
        // A 300x300 QR frame built from that text is fed to the preview callback, and it must lead
        // to book 109 in scan.books.
        shadowOf(camera).invokePreviewCallback(CameraTestActivityTest.frame("BOOKPROMO0000109", BarcodeFormat.QR_CODE, 300, 300));
        // The result arrives after the callback returns, so the test polls until a book is listed.
        TestSupport.waitFor(() -> !scan.books.isEmpty(), 10000);
        assertEquals(109, ((BookItem) scan.books.get(0)).bookId);
    }
}
