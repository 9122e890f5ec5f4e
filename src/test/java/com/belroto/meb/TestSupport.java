package com.belroto.meb;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.Base64;

import com.twmacinta.util.MD5;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import unnamed.BookItem2;
import unnamed.CryptoUtil;
import unnamed.SessionHelper;

/** Shared test steps: the stub server, a signed-in user as the launcher leaves it, and waiting. */
public final class TestSupport {
    public static final String API_URL = "https://www.ebook-market.example/private/store/api/released/index.php";

    private TestSupport() { }

    public static void startServer() {
        stubserver.StubServer.ensureStarted();
    }

    /** Forgets the app-wide state, as a new process would (statics outlive one test). */
    public static void resetGlobals() {
        GlobalVariables.currentUser = null;
        GlobalVariables.dbHelper = null;
        GlobalVariables.cart = null;
        GlobalVariables.appData = null;
        GlobalVariables.deviceId = null;
        GlobalVariables.bookMap = null;
        GlobalVariables.mainTab = null;
        GlobalVariables.serverValid = false;
        GlobalVariables.isGuest = false;
    }

    /**
     * Signs the user in as the launcher does: userLoginStart and getUserInfo through the app's
     * ASKActivity.postForm, the users row with the encrypted token, the session flag, then the
     * app's own loader. Returns GlobalVariables.currentUser.
     */
    public static BookItem2 signIn(String userName, String password) throws Exception {
        startServer();
        resetGlobals();
        Context ctx = RuntimeEnvironment.getApplication();
        GlobalVariables.initialize(ctx);
        ASKActivity api = new ASKActivity();
        GlobalVariables.serverValid = true;

        MD5 md5 = new MD5();
        md5.Update(GlobalVariables.deviceId.toString(), null);
        JSONObject login = new JSONObject();
        login.put("device_id", md5.asHex());
        login.put("device_name", android.os.Build.MODEL);
        login.put("username", userName);
        login.put("password", password);
        login.put("app_id", "YOUR_APP_ID");
        login.put("app_ver", "1");
        login.put("app_platform", "AND");
        JSONObject reply = new JSONObject(api.postForm(API_URL, "Users", "userLoginStart", login, 6000));
        if (!reply.getJSONObject("status").getBoolean("success")) {
            fail("login failed: " + reply);
        }
        String token = reply.getJSONObject("data").getString("token");

        JSONObject tokenData = new JSONObject();
        tokenData.put("token", token);
        JSONObject info = new JSONObject(api.postForm(API_URL, "Users", "getUserInfo", tokenData, 6000))
                .getJSONObject("data");

        ContentValues row = new ContentValues();
        row.put("user_name", userName.toLowerCase());
        row.put("enc_token", CryptoUtil.encrypt(token));
        row.put("enc_user_id", Base64.encodeToString(info.getString("user_id").getBytes(), Base64.DEFAULT));
        row.put("firstname", info.optString("user_firstname"));
        row.put("lastname", info.optString("user_lastname"));
        row.put("email", info.optString("email"));
        row.put("birthday", info.optString("user_birthday"));
        SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
        db.insertWithOnConflict("users", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        SessionHelper.setLoggedIn(ctx, true);

        GlobalVariables.currentUser = null;
        GlobalVariables.initialize(ctx);
        return GlobalVariables.currentUser;
    }

    /**
     * Waits until no AsyncTask runs and hands its result to this test's main looper, so that a
     * task started here does not deliver into the next test. Call it from @After.
     */
    public static void finishBackgroundWork() {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), 20000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                fail("interrupted");
            }
        }
    }
}
