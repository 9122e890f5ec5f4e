/*
 * Lets the signed-in user change e-mail, first and last name, birthday and gender. onCreate fills
 * the form from GlobalVariables.currentUser, running initialize first when it is null. Submit
 * copies the form into fields, checks only that the e-mail is non-empty and posts an
 * updateUserInfo request. onApiResult picks that reply out by key; on success it copies the same
 * field values into currentUser and into the users row, then finishes. The fields therefore carry
 * the submitted values from the request to the reply.
 */
package com.belroto.meb;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BookDownloadStartTask;
import unnamed.BookItem2;
import unnamed.EditProfileDateListener;
import unnamed.NumberPadder;

/**
 * Edits the signed-in user's profile (e-mail, names, birthday, gender): sends it with
 * Users/updateUserInfo, then keeps it in the users row and in the user.
 */
public class EditProfileActivity extends ASKActivity {
    private ProgressDialog progressDialog;
    private EditText emailField;
    private EditText firstNameField;
    private EditText lastNameField;
    private DatePicker birthDatePicker;
    private RadioButton maleRadio;
    private RadioButton femaleRadio;
    private String email;
    private String firstName;
    private String lastName;
    private String birthday;
    private int gender;

    /** Today's date, the latest birthday the picker takes (month zero-based). */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Read once, when the activity is built, from the same Calendar; nothing here changes them
     * afterwards.
     */
    private int year = calendar.get(Calendar.YEAR);
    private int month = calendar.get(Calendar.MONTH);
    private int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

    public static int getYear(EditProfileActivity a) {
        return a.year;
    }

    public static int getMonth(EditProfileActivity a) {
        return a.month;
    }

    public static int getDayOfMonth(EditProfileActivity a) {
        return a.dayOfMonth;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (GlobalVariables.isTablet(this)) {
            setContentView(R.layout.editprofilelayouttablet);
        } else {
            setContentView(R.layout.editprofilelayout);
        }
        if (GlobalVariables.currentUser == null) {
            GlobalVariables.initialize(this);
        }
        BookItem2 user = GlobalVariables.currentUser;

        emailField = (EditText) findViewById(R.id.emailEditText);
        firstNameField = (EditText) findViewById(R.id.firstnameEditText);
        lastNameField = (EditText) findViewById(R.id.lastnameEditText);
        birthDatePicker = (DatePicker) findViewById(R.id.birthdayDatePicker);
        maleRadio = (RadioButton) findViewById(R.id.maleRadioButton);
        femaleRadio = (RadioButton) findViewById(R.id.femaleRadioButton);
        RadioButton otherRadio = (RadioButton) findViewById(R.id.notSpecifyRadioButton);

        // Pre-filled from the user; values the server left empty come as "null".
        emailField.setText(blankIfNull(user.email));
        firstNameField.setText(blankIfNull(user.firstName));
        lastNameField.setText(blankIfNull(user.lastName));
        maleRadio.setChecked(user.gender == 1);
        femaleRadio.setChecked(user.gender == 2);
        // Any gender other than 1 or 2, for example 0, checks the not-specified button.
        otherRadio.setChecked(user.gender != 1 && user.gender != 2);
        // Fallback date when the birthday can't be parsed: 1 January 1986, with the month
        // zero-based as the picker expects.
        int y = 1986, m = 0, d = 1;
        try {
            // Expects year-month-day; "1990-07-05" gives y=1990, m=6, d=5. A null birthday, fewer
            // than three parts or a non-number throws, and any part not yet parsed keeps its
            // default.
            String[] parts = user.birthday.split("-");
            y = Integer.parseInt(parts[0]);
            m = Integer.parseInt(parts[1]) - 1;
            d = Integer.parseInt(parts[2]);
        } catch (RuntimeException e) {
            // no birthday stored: the picker starts where the registration form starts
        }
        birthDatePicker.init(y, m, d, new EditProfileDateListener(this));

        findViewById(R.id.submitButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                email = emailField.getText().toString();
                firstName = firstNameField.getText().toString();
                lastName = lastNameField.getText().toString();
                // Rebuilds the year-month-day form, with month and day run through padLeft to two
                // characters with "0"; 5 July 1990 gives "1990-07-05".
                birthday = birthDatePicker.getYear() + "-"
                        + NumberPadder.padLeft(Integer.toString(birthDatePicker.getMonth() + 1), 2, "0") + "-"
                        + NumberPadder.padLeft(Integer.toString(birthDatePicker.getDayOfMonth()), 2, "0");
                // Male is 1 and female 2; the not-specified button, and any other state, gives 0.
                gender = maleRadio.isChecked() ? 1 : femaleRadio.isChecked() ? 2 : 0;
                // Only the e-mail is required; empty names are sent as empty strings.
                if (email.length() == 0) {
                    showAlertMessage("Required field is empty.");
                } else {
                    requestUpdateProfile();
                }
            }
        });
        findViewById(R.id.resetButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset leaves the screen without sending or saving anything.
                finish();
            }
        });
    }

    private static String blankIfNull(String s) {
        // Shows an empty field both for null and for the literal text "null".
        return s == null || "null".equals(s) ? "" : s;
    }

    private void requestUpdateProfile() {
        // Not cancelable, so the dialog stays until onApiResult dismisses it.
        progressDialog = ProgressDialog.show(this, "Edit Profile", "Saving profile...", true, false);
        JSONObject data = new JSONObject();
        try {
            data.put("token", GlobalVariables.currentUser.token);
            data.put("email", email);
            data.put("firstname", firstName);
            data.put("lastname", lastName);
            data.put("birthday", birthday);
            // Gender is sent as text, for example "2".
            data.put("gender", Integer.toString(gender));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The key "updateUserInfo" is what onApiResult matches to recognise this reply.
        new BookDownloadStartTask("updateUserInfo", "Users", "updateUserInfo", data, this, false)
                .execute("https://api.store.example/private/app/api/released/index.php");
    }

    @Override
    public void onApiResult(String key, String result) {
        // Replies for other keys go to the base class unchanged.
        if (!"updateUserInfo".equals(key)) {
            super.onApiResult(key, result);
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        boolean success = false;
        // Kept when the reply isn't JSON or has no status, so the failure alert then reads "cannot
        // connect server".
        String message = "cannot connect server";
        try {
            JSONObject status = new JSONObject(result).getJSONObject("status");
            message = status.getString("message");
            success = status.getBoolean("success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!success) {
            showAlertMessage("Updating profile failed! : " + message);
            return;
        }
        BookItem2 user = GlobalVariables.currentUser;
        // The values come from the fields set at submit time, the same ones that were sent.
        user.email = email;
        user.firstName = firstName;
        user.lastName = lastName;
        user.birthday = birthday;
        user.gender = gender;
        ContentValues cv = new ContentValues();
        cv.put("email", email);
        cv.put("firstname", firstName);
        cv.put("lastname", lastName);
        cv.put("birthday", birthday);
        cv.put("gender", gender);
        SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
        // Only the row whose user_name matches the signed-in user is updated, so the stored
        // profile matches currentUser after a restart.
        db.update("users", cv, "user_name=?", new String[] { user.userName });
        db.close();
        showAlertMessage("Profile updated.");
        finish();
    }
}
