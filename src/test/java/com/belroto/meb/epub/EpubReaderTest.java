/*
 * Drives the EPUB reader the way the shelf opens book 104. setUp signs in and writes that book's
 * mybooks row and bookMap entry. openReader builds ASKEpubViewerActivity, waits until it starts
 * EpubReaderActivity for a result, then builds the reader from that captured intent. The shadow
 * WebView runs no page script, so pageLaidOut plays the page's part: it fires onPageFinished and
 * reports a scroll width through the HTMLOUT bridge. Tests then check the last HTML loaded, the
 * last javascript: URL, the page label and the saved position.
 */
package com.belroto.meb.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belroto.meb.ASKEpubViewerActivity;
import com.belroto.meb.AppTestRunner;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;
import com.belroto.meb.TestSupport;
import com.twmacinta.util.MD5;

import java.io.File;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import unnamed.BookItem;
import unnamed.StoragePaths;

/** The EPUB reader, opened as the shelf opens book 104 (an .mpub of three chapters). */
@RunWith(AppTestRunner.class)
public class EpubReaderTest {
    /**
     * The book id used in the row, the map, the intent extra, the expected file path and the SQL
     * text below.
     */
    private static final int BOOK = 104;

    /**
     * The launching activity; it receives the reader's result in the back test.
     */
    private ASKEpubViewerActivity viewer;
    /**
     * Captured from the viewer so the reader is built with exactly what the viewer sent.
     */
    private Intent readerIntent;
    private ActivityController<EpubReaderActivity> readerController;
    private EpubReaderActivity reader;
    private EpubReaderWebView webView;

    /** The shelf's row and map entry for the book, as its sync leaves them. */
    @Before
    public void setUp() throws Exception {
        // signIn resets the app-wide state and fills dbHelper and currentUser, which the row
        // insert below needs.
        TestSupport.signIn("reader1", "secret1");
        ContentValues row = new ContentValues();
        row.put("user_name", "reader1");
        row.put("book_id", BOOK);
        row.put("book_name", "Garden Stories");
        row.put("author", "Dara Green");
        row.put("file_type", "mpub");
        row.put("page_count", 3);
        row.put("pack_size", 3);
        SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
        // CONFLICT_REPLACE overwrites any row with the same key instead of failing.
        db.insertWithOnConflict("mybooks", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        // A fresh map holding only book 104, so the viewer finds this book and no other.
        GlobalVariables.bookMap = new HashMap<Integer, BookItem>();
        GlobalVariables.bookMap.put(BOOK, new BookItem(BOOK));
    }

    private void openReader() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ASKEpubViewerActivity.class);
        intent.putExtra("bookId", BOOK);
        viewer = Robolectric.buildActivity(ASKEpubViewerActivity.class, intent).setup().get();
        final ShadowActivity shadowViewer = shadowOf(viewer);
        // The viewer starts the reader only after its background work, which may include
        // downloading the file, so the test waits up to 20 s.
        TestSupport.waitFor(() -> shadowViewer.peekNextStartedActivityForResult() != null, 20000);
        readerIntent = shadowViewer.getNextStartedActivityForResult().intent;
        readerController = Robolectric.buildActivity(EpubReaderActivity.class, readerIntent).setup();
        reader = readerController.get();
        webView = (EpubReaderWebView) reader.findViewById(R.id.epubWebView);
    }

    private ShadowWebView.LoadDataWithBaseURL loaded() {
        return shadowOf(webView).getLastLoadDataWithBaseURL();
    }

    /** The page finishes loading and reports its width twice (after load, after the font size). */
    private void pageLaidOut(String scrollWidth) {
        // The base URL of the last loadDataWithBaseURL is passed back, as a real page finishing
        // that load would do.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, loaded().baseUrl);
        EpubReaderWebView.JavaScriptInterface page =
                (EpubReaderWebView.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("HTMLOUT");
        page.getContentWidth(scrollWidth, "");
        page.getContentWidth(scrollWidth, "");
        // The width is taken through the main looper, as the bridge-thread test shows, so it must
        // be idled before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(float x) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart count as a tap, not a swipe.
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 200, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 200, 0));
    }

    private void tapRightEdge() {
        // x = 300 lands in the zone that turns the page; tap(160) below lands in the centre zone,
        // which shows the controls instead.
        tap(300);
    }

    private String pageLabel() {
        // The total view holds the slash, so "1" and "/ 3" join into "1 / 3".
        return ((TextView) reader.findViewById(R.id.epubCurentPageTextView)).getText() + " "
                + ((TextView) reader.findViewById(R.id.epubTotalPageTextView)).getText();
    }

    @Test
    public void opensBookNotOnDiskAndShowsFirstChapter() throws Exception {
        File book = new File(StoragePaths.appDir + "reader1/104/0000000104.mpub");
        // Deleting the book's folder makes the viewer fetch the file before it opens the reader.
        GlobalVariables.deleteDirectory(book.getParentFile());
        openReader();
        assertTrue(book.exists());
        Cursor c = GlobalVariables.dbHelper.getReadableDatabase()
                .rawQuery("SELECT enc_optkey FROM mybooks WHERE book_id = 104", null);
        c.moveToFirst();
        assertNotNull(c.getString(0));
        c.close();
        MD5 serverKey = new MD5(); // the stub server's opt_key for user 1001, book 104
        serverKey.Update("opt:1001:104", null);
        assertEquals(serverKey.asHex(), readerIntent.getStringExtra("optKey"));
        assertTrue(loaded().baseUrl.endsWith("chapter1.xhtml.dontloadthisfile"));
        assertTrue(loaded().data.contains("The first buds opened in the cold morning."));
        // The chapter HTML sets out text in two columns and carries its own gotoPage script.
        assertTrue(loaded().data.contains("column-count: 2"));
        assertTrue(loaded().data.contains("function gotoPage("));
    }

    @Test
    public void tapOnRightEdgeTurnsPageAndLabelFollows() {
        openReader();
        // A scroll width of 960 gives 3 pages here, and 1920 gives 6 in the font tests, so the
        // count grows with the width.
        pageLaidOut("960");
        assertEquals("1 / 3", pageLabel());
        tapRightEdge();
        // gotoPage takes a zero-based index: index 1 is shown as page "2 / 3".
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:gotoPage(1,"));
        assertEquals("2 / 3", pageLabel());
    }

    @Test
    public void oneSwipeTurnsOnePage() {
        openReader();
        pageLaidOut("960");
        long now = SystemClock.uptimeMillis();
        // The finger moves from x = 250 to 150 over two MOVE events; the test requires only one
        // page turn for the whole gesture.
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 250, 200, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 200, 200, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 150, 200, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 150, 200, 0));
        assertEquals("2 / 3", pageLabel());
    }

    @Test
    public void pageWidthReportedOnTheBridgeThreadIsTakenOnTheMainThread() throws Exception {
        openReader();
        final EpubReaderWebView.JavaScriptInterface page =
                (EpubReaderWebView.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("HTMLOUT");
        Thread bridge = new Thread(() -> page.getContentWidth("960", ""));
        bridge.start();
        bridge.join();
        // A width reported off the main thread changes nothing until the main looper runs the
        // posted work; -1 means not yet measured.
        assertEquals(-1, webView.totalPages);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, webView.totalPages);
    }

    @Test
    public void centerTapShowsControlsAndNextChapterLoadsSecondChapter() {
        openReader();
        pageLaidOut("960");
        tap(160);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.epubButtonGroupContainer).getVisibility());
        reader.findViewById(R.id.epubNextChapter).performClick();
        assertTrue(loaded().data.contains("The bees came back to the old tree."));
    }

    @Test
    public void largerFontKeepsRelativePlace() {
        openReader();
        pageLaidOut("960");
        tapRightEdge();
        // From page 2 of 3 (a third of the way through), the XL size makes the chapter 6 pages
        // wide; 1/3 of 6 is index 2, shown as "3 / 6".
        reader.findViewById(R.id.buttonXL).performClick();
        EpubReaderWebView.JavaScriptInterface page =
                (EpubReaderWebView.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("HTMLOUT");
        page.getContentWidth("1920", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3 / 6", pageLabel());
    }

    @Test
    public void seekBarAndGoToPageJumpToTheChosenPage() {
        openReader();
        pageLaidOut("960");
        SeekBar bar = (SeekBar) reader.findViewById(R.id.epubPageSeekBar);
        bar.setProgress(2);
        // setProgress alone does not call the listener, so the release is sent by hand; progress 2
        // becomes gotoPage(2, and "3 / 3".
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:gotoPage(2,"));
        assertEquals("3 / 3", pageLabel());

        // Tapping the current-page label opens a dialog whose view is the EditText; its entry
        // counts from 1, so "2" becomes gotoPage(1,.
        reader.findViewById(R.id.epubCurentPageTextView).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:gotoPage(1,"));
        assertEquals("2 / 3", pageLabel());
    }

    @Test
    public void nightThemeChecksOnlyItsButtonAndDarkensThePage() {
        openReader();
        reader.findViewById(R.id.buttonNight).performClick();
        // The theme buttons act as a group: checking Night unchecks Normal, and the colours are
        // applied by script on the live page.
        assertTrue(((ToggleButton) reader.findViewById(R.id.buttonNight)).isChecked());
        assertFalse(((ToggleButton) reader.findViewById(R.id.buttonNormal)).isChecked());
        assertEquals("javascript:document.body.style.backgroundColor='#000000';document.body.style.color='#CCCCCC';",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void otherFontFamilyReloadsAtSameRelativePlace() {
        openReader();
        pageLaidOut("960");
        tapRightEdge();
        reader.findViewById(R.id.epubFontButton).performClick();
        // Item 2 in the font dialog reloads the chapter with a sans-serif family; the new 1920
        // width keeps the same third, giving "3 / 6".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(2);
        assertTrue(loaded().data.contains("font-family: sans-serif"));
        pageLaidOut("1920");
        assertEquals("3 / 6", pageLabel());
    }

    @Test
    public void tableOfContentsOpensChosenChapter() {
        openReader();
        reader.findViewById(R.id.epubTocButton).performClick();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // One table-of-contents entry for each of the three chapters; item 2 opens the third.
        assertEquals(3, list.getCount());
        shadowOf(list).performItemClick(2);
        assertTrue(loaded().data.contains("Leaves fell on the quiet path."));
    }

    @Test
    public void footnoteLinkShowsNoteInPopup() {
        openReader();
        reader.findViewById(R.id.epubNextChapter).performClick();
        // The note text is not part of the chapter HTML; it appears only in the popup once a load
        // ends on the #fn2 anchor.
        assertFalse(loaded().data.contains("Honey bees"));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, loaded().baseUrl + "#fn2");
        assertTrue(webView.popupWindow.isShowing());
        TextView note = (TextView) webView.popupWindow.getContentView().findViewById(R.id.text);
        assertEquals("Honey bees live in colonies of many thousands.", note.getText().toString());
    }

    @Test
    public void backReturnsValidationMessageAndSavesPosition() {
        openReader();
        pageLaidOut("960");
        tapRightEdge();
        // Back sets the reader's result, and pause then saves the position; the result is handed
        // to the viewer, which finishes with its own result.
        reader.onBackPressed();
        readerController.pause();
        ShadowActivity shadowReader = shadowOf(reader);
        shadowOf(viewer).receiveResult(readerIntent, shadowReader.getResultCode(), shadowReader.getResultIntent());
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertEquals("checkIsMyBooksValidAsync", shadowOf(viewer).getResultIntent().getStringExtra("message"));
        Cursor c = GlobalVariables.dbHelper.getReadableDatabase()
                .rawQuery("SELECT current_page FROM mybooks WHERE book_id = 104", null);
        c.moveToFirst();
        // 3333 is stored for page 2 of 3 in the first chapter, one third of the way in; the 15000
        // in the next test marks the second chapter halfway.
        assertEquals(3333, c.getInt(0));
        c.close();
    }

    @Test
    public void reopeningResumesAtSavedPlace() {
        GlobalVariables.dbHelper.getWritableDatabase()
                .execSQL("UPDATE mybooks SET current_page = 15000 WHERE book_id = 104"); // chapter 2, half way
        openReader();
        assertTrue(loaded().baseUrl.endsWith("chapter2.xhtml.dontloadthisfile"));
        pageLaidOut("960");
        // Halfway through 3 pages falls on index 1, shown as "2 / 3".
        assertEquals("2 / 3", pageLabel());
    }

    @Test
    public void turningTheScreenKeepsTheChapter() {
        openReader();
        reader.findViewById(R.id.epubNextChapter).performClick();
        // recreate builds a new activity and WebView, so the view is looked up again before
        // loaded() is read.
        reader = readerController.recreate().get();
        webView = (EpubReaderWebView) reader.findViewById(R.id.epubWebView);
        assertTrue(loaded().baseUrl.endsWith("chapter2.xhtml.dontloadthisfile"));
    }

    @Test
    public void longPressOnLinkKeepsFootnotePopupsWorking() {
        openReader();
        reader.findViewById(R.id.epubNextChapter).performClick();
        String link = loaded().baseUrl + "#fn2";
        // A long press on an anchor followed by the link load must not stop the footnote popup
        // from opening afterwards.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.ANCHOR_TYPE, link));
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, link);
        assertTrue(webView.popupWindow.isShowing());
    }

    @Test
    public void expiredTokenReturnsSignOutMessageToTheShelf() {
        // With the token expired, the viewer shows a dialog instead of starting the reader;
        // confirming it finishes the viewer with a sign-out message for the shelf.
        stubserver.StubServer.expireTokens("reader1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ASKEpubViewerActivity.class);
        intent.putExtra("bookId", BOOK);
        viewer = Robolectric.buildActivity(ASKEpubViewerActivity.class, intent).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> viewer.isFinishing(), 5000);
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertEquals("MYBOOKInvalidToken", shadowOf(viewer).getResultIntent().getStringExtra("message"));
    }
}
