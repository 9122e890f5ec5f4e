/*
 * Tests the shelf and archive tabs the way a signed-in reader1 reaches them through
 * MainTabViewActivity. Before each test the stub server is reset, cached covers and book files are
 * wiped, and setup waits until the shelf's sync fills the list with six books. The helpers read
 * what the active list or grid shows, click rows by book id, run edit-mode moves through the move
 * dialog, count mybooks rows and poll for started intents or files on disk. The tests then cover
 * covers, search and sort, archive moves and deletion, long-press actions, downloads with
 * cancellation, and opening readers.
 */
package com.belroto.meb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.BookItem;
import unnamed.MpubFileFilter;
import unnamed.PackFileFilter;
import unnamed.StoragePaths;

/** The shelf and archive tabs (MyBookActivity) as the main tabs open them, for reader1. */
@RunWith(AppTestRunner.class)
public class MyBookShelfTest {
    /**
     * Used to build intents and, through its shadow, to read the activities the shelf starts.
     */
    private Application app;
    /**
     * The tab host; tests switch tabs through its tabHost and enter edit mode with its
     * actionButton.
     */
    private MainTabViewActivity main;
    /**
     * The activity behind the "mybook" tab, taken from the main activity's local activity manager
     * rather than built on its own.
     */
    private MyBookActivity shelf;

    @Before
    public void openShelf() throws Exception {
        // The server is reset before sign-in so that books, keys or transfer records left by an
        // earlier test do not carry over.
        TestSupport.startServer();
        stubserver.StubServer.reset();
        app = RuntimeEnvironment.getApplication();
        TestSupport.signIn("reader1", "secret1");
        // Removing the thumbnails and reader1's folder makes allCovers and files() start from
        // nothing, so every cover and pack a test waits for must be fetched again.
        GlobalVariables.deleteDirectory(new File(StoragePaths.myBookThumbnailsDir));
        GlobalVariables.deleteDirectory(new File(StoragePaths.appDir + "reader1"));
        main = Robolectric.buildActivity(MainTabViewActivity.class, new Intent(app, MainTabViewActivity.class)).setup().get();
        shelf = (MyBookActivity) main.getLocalActivityManager().getActivity("mybook");
        // Waits up to 10 s for the sync to give the adapter six books; every order asserted below
        // starts from these six.
        TestSupport.waitFor(() -> shown(shelf).size() == 6, 10000);
        // Drops activities started during setup, so nextStarted only returns ones a test triggers.
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * The shelf holds both a list and a grid, and only the one for the current view mode has the
     * adapter in use.
     */
    private static AbsListView books(MyBookActivity tab) {
        return MyBookActivity.isListView(tab) ? MyBookActivity.getBookListView(tab) : MyBookActivity.getBookGrid(tab);
    }

    /**
     * Reads the BookItem id at each adapter position, in display order; while the adapter is still
     * null the result is an empty list.
     */
    static List<Integer> shown(MyBookActivity tab) {
        List<Integer> ids = new ArrayList<>();
        AbsListView v = books(tab);
        for (int i = 0; v.getAdapter() != null && i < v.getAdapter().getCount(); i++) {
            ids.add(((BookItem) v.getItemAtPosition(i)).bookId);
        }
        return ids;
    }

    /**
     * Builds a fresh row view for the book's adapter position instead of finding a laid-out child,
     * so it needs no measuring or layout.
     */
    static View row(MyBookActivity tab, int bookId) {
        AbsListView v = books(tab);
        int pos = shown(tab).indexOf(bookId);
        return v.getAdapter().getView(pos, null, v);
    }

    /**
     * Passes a freshly built row, with the position given as both position and id, to the same
     * item-click path a real tap uses.
     */
    static void tap(MyBookActivity tab, int bookId) {
        AbsListView v = books(tab);
        int pos = shown(tab).indexOf(bookId);
        v.performItemClick(v.getAdapter().getView(pos, null, v), pos, pos);
    }

    /**
     * Switching the tab first makes the local activity manager create the archive activity, so
     * getActivity returns it.
     */
    private MyBookActivity archive() {
        main.tabHost.setCurrentTabByTag("archive");
        return (MyBookActivity) main.getLocalActivityManager().getActivity("archive");
    }

    /** Edit mode through the main tab's Edit button (it stays on after a move), the books tapped, then the move dialog's choice. */
    private void moveSelected(MyBookActivity tab, String choice, int... bookIds) {
        // The main action button acts on the tab currently shown, so the tab that owns the given
        // activity is selected first.
        main.tabHost.setCurrentTabByTag(tab.isInArchive() ? "archive" : "mybook");
        // Edit mode stays on after a move, so pressing the button again would turn it off; it is
        // pressed only when editing is off.
        if (!tab.isEditing()) {
            main.actionButton.performClick();
        }
        assertTrue(tab.isEditing());
        for (int id : bookIds) {
            tap(tab, id);
        }
        // The move button opens a dialog whose list items are plain strings, and the item equal to
        // choice is clicked.
        tab.findViewById(R.id.move_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView options = (ListView) dialog.findViewById(R.id.list);
        for (int i = 0; i < options.getCount(); i++) {
            if (choice.equals(options.getItemAtPosition(i))) {
                options.performItemClick(options.getAdapter().getView(i, null, options), i, i);
            }
        }
        // A choice must close the dialog; an unknown choice clicks nothing and fails here.
        assertFalse(dialog.isShowing());
    }

    /**
     * Counts mybooks rows matching a raw WHERE fragment, which is appended to the SQL text as
     * given.
     */
    private int rowCount(String where) {
        Cursor c = GlobalVariables.dbHelper.getReadableDatabase().rawQuery("SELECT * FROM mybooks WHERE " + where, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * getChildAt needs laid-out children, so the view is measured and laid out at 480 by 2000 from
     * the top; this lets the child index match the adapter position for the six books.
     */
    private void longPress(int bookId, String title) {
        AbsListView v = books(shelf);
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 2000);
        v.getChildAt(shown(shelf).indexOf(bookId)).performLongClick();
        // The long press opens an AlertDialog, and its item whose text equals title is clicked; if
        // no item matches, an AssertionError naming the title is thrown.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(items.getItemAtPosition(i)))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so the one-element array keeps that
     * intent for the caller once polling finds it.
     */
    private Intent nextStarted() {
        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);
        return started[0];
    }

    /**
     * Counts files in reader1/<bookId> that pass the filter; listFiles returns null for a missing
     * folder, and that counts as 0.
     */
    static int files(int bookId, java.io.FileFilter filter) {
        File[] f = new File(StoragePaths.appDir + "reader1/" + bookId).listFiles(filter);
        return f == null ? 0 : f.length;
    }

    /**
     * Ids 101 to 106 are the six shelf books, and each needs its own <id>.jpgmeb file in the
     * thumbnails folder.
     */
    private static boolean allCovers() {
        for (int id = 101; id <= 106; id++) {
            if (!new File(StoragePaths.myBookThumbnailsDir + id + ".jpgmeb").exists()) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void shelfListsSyncedBooksWithCoversAndEmptyArchiveSaysSo() {
        // Covers arrive after the list fills, so this waits up to 15 s for all six files.
        TestSupport.waitFor(MyBookShelfTest::allCovers, 15000);
        assertEquals(6, rowCount("is_active = 1"));
        // a book read backwards starts at its last page, on the shelf as in the database
        assertEquals(7, GlobalVariables.bookMap.get(103).currentPage);
        assertEquals(1, rowCount("book_id = 103 AND current_page = 7"));
        // With books listed, the empty-text view is hidden, not gone.
        assertEquals(View.INVISIBLE, shelf.findViewById(R.id.emptyText).getVisibility());
        // Book 106 is the sample book, so its row shows the lock icon over its cover.
        View sample = row(shelf, 106);
        assertEquals(View.VISIBLE, sample.findViewById(R.id.imageLock).getVisibility());
        assertEquals(View.VISIBLE, sample.findViewById(R.id.image).getVisibility());

        // The archive starts with no books, so its empty text is shown with the no_archive_books
        // string.
        MyBookActivity archive = archive();
        assertEquals(0, shown(archive).size());
        TextView empty = (TextView) archive.findViewById(R.id.emptyText);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.no_archive_books), empty.getText().toString());
    }

    @Test
    public void withoutSyncedPathsCoversComeThroughTheThumbnailLink() {
        // Covers from setup must exist first; after their folder is deleted, a second main
        // activity has to fetch all six again before the wait ends.
        TestSupport.waitFor(MyBookShelfTest::allCovers, 15000);
        GlobalVariables.deleteDirectory(new File(StoragePaths.myBookThumbnailsDir));
        main = Robolectric.buildActivity(MainTabViewActivity.class, new Intent(app, MainTabViewActivity.class)).setup().get();
        TestSupport.waitFor(MyBookShelfTest::allCovers, 15000);
    }

    @Test
    public void toggleSearchAndSortChangeWhatIsShown() {
        // view_type switches between list and grid; the view now in use must be visible and still
        // hold all six books.
        boolean wasList = MyBookActivity.isListView(shelf);
        shelf.findViewById(R.id.view_type).performClick();
        assertEquals(!wasList, MyBookActivity.isListView(shelf));
        assertEquals(View.VISIBLE, books(shelf).getVisibility());
        assertEquals(6, shown(shelf).size());

        ((EditText) shelf.findViewById(R.id.search_name)).setText("anna");
        assertEquals(List.of(105, 101), shown(shelf));
        ((EditText) shelf.findViewById(R.id.search_name)).setText("");

        // Selecting a spinner position changes sortMode asynchronously, so each order is read only
        // after sortMode reaches the selected position.
        Spinner sort = (Spinner) shelf.findViewById(R.id.CategorySpinner);
        sort.setSelection(1);
        TestSupport.waitFor(() -> shelf.sortMode == 1, 5000);
        assertEquals(List.of(105, 101, 102, 103, 104, 106), shown(shelf));
        sort.setSelection(3);
        TestSupport.waitFor(() -> shelf.sortMode == 3, 5000);
        assertEquals(List.of(106, 105, 103, 101, 104, 102), shown(shelf));
    }

    @Test
    public void editModeMovesToArchiveAndBackThenDeletesFromAccount() {
        // Moving 105 and 103 leaves four books on the shelf, and both rows stay in mybooks with
        // is_active set to 0.
        moveSelected(shelf, "archive", 105, 103);
        assertEquals(List.of(106, 104, 102, 101), shown(shelf));
        assertEquals(2, rowCount("is_active = 0"));

        MyBookActivity archive = archive();
        assertEquals(List.of(105, 103), shown(archive));
        // Sending 103 back to the shelf leaves only 105 in the archive.
        moveSelected(archive, "shelf", 103);
        assertEquals(List.of(105), shown(archive));

        // "delete" asks for confirmation; after the positive button, the main looper is idled so
        // the deletion posted to it runs and the row is gone.
        moveSelected(archive, "delete", 105);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shown(archive).size());
        assertEquals(0, rowCount("book_id = 105"));
        // 6 books, minus 2 archived, plus 103 returned, minus 105 deleted, leaves 5 on the shelf.
        main.tabHost.setCurrentTabByTag("mybook");
        assertEquals(5, shown(shelf).size());
    }

    @Test
    public void editModeShowsEachRowsSelectButtonAndItSelectsTheBook() {
        // Select buttons are checked on list rows, so grid mode is switched off first.
        if (!MyBookActivity.isListView(shelf)) {
            shelf.findViewById(R.id.view_type).performClick();
        }
        // A row made before edit mode is passed back as convertView to check that a recycled row
        // picks up the select button when editing starts.
        View before = row(shelf, 102);
        main.actionButton.performClick();
        assertTrue(shelf.isEditing());
        AbsListView v = books(shelf);
        View recycled = v.getAdapter().getView(shown(shelf).indexOf(102), before, v);
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.imageButtonSelect).getVisibility());
        // Clicking the row's select button puts that BookItem in the list adapter's selected
        // items.
        recycled.findViewById(R.id.imageButtonSelect).performClick();
        assertTrue(MyBookActivity.getListAdapter(shelf).getSelectedItems().contains(v.getItemAtPosition(shown(shelf).indexOf(102))));
    }

    @Test
    public void longPressMenuBuysSampleRedownloadsDeletesAndMoves() {
        // 106 is a sample, so "Buy this book" opens the store detail screen for its id.
        longPress(106, "Buy this book");
        Intent detail = nextStarted();
        assertEquals(StoreBookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(106, detail.getIntExtra("bookId", -1));

        // Re-downloading 105 ends when two packs are on disk and getCurrentBookId returns -99
        // again.
        longPress(105, "Re-download");
        TestSupport.waitFor(() -> files(105, new PackFileFilter()) == 2 && shelf.getCurrentBookId() == -99, 20000);

        // Deleting from the account needs the confirmation button and a looper idle before the row
        // disappears.
        longPress(104, "Delete this book from account");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rowCount("book_id = 104"));

        // With 104 deleted and 101 archived, the shelf keeps 106, 105, 102 and 103 in that order.
        longPress(101, "Move this book to archive");
        assertEquals(List.of(106, 105, 102, 103), shown(shelf));
        assertEquals(List.of(101), shown(archive()));
    }

    @Test
    public void rowDownloadFetchesPacksAndMpubAndStopCancels() {
        // Book 101 is fetched as three pack files, and once the download ends its row hides the
        // download button.
        row(shelf, 101).findViewById(R.id.btnDownload).performClick();
        TestSupport.waitFor(() -> files(101, new PackFileFilter()) == 3 && shelf.getCurrentBookId() == -99, 20000);
        assertEquals(View.GONE, row(shelf, 101).findViewById(R.id.btnDownload).getVisibility());

        // Book 104 downloads as a single mpub file instead of packs.
        row(shelf, 104).findViewById(R.id.btnDownload).performClick();
        TestSupport.waitFor(() -> files(104, new MpubFileFilter()) == 1 && shelf.getCurrentBookId() == -99, 20000);
        // sync, the book's key and its files all went over https
        assertEquals("", stubserver.StubServer.sentInClear());

        // the tasks run one by one here, so Stop comes while the first pack is on its way
        Deque<Runnable> tasks = new ArrayDeque<>();
        // AsyncTasks are collected in a deque rather than run, so the test runs them one at a time
        // and idles the looper after each until 105 becomes the current download.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        row(shelf, 105).findViewById(R.id.btnDownload).performClick();
        while (shelf.getCurrentBookId() != 105) {
            tasks.poll().run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // While 105 downloads, its button reads "Stop" and its progress bar is visible.
        View downloading = row(shelf, 105);
        assertEquals("Stop", ((Button) downloading.findViewById(R.id.btnDownload)).getText().toString());
        assertEquals(View.VISIBLE, downloading.findViewById(R.id.progressBarDownload).getVisibility());
        // Stop empties the download queue at once; the tasks already queued are then drained, and
        // only the pack that was under way lands, giving one file.
        downloading.findViewById(R.id.btnDownload).performClick();
        assertTrue(shelf.getDownloadQueue().isEmpty());
        while (!tasks.isEmpty()) {
            tasks.poll().run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, files(105, new PackFileFilter()));
        assertEquals(-99, shelf.getCurrentBookId());
    }

    @Test
    public void tapOpensTheReaderAndInvalidTokenResultSignsOut() {
        // The pack book 101 opens in the PDF viewer with its bookId, while 104, the mpub book,
        // opens in the EPUB viewer.
        tap(shelf, 101);
        Intent pdf = nextStarted();
        assertEquals(ASKPdfViewerActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals(101, pdf.getIntExtra("bookId", -1));
        tap(shelf, 104);
        assertEquals(ASKEpubViewerActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A reader result carrying "MYBOOKInvalidToken" signs the user out: the login activity
        // starts, reader1's enc_token is overwritten with an empty string and the shelf finishes.
        shelf.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("message", "MYBOOKInvalidToken"));
        assertEquals(AskbookandroidActivity.class.getName(), nextStarted().getComponent().getClassName());
        Cursor user = GlobalVariables.dbHelper.getReadableDatabase().rawQuery("SELECT enc_token FROM users WHERE user_name = 'reader1'", null);
        assertTrue(user.moveToFirst());
        assertEquals("", user.getString(0));
        user.close();
        assertTrue(shelf.isFinishing());
    }
}
