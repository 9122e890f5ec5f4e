package com.belroto.meb;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import unnamed.BookItem;
import unnamed.BookItem2;
import unnamed.BookSyncManager;
import unnamed.CartItemList;
import unnamed.CryptoUtil;
import unnamed.UserDatabaseHelper;

/**
 * App-wide state shared by every screen: the signed-in user, the user database, the cart, the
 * shelf map and the server and guest flags, plus small screen and file helpers. Everything is
 * static; initialize(Context) restores it after the process was recreated.
 */
public final class GlobalVariables {

    /** The signed-in user (a users row with a non-empty enc_token); null when there is none. */
    public static BookItem2 currentUser;
    public static UserDatabaseHelper dbHelper;
    public static CartItemList cart;
    /** Only null-checked: non-null once initialize has run. */
    public static Object appData;
    public static boolean serverValid;
    /** The user name starts with "mebuser-". */
    public static boolean isGuest;
    /** Stable across runs: the CryptoUtil passphrase; its MD5 is sent as device_id. */
    public static UUID deviceId;
    public static boolean hasCamera;
    public static boolean hasAutoFocus;
    public static boolean hideUserName = false;
    public static HashMap<Integer, BookItem> bookMap;
    public static MainTabViewActivity mainTab;
    public static BookSyncManager bookSyncManager = new BookSyncManager();

    private static int layoutVersion = 0;

    private GlobalVariables() { }

    // Log statements: the callers build their message on the line before and pass nothing.
    public static void logDebug() { }
    public static void logInfo() { }
    public static void logWarning() { }
    public static void logError() { }
    public static void logVerbose() { }
    public static void logTrace() { }

    /**
     * Restores the globals: opens the user database, the device id, the cart, and, when it is
     * missing, the signed-in user from the first users row with a non-empty enc_token (null when
     * there is none).
     */
    public static void initialize(Context ctx) {
        dbHelper = new UserDatabaseHelper(ctx.getApplicationContext());
        dbHelper.prepareDatabase();
        getDeviceUuid(ctx);
        if (cart == null) {
            cart = new CartItemList();
        }
        if (appData == null) {
            appData = new Object();
        }
        if (currentUser == null) {
            currentUser = loadUser();
        }
        isGuest = currentUser != null && currentUser.userName != null && currentUser.userName.startsWith("mebuser-");
    }

    private static BookItem2 loadUser() {
        BookItem2 user = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM users WHERE enc_token != ?", new String[]{""});
        if (c.moveToFirst()) {
            user = new BookItem2();
            user.userName = c.getString(c.getColumnIndex("user_name"));
            user.setEncToken(c.getString(c.getColumnIndex("enc_token")));
            user.token = CryptoUtil.decrypt(user.encToken);
            String encUserId = c.getString(c.getColumnIndex("enc_user_id"));
            if (encUserId != null) {
                user.userId = new String(Base64.decode(encUserId, Base64.DEFAULT));
            }
            user.firstName = c.getString(c.getColumnIndex("firstname"));
            user.lastName = c.getString(c.getColumnIndex("lastname"));
            user.gender = c.getInt(c.getColumnIndex("gender"));
            user.birthday = c.getString(c.getColumnIndex("birthday"));
            user.email = c.getString(c.getColumnIndex("email"));
            user.useRightHand = c.getInt(c.getColumnIndex("useRightHand"));
            if (c.getString(c.getColumnIndex("colorMode")) != null) {
                user.colorMode = c.getString(c.getColumnIndex("colorMode"));
            }
            int showAsList = c.getInt(c.getColumnIndex("show_as_list"));
            if (showAsList >= 0) {
                user.showAsList = showAsList != 0;
            }
            user.orientationMode = c.getInt(c.getColumnIndex("orientation"));
            user.hasRateAppShown = c.getInt(c.getColumnIndex("rate_app_shown"));
            user.myBooksVersion = c.getInt(c.getColumnIndex("mybooks_version"));
            user.bundleType = c.getInt(c.getColumnIndex("bundleType"));
        }
        c.close();
        db.close();
        return user;
    }

    /** StoreTabSectionViewActivity runs this before initialize; initialize sets every default. */
    public static void initDefaults() { }

    /** A random UUID made on the first run and kept in the app's preferences. */
    public static UUID getDeviceUuid(Context ctx) {
        if (deviceId == null) {
            SharedPreferences prefs = ctx.getSharedPreferences("device", Context.MODE_PRIVATE);
            String id = prefs.getString("device_uuid", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("device_uuid", id).commit();
            }
            deviceId = UUID.fromString(id);
        }
        return deviceId;
    }

    /** "Already on my shelf": the shelf map holds the book itself, not only its sample. */
    public static boolean isAlreadyInShelf(int bookId) {
        return bookMap != null && bookMap.containsKey(bookId) && !bookMap.get(bookId).isSample;
    }

    public static int getLayoutVersion() {
        return layoutVersion;
    }

    /** The shelf changed: the shelf screen reloads when it sees a new layout version. */
    public static void markBookMapUpdated() {
        layoutVersion++;
    }

    /** Nothing caches the follow list; the callers reload it right after. */
    public static void invalidateFollowList() { }

    private static int screenSize(Context c) {
        return c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static boolean isTablet(Context c) {
        return screenSize(c) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isXLargeScreen(Context c) {
        return screenSize(c) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static float dpToPx(float dp, Context c) {
        return dp * c.getResources().getDisplayMetrics().density;
    }

    /** Deletes a file, or a folder with everything in it. */
    public static void deleteDirectory(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        f.delete();
    }

    public static void writeToFile(StringBuilder text, String path) {
        new File(path).getAbsoluteFile().getParentFile().mkdirs();
        try {
            FileWriter w = new FileWriter(path);
            try {
                w.write(text.toString());
            } finally {
                w.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
