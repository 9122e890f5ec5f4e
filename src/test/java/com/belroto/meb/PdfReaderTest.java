/*
 * Tests the pack-book reader by opening it the same way the shelf does. Each test inserts mybooks
 * rows like those the shelf's sync writes, starts ASKPdfViewerActivity with a bookId, takes the
 * intent it starts for result, pauses it and builds ASKMuPDFActivity from that intent, then waits
 * until every pack file exists and the loading layout is hidden. The tests then check page
 * rendering and keys, paging and seeking, late packs, right-to-left books, settings dialogs, the
 * thumbnail grid, search, media pages, the rate prompt and the result returned to the viewer.
 * Static state read across tests, such as SearchResult.lastResult and bookMap, is reset before
 * each test.
 */
package com.belroto.meb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.artifex.mupdf.ASKMuPDFActivity;
import com.artifex.mupdf.PageGridActivity;
import com.artifex.mupdf.PageView;
import com.artifex.mupdf.ReaderView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import unnamed.BookItem;
import unnamed.SearchResult;
import unnamed.StoragePaths;

/** The pack reader, opened as the shelf opens it, against the stub server's reader1 books. */
@RunWith(AppTestRunner.class)
public class PdfReaderTest {
    /**
     * Kept so that a test can resume the viewer and hand it the reader's result.
     */
    private ActivityController<ASKPdfViewerActivity> viewer;
    /**
     * The intent the viewer used to start the reader; it carries bookFileNamePattern and optKey
     * and is reused to build further readers.
     */
    private Intent readerIntent;

    @Before
    public void signIn() throws Exception {
        TestSupport.signIn("reader1", "secret1");
        GlobalVariables.deleteDirectory(new File(StoragePaths.appDir + "reader1"));
        // lastResult is static and the search test waits on it, so a value left by an earlier test
        // must not remain.
        SearchResult.lastResult = null;
        GlobalVariables.bookMap = new HashMap<Integer, BookItem>(); // the shelf loads it before it opens a book
    }

    /** The mybooks row the shelf's sync writes for a book of the stub server. */
    private static void addBook(int bookId, int pageCount, int packSize, int invert, int hasStruct, int isSample) {
        // current_page starts at the last page for a right-to-left book and at 0 otherwise; 8
        // pages with invert 1 give 7.
        ContentValues row = new ContentValues();
        row.put("user_name", "reader1");
        row.put("book_id", bookId);
        row.put("book_name", "Book " + bookId);
        row.put("page_count", pageCount);
        row.put("pack_size", packSize);
        row.put("invert_read_direction", invert);
        row.put("current_page", invert == 1 ? pageCount - 1 : 0);
        row.put("has_struct", hasStruct);
        row.put("is_sample", isSample);
        row.put("file_type", "meb");
        SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
        db.insert("mybooks", null, row);
        db.close();
    }

    /**
     * Returns the first column of the first row as a string, or null when nothing matches, binding
     * args to the ? placeholders.
     */
    private static String query(String sql, String... args) {
        SQLiteDatabase db = GlobalVariables.dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        db.close();
        return value;
    }

    private static File bookFolder(int bookId) {
        return new File(StoragePaths.appDir + "reader1" + File.separator + bookId);
    }

    /** Opens the book as MyBookActivity does, and the reader the loading screen starts, once every pack is in. */
    private ASKMuPDFActivity open(int bookId, boolean hasStruct, int packs) {
        return open(new Intent(RuntimeEnvironment.getApplication(), ASKPdfViewerActivity.class).putExtra("bookId", bookId)
                .putExtra("hasStruct", hasStruct), bookId, packs);
    }

    /**
     * The viewer is given up to 20 s to start the reader for result, then is paused as it would be
     * behind the reader.
     */
    private ASKMuPDFActivity open(Intent intent, int bookId, int packs) {
        viewer = Robolectric.buildActivity(ASKPdfViewerActivity.class, intent).setup();
        ShadowActivity shadow = shadowOf(viewer.get());
        TestSupport.waitFor(() -> shadow.peekNextStartedActivityForResult() != null, 20000);
        readerIntent = shadow.getNextStartedActivityForResult().intent;
        viewer.pause();
        ASKMuPDFActivity reader = Robolectric.buildActivity(ASKMuPDFActivity.class, readerIntent).setup().get();
        // Pack files are named prefix + index + ".meb" in the book folder, so 3 packs mean indexes
        // 0, 1 and 2.
        String prefix = readerIntent.getStringExtra("bookFileNamePattern");
        TestSupport.waitFor(() -> {
            for (int k = 0; k < packs; k++) {
                if (!new File(bookFolder(bookId), prefix + k + ".meb").exists()) return false;
            }
            return reader.findViewById(R.id.loading_layout).getVisibility() == View.GONE;
        }, 30000);
        return reader;
    }

    /**
     * The tests take child 0 of the ReaderView to be the page on screen.
     */
    private static PageView shownPage(ASKMuPDFActivity reader) {
        return (PageView) ASKMuPDFActivity.getReaderView(reader).getChildAt(0);
    }

    private static String label(ASKMuPDFActivity reader) {
        return ((TextView) reader.findViewById(R.id.pageNumber)).getText().toString();
    }

    /**
     * A down and an up at the same point 50 ms apart, with no movement, count as a tap at x and
     * height 100.
     */
    private static void tap(ReaderView view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 100, 0));
    }

    @Test
    public void opensPackBookFetchingKeyAndPacks() {
        // 12 pages in packs of 5 give three packs of 5, 5 and 2 pages.
        addBook(101, 12, 5, 0, 0, 0);
        ASKMuPDFActivity reader = open(101, false, 3);

        // Opening stores the encrypted key in the book's row and hands the reader a non-empty
        // optKey.
        assertNotNull(query("SELECT enc_optkey FROM mybooks WHERE book_id = 101"));
        assertTrue(readerIntent.getStringExtra("optKey").length() > 0);
        assertEquals("1/12", label(reader));
        Bitmap page = shownPage(reader).getPicture();
        assertNotNull(page);
        // Every second pixel in each direction is tested; a low byte below 128, which is the blue
        // channel of an ARGB int, counts as dark ink.
        boolean ink = false;
        for (int y = 0; y < page.getHeight() && !ink; y += 2) {
            for (int x = 0; x < page.getWidth() && !ink; x += 2) {
                ink = (page.getPixel(x, y) & 0xFF) < 128;
            }
        }
        assertTrue("the first page shows the PDF's text", ink);

        // A reader built with a different key cannot open the packs, so it creates no ReaderView.
        ASKMuPDFActivity wrongKey = Robolectric.buildActivity(ASKMuPDFActivity.class,
                new Intent(readerIntent).putExtra("optKey", "0123456789abcdef0123456789abcdef")).setup().get();
        assertNull("a wrong key opens no pack", ASKMuPDFActivity.getReaderView(wrongKey));
    }

    @Test
    public void turnsPagesAndSeeks() {
        addBook(101, 12, 5, 0, 0, 0);
        ASKMuPDFActivity reader = open(101, false, 3);
        ReaderView pages = ASKMuPDFActivity.getReaderView(reader);

        // A tap near the right edge moves forward one page, and the label shows the 1-based page
        // over the page count.
        tap(pages, pages.getWidth() * 0.95f);
        assertEquals(1, pages.getDisplayedViewIndex());
        assertEquals("2/12", label(reader));

        SeekBar seekBar = reader.findViewById(R.id.pageSeekBar);
        // Progress 4 is shown as page 5; the next tap to 6/12 moves from pack 0 (pages 1 to 5)
        // into pack 1.
        seekBar.setProgress(4);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals("5/12", label(reader));
        tap(pages, pages.getWidth() * 0.95f);
        assertEquals("the first page of the second pack", "6/12", label(reader));
        // Progress 7 becomes view index 7, labelled 8/12, and the 0-based index 7 is written to
        // current_page.
        seekBar.setProgress(7);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(7, pages.getDisplayedViewIndex());
        assertEquals("8/12", label(reader));
        assertNotNull(shownPage(reader).getPicture());
        assertEquals("7", query("SELECT current_page FROM mybooks WHERE book_id = 101"));
    }

    @Test
    public void pageShowsWhenItsPackArrives() {
        addBook(101, 12, 5, 0, 0, 0);
        ASKMuPDFActivity reader = open(101, false, 3);
        // Index 11 lies in pack 2 (indexes 10 and 11 with packs of 5), so deleting that pack
        // leaves the page with no picture.
        File lastPack = new File(bookFolder(101), readerIntent.getStringExtra("bookFileNamePattern") + "2.meb");
        assertTrue(lastPack.delete());
        ASKMuPDFActivity.getReaderView(reader).setDisplayedViewIndex(11);
        assertNull(shownPage(reader).getPicture());

        // Fetching pack 2 again shows the loading layout until it arrives, and the page then has a
        // picture.
        reader.startPackDownload(2, 0);
        TestSupport.waitFor(() -> reader.findViewById(R.id.loading_layout).getVisibility() == View.GONE, 30000);
        assertNotNull(shownPage(reader).getPicture());
    }

    @Test
    public void rightToLeftBookOpensAtItsEndCountingDown() {
        // 8 pages in packs of 4 give two packs; the book is read backwards, so it opens at index
        // 7, labelled 1/8, with a toast.
        addBook(103, 8, 4, 1, 0, 0);
        ASKMuPDFActivity reader = open(103, false, 2);
        ReaderView pages = ASKMuPDFActivity.getReaderView(reader);

        assertEquals(7, pages.getDisplayedViewIndex());
        assertEquals("1/8", label(reader));
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // In this book a right-edge tap lowers the index to 6 while the label counts up to 2/8.
        tap(pages, pages.getWidth() * 0.95f);
        assertEquals(6, pages.getDisplayedViewIndex());
        assertEquals("2/8", label(reader));
    }

    @Test
    public void orientationAndColourModeDialogs() {
        addBook(105, 4, 2, 0, 0, 0);
        ASKMuPDFActivity reader = open(105, false, 2);

        // Row 2 of the orientation dialog requests sensor landscape and stores 2 in the user's
        // orientation column.
        reader.findViewById(R.id.orientationButton).performClick();
        clickRow(ShadowDialog.getLatestDialog(), 2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, reader.getRequestedOrientation());
        assertEquals("2", query("SELECT orientation FROM users WHERE user_name = 'reader1'"));

        // Row 2 of the colour dialog picks night mode, closes the dialog and updates both the
        // current user and the users row.
        reader.findViewById(R.id.colormodeButton).performClick();
        Dialog colours = ShadowDialog.getLatestDialog();
        clickRow(colours, 2);
        assertFalse(colours.isShowing());
        assertEquals("night", GlobalVariables.currentUser.colorMode);
        assertEquals("night", query("SELECT colorMode FROM users WHERE user_name = 'reader1'"));
    }

    /**
     * Clicks through the first ListView found in the dialog's decor view, which avoids needing the
     * list's id.
     */
    private static void clickRow(Dialog dialog, int position) {
        shadowOf(find(dialog.getWindow().getDecorView(), ListView.class)).performItemClick(position);
    }

    /**
     * Depth-first: the view itself when it has the type, otherwise the first match among its
     * children in order, or null when none has it.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void handModeSwapsTheTurningEdge() {
        addBook(105, 4, 2, 0, 0, 0);
        ASKMuPDFActivity reader = open(105, false, 2);
        ReaderView pages = ASKMuPDFActivity.getReaderView(reader);

        // The hand button stores useRightHand as 0, after which a tap near the left edge moves
        // forward to index 1.
        reader.findViewById(R.id.handButton).performClick();
        assertEquals("0", query("SELECT useRightHand FROM users WHERE user_name = 'reader1'"));
        tap(pages, pages.getWidth() * 0.05f);
        assertEquals(1, pages.getDisplayedViewIndex());
    }

    @Test
    public void thumbnailGridReturnsTheChosenPage() {
        addBook(101, 12, 5, 0, 0, 0);
        ASKMuPDFActivity reader = open(101, false, 3);

        // The bottom button starts PageGridActivity for result, and the grid is built from that
        // same intent.
        reader.findViewById(R.id.bottomButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(PageGridActivity.class.getName(), request.intent.getComponent().getClassName());
        PageGridActivity grid = Robolectric.buildActivity(PageGridActivity.class, request.intent).setup().get();
        GridView gridView = find(grid.getWindow().getDecorView(), GridView.class);
        shadowOf(gridView).performItemClick(9);
        assertTrue(grid.isFinishing());
        // No result data is passed, so the chosen page travels in the grid's result code; picking
        // item 9 moves the reader to index 9, labelled 10/12.
        shadowOf(reader).receiveResult(request.intent, shadowOf(grid).getResultCode(), null);
        assertEquals(9, ASKMuPDFActivity.getReaderView(reader).getDisplayedViewIndex());
        assertEquals("10/12", label(reader));

        // A grid closed with Back returns a code that leaves the reader on page index 9.
        PageGridActivity leftWithBack = Robolectric.buildActivity(PageGridActivity.class, request.intent).setup().get();
        leftWithBack.onBackPressed();
        shadowOf(reader).receiveResult(request.intent, shadowOf(leftWithBack).getResultCode(), null);
        assertEquals("no choice keeps the page", 9, ASKMuPDFActivity.getReaderView(reader).getDisplayedViewIndex());
    }

    @Test
    public void searchFindsAWordOnALaterPage() {
        addBook(101, 12, 5, 0, 0, 0);
        ASKMuPDFActivity reader = open(101, false, 3);

        ((TextView) reader.findViewById(R.id.searchText)).setText("searchword8");
        reader.findViewById(R.id.search_forward_button).performClick();
        TestSupport.waitFor(() -> ASKMuPDFActivity.getReaderView(reader).getDisplayedViewIndex() == 7, 20000);
        assertEquals(7, SearchResult.lastResult.page);
        assertNotNull("the hit is marked on the page", shownPage(reader).getHits());

        ((TextView) reader.findViewById(R.id.searchText)).setText("page");
        // The history-forward button first reports the hit for "page" on the shown page 7, and a
        // second press moves on to index 8.
        reader.findViewById(R.id.history_forward_button).performClick();
        TestSupport.waitFor(() -> SearchResult.lastResult != null, 20000);
        assertEquals("the word on the shown page", 7, SearchResult.lastResult.page);
        reader.findViewById(R.id.history_forward_button).performClick();
        TestSupport.waitFor(() -> SearchResult.lastResult.page != 7, 20000);
        assertEquals("the next hit", 8, ASKMuPDFActivity.getReaderView(reader).getDisplayedViewIndex());
    }

    @Test
    public void mediaBookDownloadsItsMediaAndShowsThemOnTheirPage() {
        List<MediaPlayer> players = new ArrayList<>();
        // Every media source reports a 1000 ms length, and each MediaPlayer created is recorded so
        // the test can reach the song.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainTabViewActivity main = Robolectric.buildActivity(MainTabViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainTabViewActivity.class)).setup().get();
        MyBookActivity shelf = (MyBookActivity) main.getLocalActivityManager().getActivity("mybook");
        // The book is opened from the shelf so that the shelf writes the structmeb media list
        // before the reader starts; 102 has 6 pages in packs of 3, so two packs.
        TestSupport.waitFor(() -> MyBookShelfTest.shown(shelf).size() == 6, 10000);
        MyBookShelfTest.tap(shelf, 102);
        assertTrue("the shelf saves the media list", new File(bookFolder(102), "structmeb.structmeb").length() > 0);
        ASKMuPDFActivity reader = open(shadowOf(shelf).getNextStartedActivityForResult().intent, 102, 2);

        // Media views are added to the page after its picture: an ImageView at child 1 and a
        // button reading "Pause" at child 2.
        TestSupport.waitFor(() -> shownPage(reader).getChildCount() > 2, 20000);
        assertTrue(shownPage(reader).getChildAt(1) instanceof ImageView);
        assertEquals("Pause", ((Button) shownPage(reader).getChildAt(2)).getText().toString());
        MediaPlayer song = players.get(players.size() - 1);
        assertTrue("the autoplay song plays, looping", song.isPlaying() && song.isLooping());

        // Leaving the song's page stops it; the next page holds a gallery, found as its first
        // ImageView after the picture.
        ASKMuPDFActivity.getReaderView(reader).setDisplayedViewIndex(1);
        assertFalse("the song stops with its page", song.isPlaying());
        TestSupport.waitFor(() -> gallery(shownPage(reader)) != null, 20000);
        int first = colour(gallery(shownPage(reader)));
        // After 5 s the centre colour changes, and after another 5 s it matches the first, so the
        // gallery alternates between two pictures.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        int second = colour(gallery(shownPage(reader)));
        assertNotEquals("the gallery shows its second picture", first, second);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("and goes on stepping", first, colour(gallery(shownPage(reader))));
    }

    /**
     * Starts at child 1 because child 0 is the page picture.
     */
    private static ImageView gallery(PageView page) {
        for (int i = 1; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof ImageView) return (ImageView) page.getChildAt(i);
        }
        return null;
    }

    /**
     * Compares pictures by the colour of the centre pixel of the drawable's bitmap.
     */
    private static int colour(ImageView image) {
        Bitmap picture = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    @Test
    public void backSavesThePageAndAnswersTheShelf() {
        addBook(101, 12, 5, 0, 0, 0);
        ASKMuPDFActivity reader = open(101, false, 3);
        // Page index 3 is shown before Back so that the saved page can be checked.
        ASKMuPDFActivity.getReaderView(reader).setDisplayedViewIndex(3);

        reader.onBackPressed();
        assertTrue(reader.isFinishing());
        ShadowActivity shadow = shadowOf(reader);
        // The reader finishes with RESULT_CANCELED; the resumed viewer is given that result,
        // stores page 3 and finishes with the message checkIsMyBooksValidAsync for the shelf.
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        viewer.resume();
        shadowOf(viewer.get()).receiveResult(readerIntent, shadow.getResultCode(), shadow.getResultIntent());
        assertEquals("3", query("SELECT current_page FROM mybooks WHERE book_id = 101"));
        assertTrue(viewer.get().isFinishing());
        assertEquals("checkIsMyBooksValidAsync", shadowOf(viewer.get()).getResultIntent().getStringExtra("message"));
    }

    @Test
    public void rateAppPromptShowsOnce() {
        // Four books are on the shelf for this test, and leaving book 105 with Back shows the rate
        // prompt and sets rate_app_shown to 1.
        addBook(101, 12, 5, 0, 0, 0);
        addBook(103, 8, 4, 1, 0, 0);
        addBook(105, 4, 2, 0, 0, 0);
        addBook(102, 6, 3, 0, 1, 0);
        ASKMuPDFActivity reader = open(105, false, 2);

        reader.onBackPressed();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertEquals("1", query("SELECT rate_app_shown FROM users WHERE user_name = 'reader1'"));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(reader::isFinishing, 5000);

        // reset clears the latest dialog, so a null latest dialog proves the second reader
        // finished without prompting again.
        ShadowAlertDialog.reset();
        ASKMuPDFActivity again = Robolectric.buildActivity(ASKMuPDFActivity.class, readerIntent).setup().get();
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void commentButtonOpensTheReviewScreen() {
        addBook(105, 4, 2, 0, 0, 0);
        ASKMuPDFActivity reader = open(105, false, 2);

        // The comment button opens the review screen for the open book's id.
        reader.findViewById(R.id.commentButton).performClick();
        Intent comment = shadowOf(reader).getNextStartedActivity();
        assertEquals(StoreAddCommentActivity.class.getName(), comment.getComponent().getClassName());
        assertEquals(105, comment.getIntExtra("bookId", 0));
    }
}
