/*
 * Starts the app and signs users in. onCreate clears the in-memory user, reloads the globals and
 * either opens the main tabs for a stored non-guest session or shows the login form. A login runs
 * as two server calls answered through onApiResult. The first reply gives a token, which
 * storeToken saves encrypted in the users table. A getUserInfo request is then sent with that
 * token, and its reply fills the profile through storeUserInfo. After that the activity either
 * returns RESULT_OK to a store caller or opens the main tabs. The GCM registration id is kept in a
 * field and written to the signed-in user's row.
 */
package com.belroto.meb;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BookDownloadStartTask;
import unnamed.BookItem2;
import unnamed.CryptoUtil;
import unnamed.SessionHelper;
import unnamed.StoragePaths;

/**
 * The launcher: prepares the database and the globals, checks the server, then opens the main tabs
 * for the registered user whose session is stored, or shows the login form (also to a guest).
 *
 * Extras: fromStore (log in and return RESULT_OK), createAccount (open the registration form at
 * once), notification_message (a push message, handed on to the main tabs).
 */
public class AskbookandroidActivity extends ASKActivity {
    /**
     * Request code for the registration screen; onActivityResult acts on this code only.
     */
    private static final int REQUEST_CREATE_USER = 1;

    private EditText usernameField;
    private EditText passwordField;
    /**
     * Shown during each of the two login calls and dismissed when onApiResult receives either
     * reply.
     */
    private ProgressDialog progressDialog;
    /** The user name typed at login; the token is stored under it. */
    private String loginName;
    /**
     * Read from the extras in onCreate and onNewIntent, and passed on to the main tabs.
     */
    private String notificationMessage;
    /**
     * Stays null until an id is known, either from GCMRegistrar at startup or through
     * setRegistrationId.
     */
    private String registrationId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored session decides, as at a fresh start: after a logout the user object may
        // still be in memory, but its users row has no token any more.
        GlobalVariables.currentUser = null;
        GlobalVariables.initialize(this);
        // Creates the app directory and any missing parents; nothing changes if it already exists.
        new File(StoragePaths.appDir).mkdirs();
        checkServerValid();
        notificationMessage = getIntent().getStringExtra("notification_message");

        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        String regId = GCMRegistrar.getRegistrationId(this);
        // An empty id means the device is not registered yet. register() then runs without
        // returning an id, and storeToken checks for it again after login.
        if (regId.length() == 0) {
            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        } else {
            setRegistrationId(regId);
        }

        boolean fromStore = getIntent().getBooleanExtra("fromStore", false);
        boolean createAccount = getIntent().getBooleanExtra("createAccount", false);
        // The fromStore and createAccount extras always show the login form, even when a session
        // exists. A guest session also gets the form.
        if (!fromStore && !createAccount && GlobalVariables.currentUser != null && !GlobalVariables.isGuest) {
            openMainTabs();
            return;
        }

        // Both layouts must contain the view ids looked up below.
        if (GlobalVariables.isTablet(this)) {
            setContentView(R.layout.maintablet);
        } else {
            setContentView(R.layout.main);
        }
        usernameField = (EditText) findViewById(R.id.usernameEditText);
        passwordField = (EditText) findViewById(R.id.passwordEditText);
        findViewById(R.id.loginButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                login(usernameField.getText().toString().trim(), passwordField.getText().toString());
            }
        });
        findViewById(R.id.registerButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(AskbookandroidActivity.this, CreateUserActivity.class), REQUEST_CREATE_USER);
            }
        });
        // Registration opens over the login form, so cancelling it leaves the user on the form.
        if (createAccount) {
            startActivityForResult(new Intent(this, CreateUserActivity.class), REQUEST_CREATE_USER);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes the later fromStore check in onApiResult read the newest
        // extras.
        setIntent(intent);
        notificationMessage = intent.getStringExtra("notification_message");
    }

    /** Keeps the GCM registration id, and stores it with the signed-in user. */
    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
        // Without a signed-in user only the field keeps the id; storeToken writes it once a user
        // exists.
        if (GlobalVariables.currentUser != null) {
            SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
            db.execSQL("UPDATE users SET device_token = ? WHERE user_name = ?;",
                    new Object[] { registrationId, GlobalVariables.currentUser.userName });
            db.close();
        }
    }

    private void login(String username, String password) {
        // The name arrives trimmed, but the password does not, so a password of spaces still
        // passes.
        if (username.length() == 0 || password.length() == 0) {
            showAlertMessage("Required field is empty.");
            return;
        }
        if (!isNetworkAvailable()) {
            showAlertMessage("No internet connection detected. Cannot connect to server.");
            return;
        }
        // The lowercased name is used as the database key, while the request sends the name as
        // typed. For example, "Alice" is stored as "alice".
        loginName = username.toLowerCase();
        progressDialog = ProgressDialog.show(this, "eBook Store", "Logging in...Please wait.", true, false);
        // The reply arrives in onApiResult under the key userLoginStart.
        loginUser(username, password);
    }

    private void openMainTabs() {
        Intent intent = new Intent(this, MainTabViewActivity.class);
        if (notificationMessage != null) {
            intent.putExtra("notification_message", notificationMessage);
        }
        startActivity(intent);
        // Finishing here keeps Back in the main tabs from returning to this launcher.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new account logs in at once with the name and password it was made with.
        if (requestCode == REQUEST_CREATE_USER && resultCode == RESULT_OK) {
            // The registration result carries the new username and password, which go through the
            // same checks as a typed login.
            login(data.getStringExtra("username"), data.getStringExtra("password"));
        }
    }

    @Override
    public void onApiResult(String key, String result) {
        // Replies to any other request are left to the parent class.
        if (!"userLoginStart".equals(key) && !"getUserInfo".equals(key)) {
            super.onApiResult(key, result);
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // reply stays null when the result is not JSON, which leads to the "cannot connect server"
        // text. A missing status leaves success false with an empty message.
        JSONObject reply = null;
        boolean success = false;
        String message = "";
        try {
            reply = new JSONObject(result);
            JSONObject status = reply.getJSONObject("status");
            message = status.getString("message");
            success = status.getBoolean("success");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!success) {
            // Known server codes become short messages, as the other login screens show them.
            if (reply == null) {
                message = "cannot connect server";
            } else if (message.contains("USERUserLoginIncorrectUsernameOrPassword")) {
                message = "incorrect username or password";
            } else if (message.contains("USERUserLoginStartDataPasswordError")) {
                message = "incorrect password";
            } else if ("".equals(message) || "null".equals(message)) {
                message = "unknown error, please try again later";
            }
            showDialog("Login Failed!", "Fail to login : " + message);
            return;
        }
        try {
            // First step: save the token, then request the profile with it. A new dialog is shown
            // because the earlier one was dismissed above.
            if ("userLoginStart".equals(key)) {
                storeToken(reply.getJSONObject("data").getString("token"));
                JSONObject data = new JSONObject();
                data.put("token", GlobalVariables.currentUser.token);
                progressDialog = ProgressDialog.show(this, "eBook Store", "Logging in...Please wait.", true, false);
                // The reply returns to this method under the key getUserInfo.
                new BookDownloadStartTask("getUserInfo", "Users", "getUserInfo", data, this, false)
                        .execute("https://www.ebook-market.example/private/store/api/released/index.php");
            } else {
                storeUserInfo(reply.getJSONObject("data"));
                SessionHelper.setLoggedIn(this, true);
                // A caller that set fromStore gets RESULT_OK back instead of the main tabs.
                if (getIntent().getBooleanExtra("fromStore", false)) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    openMainTabs();
                }
            }
        } catch (JSONException e) {
            // This also catches a missing token or profile field in a reply that reported success.
            e.printStackTrace();
            showDialog("Login Failed!", "Cannot get user info");
        }
    }

    /** Makes the user current and keeps its token, encrypted, in its users row. */
    private void storeToken(String token) {
        // A new object replaces any earlier user; its profile fields are filled later by
        // storeUserInfo.
        BookItem2 user = new BookItem2();
        user.userName = loginName;
        user.token = token;
        // Only the encrypted form is written to the database; the plain token stays in memory.
        user.setEncToken(CryptoUtil.encrypt(token));
        GlobalVariables.currentUser = user;

        SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
        // Updates the row if the name already exists and inserts one otherwise, so each name keeps
        // one row.
        Cursor cursor = db.rawQuery("SELECT user_name FROM users WHERE user_name = ?", new String[] { user.userName });
        boolean exists = cursor.moveToFirst();
        cursor.close();
        if (exists) {
            db.execSQL("UPDATE users SET enc_token = ? WHERE user_name = ?;", new Object[] { user.encToken, user.userName });
        } else {
            db.execSQL("INSERT INTO users (user_name,enc_token) VALUES (?,?)", new Object[] { user.userName, user.encToken });
        }
        // Only the user who signed in last keeps a session, as logout leaves the others.
        db.execSQL("UPDATE users SET enc_token = ?, device_token = ? WHERE user_name != ?;", new Object[] { "", "", user.userName });
        db.close();
        // A registration that finished after onCreate reached only GCMRegistrar, not this field.
        if (registrationId != null || GCMRegistrar.getRegistrationId(this).length() > 0) {
            // The field's id wins; otherwise the id GCMRegistrar holds now is used.
            setRegistrationId(registrationId != null ? registrationId : GCMRegistrar.getRegistrationId(this));
        }
    }

    /** Fills the current user from Users/getUserInfo and keeps the profile in its users row. */
    private void storeUserInfo(JSONObject info) throws JSONException {
        // Relies on storeToken having set currentUser in the userLoginStart step.
        BookItem2 user = GlobalVariables.currentUser;
        user.userId = info.getString("user_id");
        user.firstName = info.getString("user_firstname");
        user.lastName = info.getString("user_lastname");
        String genderStr = info.getString("user_gender");
        // "null" or an empty value gives 1; any other value is parsed as an integer, so "2" gives
        // 2.
        user.gender = "null".equals(genderStr) || genderStr.isEmpty() ? 1 : Integer.parseInt(genderStr);
        user.birthday = info.getString("user_birthday");
        user.email = info.getString("email");

        ContentValues cv = new ContentValues();
        // The user id is stored as Base64 of its bytes; Base64.DEFAULT also adds a trailing line
        // break.
        cv.put("enc_user_id", Base64.encodeToString(user.userId.getBytes(), Base64.DEFAULT));
        cv.put("firstname", user.firstName);
        cv.put("lastname", user.lastName);
        cv.put("gender", user.gender);
        cv.put("email", user.email);
        cv.put("birthday", user.birthday);
        SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
        // Only an update, because storeToken has already made this user's row.
        db.update("users", cv, "user_name=?", new String[] { user.userName });
        // The hand and colour settings come from the local row, not the server. A null colorMode
        // keeps the user object's default.
        Cursor cursor = db.rawQuery("SELECT useRightHand, colorMode FROM users WHERE user_name = ?", new String[] { user.userName });
        if (cursor.moveToFirst()) {
            user.useRightHand = cursor.getInt(0);
            if (cursor.getString(1) != null) {
                user.colorMode = cursor.getString(1);
            }
        }
        cursor.close();
        db.close();
        // Guest status is taken only from the "mebuser-" prefix of the name.
        GlobalVariables.isGuest = user.userName.startsWith("mebuser-");
    }
}
