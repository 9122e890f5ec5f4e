/*
 * Robolectric tests of the settings tab inside MainTabViewActivity, each run against a freshly
 * reset stub server. openSettings signs in, builds the tab host, waits for the shelf's opening
 * dialog to close, and then switches to the "setting" tab. It keeps the host and the tab's
 * activity in fields that click and the tests read. click fires a menu row found by its text, and
 * nextStarted pops started intents one at a time, so tests clear the application's start queue
 * right before the step whose start they check. The four tests cover the member menu, Download
 * All, the login-required dialog, and the guest menu with logout.
 */
package com.belroto.meb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import unnamed.BookItem;
import unnamed.StoragePaths;
import unnamed.TitleChromeClient;

/** The setting tab of the main tabs: its menu items and logout. */
@RunWith(AppTestRunner.class)
public class SettingsTest {
    private Application app;
    /**
     * Set by openSettings: the tab host whose LocalActivityManager runs the setting and mybook tab
     * activities.
     */
    private MainTabViewActivity main;
    /**
     * The activity behind the "setting" tab, taken from the host's LocalActivityManager; click
     * reads its menu list.
     */
    private SettingActivity settings;

    @Before
    public void setUp() {
        // Each test starts from a reset stub server, so purchases, downloads or cleared tokens
        // from an earlier test do not carry over.
        TestSupport.startServer();
        stubserver.StubServer.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** Lets this test's server calls finish here, so none answers into the next test. */
    @After
    public void finishBackgroundWork() {
        TestSupport.finishBackgroundWork();
    }

    /**
     * The user must be one the stub server knows, since signIn and the shelf's sync talk to it.
     */
    private void openSettings(String user, String password) throws Exception {
        TestSupport.signIn(user, password);
        // setup() runs create, start and resume, so the host builds its tabs and its first tab's
        // activity starts through the LocalActivityManager.
        main = Robolectric.buildActivity(MainTabViewActivity.class, new Intent(app, MainTabViewActivity.class)).setup().get();
        // the shelf tab syncs first
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), 10000);
        // Switching by tag makes the TabHost start SettingActivity, and getActivity then returns
        // that running instance.
        main.tabHost.setCurrentTabByTag("setting");
        settings = (SettingActivity) main.getLocalActivityManager().getActivity("setting");
        // The host's shared title bar follows the tab, so this confirms the switch took effect.
        assertEquals("Setting", ((TextView) main.findViewById(R.id.store_title)).getText().toString());
    }

    private void click(String item) {
        ListView list = (ListView) settings.findViewById(R.id.menuListView);
        for (int i = 0; i < list.getCount(); i++) {
            // Compares the adapter item itself with item, so the menu items must be plain label
            // strings equal to the text asked for.
            if (item.equals(list.getItemAtPosition(i))) {
                // getView builds a fresh row to pass as the clicked view, and the position doubles
                // as the row id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    private Intent nextStarted() {
        // A one-element array lets the lambda keep the intent it pops, because
        // getNextStartedActivity removes it from the queue; each call consumes one start and waits
        // up to 10 seconds for it.
        final Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);
        return started[0];
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        openSettings("reader1", "secret1");
        assertEquals("Username: reader1", ((TextView) settings.findViewById(R.id.usernameTextView)).getText().toString());
        // Drops the starts made while opening the tabs, so the first nextStarted returns the page
        // that My Subscriptions opens.
        shadowOf(app).clearNextStartedActivities();

        click("My Subscriptions");
        Intent page = nextStarted();
        WebViewClientActivity web = Robolectric.buildActivity(WebViewClientActivity.class, page).setup().get();
        // Reports full progress to the chrome client; the title assertion expects the activity's
        // title to be set by then.
        new TitleChromeClient(web).onProgressChanged(WebViewClientActivity.webView, 100);
        assertEquals("My Subscription", web.getTitle().toString());
        // a failed user-info reply stays on screen until it is dismissed, then the page closes
        web.onApiResult("getUserInfo", "{\"status\":{\"success\":false,\"message\":\"USERGetUserInfoInvalidToken\"}}");
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(failed.isShowing());
        assertFalse(web.isFinishing());
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's button handler reaches the activity through the main looper, so the looper
        // must be idled before the finish shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.isFinishing());

        click("Edit Profile");
        assertEquals(EditProfileActivity.class.getName(), nextStarted().getComponent().getClassName());
        click("Change Password");
        assertEquals(ChangePasswordActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A folder holding one file gives Delete Thumbnails something to remove, and its absence
        // afterwards shows it went with its content.
        File thumbnails = new File(StoragePaths.storeThumbnailsDir);
        thumbnails.mkdirs();
        new File(thumbnails, "1.jpg").createNewFile();
        assertTrue(thumbnails.isDirectory());
        click("Delete Thumbnails");
        assertFalse(thumbnails.exists());

        // My Book starts no activity: it only switches the host to its mybook tab.
        click("My Book");
        assertEquals("mybook", main.tabHost.getCurrentTabTag());
    }

    @Test
    public void downloadAllPutsEveryActiveBookOnDisk() throws Exception {
        openSettings("reader1", "secret1");
        // The shelf tab is already running from openSettings, so getActivity returns it without
        // switching tabs.
        MyBookActivity shelf = (MyBookActivity) main.getLocalActivityManager().getActivity("mybook");
        // books that the shelf's search hides are fetched too
        ((EditText) shelf.findViewById(R.id.search_name)).setText("anna");
        click("Download All");
        // Polls for up to 30 seconds until every active book in bookMap has all its files on disk;
        // inactive books are not checked.
        TestSupport.waitFor(() -> {
            for (BookItem book : GlobalVariables.bookMap.values()) {
                // An mpub book is one file; any other book needs its page count divided by the
                // pack size, rounded up. For example, 25 pages in packs of 10 gives (25 + 10 - 1)
                // / 10 = 3 files.
                int packs = "mpub".equals(book.fileType) ? 1 : (book.pageCount + book.getPackSize() - 1) / book.getPackSize();
                if (book.isActive && MyBookShelfTest.files(book.bookId,
                        f -> f.getName().endsWith(".meb") || f.getName().endsWith(".mpub")) != packs) {
                    return false;
                }
            }
            // Once every file is present, the shelf's current book id must also have become -99
            // before the wait ends.
            return shelf.getCurrentBookId() == -99;
        }, 30000);
    }

    @Test
    public void loginRequiredDialogLogsOutAndBackIn() throws Exception {
        openSettings("mebuser-guest01", "guest01");
        // The store activity is only built, not set up; with main set as its parent,
        // ShadowEmbeddedActivity's getParent() returns the host, as it does for a tab's activity.
        ASKActivity store = Robolectric.buildActivity(ASKActivity.class).get();
        shadowOf(store).setParent(main);
        store.showLoginRequiredDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Cleared only after the click, so the test expects the login screen to be started later,
        // once logout has blanked the token checked below.
        shadowOf(app).clearNextStartedActivities();

        Intent login = nextStarted();
        // fromStore marks a login that was started from the store rather than from launch.
        assertTrue(login.getBooleanExtra("fromStore", false));
        assertEquals("", GlobalVariables.currentUser.encToken);
        Activity launcher = Robolectric.buildActivity(AskbookandroidActivity.class, login).setup().get();
        ((EditText) launcher.findViewById(R.id.usernameEditText)).setText("reader1");
        ((EditText) launcher.findViewById(R.id.passwordEditText)).setText("secret1");
        launcher.findViewById(R.id.loginButton).performClick();
        // The login's server round trip gets up to 10 seconds to finish the launcher.
        TestSupport.waitFor(launcher::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(launcher).getResultCode());

        // receiveResult matches the login intent with the store's startActivityForResult call and
        // delivers RESULT_OK to its onActivityResult, which answers with a dialog naming the new
        // account.
        shadowOf(store).receiveResult(login, Activity.RESULT_OK, null);
        assertEquals("now you're login with account: reader1",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void guestMenuIsShortAndLogoutReturnsToLauncher() throws Exception {
        openSettings("mebuser-guest01", "guest01");
        assertEquals("Unregistered User", ((TextView) settings.findViewById(R.id.usernameTextView)).getText().toString());
        // A guest sees only three rows, fewer than the member menu, which also holds subscription,
        // profile, password, thumbnail and download items.
        assertEquals(3, ((ListView) settings.findViewById(R.id.menuListView)).getCount());
        shadowOf(app).clearNextStartedActivities();

        click("Logout");
        Intent started = nextStarted();
        assertEquals(AskbookandroidActivity.class.getName(), started.getComponent().getClassName());
        Activity launcher = Robolectric.buildActivity(AskbookandroidActivity.class, started).setup().get();
        assertTrue(launcher.findViewById(R.id.loginButton) != null && !launcher.isFinishing());
        // Reads the stored row straight from the app database: logout must blank the guest's
        // enc_token there, not only in memory.
        Cursor c = GlobalVariables.dbHelper.getReadableDatabase()
                .rawQuery("SELECT enc_token FROM users WHERE user_name = 'mebuser-guest01'", null);
        assertTrue(c.moveToFirst());
        assertEquals("", c.getString(0));
        c.close();
    }
}
