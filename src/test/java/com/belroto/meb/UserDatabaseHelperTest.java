/*
 * Checks that UserDatabaseHelper.prepareDatabase leaves the database at version 16, whether there
 * is no file yet or there is a file built by hand at an older version. The oldFile helper writes
 * UserDatabaseAndroid.sql with only a few users and mybooks columns. Each upgrade test sets a
 * version on that file, closes it, and lets the helper open and upgrade it. Reads afterwards prove
 * that later columns and tables exist and that earlier rows survive.
 */
package com.belroto.meb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import unnamed.UserDatabaseHelper;

@RunWith(AppTestRunner.class)
public class UserDatabaseHelperTest {

    @Test
    public void firstRunPreparesTheDatabaseTheHelperOpens() {
        UserDatabaseHelper helper = new UserDatabaseHelper(RuntimeEnvironment.getApplication());
        helper.prepareDatabase();
        SQLiteDatabase db = helper.getWritableDatabase();
        // Every test in this file expects version 16 after preparation, whatever it started from.
        assertEquals(16, db.getVersion());
        // the sync INSERT leaves these columns to the defaults
        db.execSQL("INSERT INTO users (user_name) VALUES (?)", new Object[]{"reader1"});
        // The users row must exist for the join below to return a row; every column read
        // afterwards comes from a table default.
        db.execSQL("INSERT INTO mybooks (user_name, book_id, book_name) VALUES (?, ?, ?)", new Object[]{"reader1", 101, "A"});
        Cursor c = db.rawQuery("SELECT * FROM mybooks JOIN users USING (user_name)", null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(c.getColumnIndex("is_active")));
        assertEquals(1, c.getInt(c.getColumnIndex("is_new")));
        assertEquals(0, c.getInt(c.getColumnIndex("has_new_edition")));
        // The default for last_open_date is read as the string "0", and show_as_list defaults to
        // -1, not 0.
        assertEquals("0", c.getString(c.getColumnIndex("last_open_date")));
        assertEquals(-1, c.getInt(c.getColumnIndex("show_as_list")));
        c.close();
        db.close();
        db.close();
    }

    /** A database file of an older version: only the first users and mybooks columns. */
    private static SQLiteDatabase oldFile(Context ctx) {
        // Asking for any name under getDatabasePath gives the databases directory; it must exist
        // before openOrCreateDatabase can create a file in it.
        ctx.getDatabasePath("x").getParentFile().mkdirs();
        // The third test opens this same path directly and expects version 16, so this must be the
        // file the helper upgrades.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("UserDatabaseAndroid.sql"), null);
        old.execSQL("CREATE TABLE users (user_name text PRIMARY KEY, enc_token text)");
        old.execSQL("CREATE TABLE mybooks (user_name text, book_id integer)");
        return old;
    }

    @Test
    public void olderFileIsUpgradedInPlace() {
        Context ctx = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = oldFile(ctx);
        old.execSQL("INSERT INTO users (user_name, enc_token) VALUES (?, ?)", new Object[]{"reader1", "x"});
        // At 15 the file is one version behind, so only the newest step runs; the users row
        // written above must still be there afterwards.
        old.setVersion(15);
        old.close();

        UserDatabaseHelper helper = new UserDatabaseHelper(ctx);
        helper.prepareDatabase();
        SQLiteDatabase db = helper.getReadableDatabase();
        assertEquals(16, db.getVersion());
        // Selecting device_token would throw if the column were missing, so reaching the assertion
        // already proves the upgrade added it.
        Cursor c = db.rawQuery("SELECT user_name, device_token FROM users", null);
        assertTrue(c.moveToFirst());
        assertEquals("reader1", c.getString(0));
        c.close();
        assertTrue(db.rawQuery("SELECT invert_read_direction FROM mybooks", null).getColumnIndex("invert_read_direction") >= 0);
        db.close();
    }

    @Test
    public void versionTwoFileStepsThroughToTheLaterColumnsAndTables() {
        Context ctx = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = oldFile(ctx);
        // Starting at 2 makes the helper run many later steps in turn; the columns and tables
        // queried below are spread across those steps.
        old.setVersion(2);
        old.close();

        new UserDatabaseHelper(ctx).prepareDatabase();
        // Opened read-only by path, outside the helper, so the checks see what the upgrade wrote
        // to disk.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("UserDatabaseAndroid.sql").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(16, db.getVersion());
        assertTrue(db.rawQuery("SELECT collection_id, related_score, subs_id FROM mybooks", null).getColumnIndex("subs_id") >= 0);
        assertTrue(db.rawQuery("SELECT sharp_mode, device_token FROM users", null).getColumnIndex("device_token") >= 0);
        assertTrue(db.rawQuery("SELECT collection_name FROM collections", null).getColumnIndex("collection_name") >= 0);
        assertTrue(db.rawQuery("SELECT book_id FROM wishlist", null).getColumnIndex("book_id") >= 0);
        db.close();
    }
}
