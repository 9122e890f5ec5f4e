/*
 * Checks GlobalVariables.initialize against the app's SQLite users table. With no stored session,
 * it builds the cart, database helper and app data but leaves currentUser null. With stored rows,
 * it rebuilds the user from the database. resetGlobals runs before each test and again before the
 * second initialize, so that call has only the database and the stored device id to go on.
 */
package com.belroto.meb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import unnamed.CryptoUtil;

@RunWith(AppTestRunner.class)
public class GlobalVariablesTest {
    private Context ctx;

    @Before
    public void setUp() {
        TestSupport.resetGlobals();
        ctx = RuntimeEnvironment.getApplication();
    }

    @Test
    public void loaderLeavesUserNullWithoutStoredSessionButAlwaysMakesCart() {
        GlobalVariables.initialize(ctx);
        assertNull(GlobalVariables.currentUser);
        assertNotNull(GlobalVariables.cart);
        assertNotNull(GlobalVariables.dbHelper);
        assertNotNull(GlobalVariables.appData);
    }

    @Test
    public void loaderRestoresUserFromRowWithToken() {
        // Read first, so the test can check that the same device id comes back after globals are
        // reset.
        UUID device = GlobalVariables.getDeviceUuid(ctx);
        GlobalVariables.initialize(ctx);
        SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
        // A row with an empty token is inserted before the full row, so the loader has to pass
        // over it to reach the user with a token.
        db.execSQL("INSERT INTO users (user_name, enc_token) VALUES (?, ?)", new Object[]{"old", ""});
        db.execSQL("INSERT INTO users (user_name, enc_user_id, enc_token, firstname, show_as_list, mybooks_version) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{"mebuser-abc", "MTAwMw==\n", CryptoUtil.encrypt("tok-9"), "Guest", 0, 7});
        db.close();

        TestSupport.resetGlobals();
        GlobalVariables.initialize(ctx);
        assertEquals(device, GlobalVariables.deviceId);
        assertEquals("mebuser-abc", GlobalVariables.currentUser.userName);
        assertEquals("tok-9", GlobalVariables.currentUser.token);
        assertEquals("1003", GlobalVariables.currentUser.userId);
        assertEquals("Guest", GlobalVariables.currentUser.firstName);
        // show_as_list 0 loads as false, and mybooks_version 7 as 7.
        assertFalse(GlobalVariables.currentUser.showAsList);
        assertEquals(7, GlobalVariables.currentUser.myBooksVersion);
        assertTrue(GlobalVariables.isGuest);
    }
}
