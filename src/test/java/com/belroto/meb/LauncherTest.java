/*
 * Exercises the launcher activity end to end against the stub server. It covers login, resuming a
 * stored session, replacing a guest session, creating an account, and GCM registration and push
 * messages. Helpers wait for started activities or result alerts, and read the users table
 * directly, decrypting enc_token with CryptoUtil. Each test starts from a reset server and cleared
 * globals. Several tests call resetGlobals partway through to act like an app restart that has
 * only the database left.
 */
package com.belroto.meb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.belroto.matichon.GCMIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.CryptoUtil;

/** The launcher: login, stored session, registration, and a push message reaching the main tabs. */
@RunWith(AppTestRunner.class)
public class LauncherTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.startServer();
        stubserver.StubServer.reset();
        TestSupport.resetGlobals();
        app = RuntimeEnvironment.getApplication();
    }

    /** Lets this test's server calls finish here, so none answers into the next test. */
    @After
    public void finishBackgroundWork() {
        TestSupport.finishBackgroundWork();
    }

    private static void login(Activity launcher, String user, String password) {
        ((EditText) launcher.findViewById(R.id.usernameEditText)).setText(user);
        ((EditText) launcher.findViewById(R.id.passwordEditText)).setText(password);
        launcher.findViewById(R.id.loginButton).performClick();
    }

    /** Waits until the app starts an activity, and returns its intent. */
    private Intent nextStarted() {
        // A one-element array lets the lambda store the intent. getNextStartedActivity removes the
        // intent it returns, so the one that ends the wait has to be kept rather than fetched
        // again.
        final Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);
        return started[0];
    }

    private static AlertDialog waitForAlert() {
        // ProgressDialog extends AlertDialog, so without this check the progress shown while login
        // runs would end the wait.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String tokenStoredFor(String user) {
        Cursor c = GlobalVariables.dbHelper.getReadableDatabase()
                .rawQuery("SELECT enc_token FROM users WHERE user_name = ?", new String[] { user });
        // Null when the user has no row, which is how a deleted guest session shows up.
        String token = c.moveToFirst() ? CryptoUtil.decrypt(c.getString(0)) : null;
        c.close();
        return token;
    }

    @Test
    public void loginOpensMainTabsWithStoredUser() {
        Activity launcher = Robolectric.buildActivity(AskbookandroidActivity.class, new Intent()).setup().get();
        // The server check has already finished by the time setup returns.
        assertTrue(GlobalVariables.serverValid);
        // Typed with a capital R; the stored and current user names come out lower case.
        login(launcher, "Reader1", "secret1");

        Intent tabs = nextStarted();
        assertEquals(MainTabViewActivity.class.getName(), tabs.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        assertEquals("reader1", GlobalVariables.currentUser.userName);
        assertEquals("1001", GlobalVariables.currentUser.userId);
        assertEquals(GlobalVariables.currentUser.token, tokenStoredFor("reader1"));

        // The tab host is built from the intent the launcher started, as the system would build
        // it.
        MainTabViewActivity main = Robolectric.buildActivity(MainTabViewActivity.class, tabs).setup().get();
        TextView title = (TextView) main.findViewById(R.id.store_title);
        assertEquals("reader1's Shelf", title.getText().toString());
        // Switching tabs rewrites the shared title: reader1's Shelf, then Contact Us, then
        // reader1's Archive.
        main.tabHost.setCurrentTabByTag("contact");
        assertEquals("Contact Us", title.getText().toString());
        assertTrue(main.getLocalActivityManager().getActivity("contact") instanceof WebViewClientActivity);
        main.tabHost.setCurrentTabByTag("archive");
        assertEquals("reader1's Archive", title.getText().toString());
    }

    @Test
    public void wrongPasswordShowsLoginFailed() {
        Activity launcher = Robolectric.buildActivity(AskbookandroidActivity.class, new Intent()).setup().get();
        login(launcher, "reader1", "wrong");
        AlertDialog dialog = waitForAlert();
        assertEquals("Fail to login : incorrect password", shadowOf(dialog).getMessage().toString());
        assertTrue(!launcher.isFinishing() && GlobalVariables.currentUser == null);
    }

    @Test
    public void storedSessionOpensMainTabsAtOnce() throws Exception {
        // Signing in stores the session, and resetGlobals then drops the in-memory user, so the
        // launcher has to find the session in the database alone.
        TestSupport.signIn("reader1", "secret1");
        TestSupport.resetGlobals();
        Activity launcher = Robolectric.buildActivity(AskbookandroidActivity.class, new Intent()).setup().get();
        assertEquals(MainTabViewActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        assertEquals("reader1", GlobalVariables.currentUser.userName);
    }

    @Test
    public void guestsLoginShowsTheFormAndTheNextStartOpensTheNewUser() throws Exception {
        TestSupport.signIn("mebuser-guest01", "guest01");
        // the store's Not Login dialog opens the launcher with no extras
        Activity launcher = Robolectric.buildActivity(AskbookandroidActivity.class, new Intent()).setup().get();
        // With a guest session, the launcher stays open and starts nothing, leaving the login form
        // in use.
        assertTrue(!launcher.isFinishing() && shadowOf(app).getNextStartedActivity() == null);
        login(launcher, "reader1", "secret1");
        assertEquals(MainTabViewActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Logging in as a real user deletes the guest's users row.
        assertNull("the guest's session is gone", tokenStoredFor("mebuser-guest01"));

        // A simulated restart now resumes reader1's session without any login.
        TestSupport.resetGlobals();
        Robolectric.buildActivity(AskbookandroidActivity.class, new Intent()).setup();
        assertEquals(MainTabViewActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("reader1", GlobalVariables.currentUser.userName);
    }

    @Test
    public void createdAccountIsLoggedIn() {
        // The createAccount extra makes the launcher open CreateUserActivity at once.
        Activity launcher = Robolectric.buildActivity(AskbookandroidActivity.class,
                new Intent().putExtra("createAccount", true)).setup().get();
        Intent register = nextStarted();
        CreateUserActivity form = Robolectric.buildActivity(CreateUserActivity.class, register).setup().get();
        ((EditText) form.findViewById(R.id.createUserUsernameEditText)).setText("NewReader");
        ((EditText) form.findViewById(R.id.changePasswordCurrentPwEditText)).setText("pw123");
        ((EditText) form.findViewById(R.id.createUserConfirmPwEditText)).setText("pw124");
        ((EditText) form.findViewById(R.id.createUserEmailEditText)).setText("new@reader.example");
        form.findViewById(R.id.changePasswordSubmitButton).performClick();
        // pw123 against pw124 is rejected on the click itself, since the toast is read without any
        // wait.
        assertEquals("Your confirmed password is not matched.", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.createUserConfirmPwEditText)).setText("pw123");
        form.findViewById(R.id.changePasswordSubmitButton).performClick();
        TestSupport.waitFor(form::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // The form's result is fed back to the launcher by hand; the launcher then logs in the new
        // account and opens the tabs.
        shadowOf(launcher).receiveResult(register, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertEquals(MainTabViewActivity.class.getName(), nextStarted().getComponent().getClassName());
        // NewReader is stored in lower case, like login names.
        assertEquals("newreader", GlobalVariables.currentUser.userName);
        assertEquals("new@reader.example", GlobalVariables.currentUser.email);
    }

    /** GCM's registration broadcast, through the manifest's receiver, handled by the app's service. */
    private void register(String registrationId) {
        // An ordered broadcast lets the manifest receiver run as it would for GCM. Idling the main
        // looper delivers it, and the service it starts is then run synchronously through
        // handleIntent.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .setPackage(app.getPackageName()).putExtra("registration_id", registrationId), null);
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
    }

    private static String deviceTokenOf(String user) {
        Cursor c = GlobalVariables.dbHelper.getReadableDatabase()
                .rawQuery("SELECT device_token FROM users WHERE user_name = ?", new String[] { user });
        // The registration id is stored as plain text, unlike enc_token.
        String token = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return token;
    }

    @Test
    public void registrationIdIsStoredWithTheUserWhoSignsInLaterOrIsSignedIn() {
        Activity launcher = Robolectric.buildActivity(AskbookandroidActivity.class, new Intent()).setup().get();
        // Registered while nobody is signed in; the id must still end up on reader1's row after
        // login.
        register("reg-1");
        login(launcher, "reader1", "secret1");
        nextStarted();
        assertEquals("reg-1", deviceTokenOf("reader1"));

        // A new id arriving while signed in replaces the stored one.
        register("reg-2");
        assertEquals("reg-2", deviceTokenOf("reader1"));
    }

    @Test
    public void pushMessageNotificationOpensTabsShowingIt() throws Exception {
        // GCM's broadcast reaches the manifest's receiver, which starts the app's service.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app.getPackageName()).putExtra("message", "New issue out"), null);
        // Idling delivers the broadcast; the started service intent is then handled synchronously,
        // and it posts exactly one notification.
        shadowOf(Looper.getMainLooper()).idle();
        Intent push = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        // The notification's PendingIntent holds the intent that reopens the launcher.
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(AskbookandroidActivity.class.getName(), open.getComponent().getClassName());

        TestSupport.signIn("reader1", "secret1");
        // Opened after sign-in, so the launcher forwards straight to the tabs, which then show the
        // message.
        Robolectric.buildActivity(AskbookandroidActivity.class, open).setup();
        Intent tabs = nextStarted();
        Robolectric.buildActivity(MainTabViewActivity.class, tabs).setup();
        boolean shown = false;
        // Other dialogs may be shown as well, so every shown dialog is searched; String.valueOf
        // keeps a null message from failing the comparison.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            shown |= d instanceof AlertDialog && "New issue out".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        }
        assertTrue(shown);
    }
}
