/*
 * Robolectric tests for the account screens: password change, profile edit, student card upload
 * and wish list removal. Each runs against the stub server with reader1 signed in. Each screen is
 * built from a plain intent and driven through its views. Outcomes are checked through toasts,
 * dialogs, the in-memory user and the local database.
 */
package com.belroto.meb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The account screens, each opened as its caller opens it, for a signed-in reader1. */
@RunWith(AppTestRunner.class)
public class AccountScreensTest {

    /**
     * Order matters here. The server must be running before it is reset, and the sign-in then runs
     * against the reset state.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        stubserver.StubServer.reset();
        TestSupport.signIn("reader1", "secret1");
    }

    /**
     * setup() takes the activity through create, start and resume, using an explicit intent with
     * no extras.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /**
     * Sets the text of the EditText with that id. The cast throws if the view is of another type.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void changedPasswordLogsIn() throws Exception {
        ChangePasswordActivity screen = open(ChangePasswordActivity.class);
        type(screen, R.id.changePasswordCurrentPwEditText, "secret1");
        type(screen, R.id.changePasswordNewPwEditText, "newsecret");
        type(screen, R.id.changePasswordConfirmPwEditText, "newsecret");
        screen.findViewById(R.id.changePasswordSubmitButton).performClick();
        // The change completes asynchronously, so the test polls for up to 10 seconds until the
        // screen finishes.
        TestSupport.waitFor(screen::isFinishing, 10000);
        assertEquals("Changing Password is successful!", ShadowToast.getTextOfLatestToast());
        // Signing in again with the new password shows that the server accepted the change.
        assertEquals("reader1", TestSupport.signIn("reader1", "newsecret").userName);
    }

    @Test
    public void wrongCurrentPasswordIsReportedAsAPasswordFailure() {
        ChangePasswordActivity screen = open(ChangePasswordActivity.class);
        type(screen, R.id.changePasswordCurrentPwEditText, "not-mine");
        type(screen, R.id.changePasswordNewPwEditText, "newsecret");
        type(screen, R.id.changePasswordConfirmPwEditText, "newsecret");
        screen.findViewById(R.id.changePasswordSubmitButton).performClick();
        // Only the fixed prefix of the failure toast is checked, not what follows it.
        TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Changing Password failed! : "), 10000);
        // A failed change must leave the screen open.
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void editedProfileIsKeptInUserAndRow() {
        EditProfileActivity screen = open(EditProfileActivity.class);
        EditText email = (EditText) screen.findViewById(R.id.emailEditText);
        // The form is pre-filled from the signed-in user before any edit.
        assertEquals(GlobalVariables.currentUser.email, email.getText().toString());
        type(screen, R.id.firstnameEditText, "Ann");
        screen.findViewById(R.id.femaleRadioButton).performClick();
        screen.findViewById(R.id.submitButton).performClick();
        TestSupport.waitFor(screen::isFinishing, 10000);
        assertEquals("Profile updated.", ShadowToast.getTextOfLatestToast());
        assertEquals("Ann", GlobalVariables.currentUser.firstName);
        Cursor c = GlobalVariables.dbHelper.getReadableDatabase()
                .rawQuery("SELECT firstname, gender FROM users WHERE user_name = 'reader1'", null);
        assertTrue(c.moveToFirst());
        assertEquals("Ann", c.getString(0));
        // Choosing the female radio button is stored as gender 2 in the users row.
        assertEquals(2, c.getInt(1));
        c.close();
    }

    @Test
    public void studentCardIsUploaded() {
        StudentVerificationActivity screen = open(StudentVerificationActivity.class);
        screen.findViewById(R.id.cameraButton).performClick();
        // The camera button must start an image capture intent. Its result is then delivered by
        // hand, with a 40x25 bitmap under the "data" extra.
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(40, 25, Bitmap.Config.ARGB_8888);
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        screen.findViewById(R.id.submitButton).performClick();
        // A ProgressDialog is shown while uploading, so the wait skips it and stops at the first
        // other alert dialog.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Success", shadowOf(result).getTitle().toString());
        // Only the leading characters of the success message are compared.
        assertTrue(shadowOf(result).getMessage().toString().startsWith("\u0e2a\u0e48\u0e07\u0e23\u0e39\u0e1b"));
    }

    @Test
    public void studentCardUploadThatFailsShowsTheFailMessage() {
        StudentVerificationActivity screen = open(StudentVerificationActivity.class);
        screen.findViewById(R.id.cameraButton).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 25, Bitmap.Config.ARGB_8888)));
        // signed out meanwhile: the upload has no user id and fails before any reply
        GlobalVariables.currentUser = null;
        screen.findViewById(R.id.submitButton).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);
        // Only the title is checked: Fail rather than Success.
        assertEquals("Fail", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void wishListRemoveDeletesTheRow() {
        SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
        // Two rows for reader1 are inserted directly, and the database is closed before the screen
        // reads it.
        db.execSQL("INSERT INTO wishlist (user_name, book_id, book_name, author, add_date) VALUES ('reader1', 109, 'History of Print', 'Frank Press', '2024-01-02')");
        db.execSQL("INSERT INTO wishlist (user_name, book_id, book_name, author, add_date) VALUES ('reader1', 110, 'Travel Notes', 'Anna Writer', '2024-01-01')");
        db.close();
        WishListActivity screen = open(WishListActivity.class);
        GridView grid = (GridView) screen.findViewById(R.id.wishlistGridView);
        ListAdapter adapter = grid.getAdapter();
        assertEquals(2, adapter.getCount());
        // Building the first cell by hand gives a view whose remove button acts on position 0.
        View first = adapter.getView(0, null, grid);
        first.findViewById(R.id.removeButton).performClick();
        // The adapter count drops at once, without waiting.
        assertEquals(1, adapter.getCount());
        Cursor c = GlobalVariables.dbHelper.getReadableDatabase().rawQuery("SELECT book_id FROM wishlist", null);
        assertTrue(c.moveToFirst());
        // Book 110 is the row that remains, so the removed first cell was book 109.
        assertEquals(110, c.getInt(0));
        c.close();
    }
}
