/*
 * Registers a new account. The submit button copies every field, the date picker and the gender
 * radios into strings, validateInput checks the required ones, and requestCreateUser posts them to
 * Users/createUser behind a blocking progress dialog. onApiResult reads status.success and
 * status.message from the reply. On success it returns the username and password to the calling
 * activity with RESULT_OK and finishes. Otherwise it shows the server's message or the parser's
 * error text. The year, month and day fields hold the date from a Calendar taken when the object
 * is built, and static getters expose them.
 */
package com.belroto.meb;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BookDownloadStartTask;
import unnamed.CreateUserDateListener;
import unnamed.NumberPadder;

public class CreateUserActivity extends ASKActivity
{
	// Private Data
	private ProgressDialog registeringDialog;
	private Button submitButton;
	private Button cancelButton;
	EditText usernameField;
	String newUsername = "";
	EditText passwordField;
	String newPassword = "";
	EditText confirmPasswordField;
	String confirmPassword = "";
	EditText emailField;
	String email = "";
	EditText firstNameField;
	String firstName = "";
	EditText lastNameField;
	String lastName = "";
	DatePicker birthDatePicker;
	/**
	 * Set by the submit handler as year-month-day text before validation and the request read it.
	 */
	String birthday = "";
	RadioButton maleRadio;
	RadioButton femaleRadio;
	RadioButton otherRadio;
	/**
	 * Gender codes are 1 for male, 2 for female and 0 when neither is checked. The field starts at
	 * 1 until the first click sets it.
	 */
	String gender = "1";

	/**
	 * Captured once when the activity object is built. The year, month and dayOfMonth fields below
	 * are read from it right away, with month zero-based as Calendar defines it.
	 */
	private final Calendar calendar = Calendar.getInstance();
	private int year = calendar.get(Calendar.YEAR);
	private int month = calendar.get(Calendar.MONTH);
	private int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

	public static int getYear(CreateUserActivity a)
	{
		return a.year;
	}

	public static int getMonth(CreateUserActivity a)
	{
		return a.month;
	}

	public static int getDayOfMonth(CreateUserActivity a)
	{
		return a.dayOfMonth;
	}

	public final void requestCreateUser()
	{
		// no need to check internet connection
		registeringDialog = ProgressDialog.show(CreateUserActivity.this, "Creating new account",
						"Registering new account...Please wait.", true, false);

		JSONObject jsonObjSend = new JSONObject();
		try
		{
			// The username is sent lowercased, so "MyName" goes out as "myname", while the text as
			// typed is what gets returned to the caller.
			jsonObjSend.put("username", newUsername.toLowerCase());
			jsonObjSend.put("password", newPassword);
			jsonObjSend.put("email", email);
			jsonObjSend.put("firstname", firstName);
			jsonObjSend.put("lastname", lastName);

			// The birthday is only sent when it differs from the picker's initial date
			String strMo = "1986-"+NumberPadder.padLeft(Integer.toString(1), 2, "0")+"-"+
			NumberPadder.padLeft(Integer.toString(1), 2, "0");

			if (!birthday.contentEquals(strMo))
			{
				jsonObjSend.put("birthday", birthday);
			}
			// Gender is always sent, unlike the birthday.
			jsonObjSend.put("gender", gender);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		BookDownloadStartTask userLogin = new BookDownloadStartTask("createUser", "Users", "createUser", jsonObjSend, CreateUserActivity.this, false);
		userLogin.execute("https://api.store.example/private/app/api/released/index.php");
	}

	@Override
	public final void onApiResult(String eventName, String result)
	{
		if (GlobalVariables.currentUser == null)
		{
			GlobalVariables.initialize(this);
		}

		JSONObject jsonObjRecv = null;
		String msg = null;
		String message = null;
		Boolean success = false;
		try
		{
			jsonObjRecv = new JSONObject(result);
			msg = "jsonObjRecv = " + jsonObjRecv.toString();
			JSONObject status = jsonObjRecv.getJSONObject("status");
			message = status.getString("message");
			success = (Boolean) status.get("success");
			msg = "success = " + success;
			msg = "message = " + message;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// A parse failure replaces the message with the exception's text, and success stays
			// false, so the failure alert says why the reply could not be read.
			message = e.getMessage();
		}

		// Create user
		if (eventName == "createUser")
		{
			if (success)
			{
				// The new text shows only briefly, because finish() follows and the dialog is
				// dismissed below.
				registeringDialog.setMessage("Registration is successful!");
				// return username and password to the caller
				Intent returnIntent = new Intent();
				// The caller receives the username exactly as typed, not lowercased, plus the
				// password.
				returnIntent.putExtra("username", newUsername);
				returnIntent.putExtra("password", newPassword);
				setResult(RESULT_OK, returnIntent);
				// Finish CreateUserActivity
				finish();
			}
			else
			{
				// Show alert message
				showAlertMessage("Registration failed! : " + message);
			}

			// Close progress dialog
			if ((registeringDialog != null) && (registeringDialog.isShowing()))
			{
				registeringDialog.dismiss();
			}
		}

		super.onApiResult(eventName, result);
	} // end of onApiResult

	/**
	 * Only username, password, confirmation and email must be non-empty. First name, last name,
	 * birthday and gender are not checked. After that, the two passwords must match exactly and
	 * case-sensitively.
	 */
	public final boolean validateInput()
	{
		// If validation is successful, return true
		// Otherwise, return false and show alert message
		boolean isSuccess = false;
		if ((newUsername.length() == 0) || (newPassword.length() == 0)
						|| (confirmPassword.length() == 0) || (email.length() == 0))
		{
			showAlertMessage("Required field is empty.");
			return false;
		}
		if (newPassword.compareTo(confirmPassword) != 0)
		{
			showAlertMessage("Your confirmed password is not matched.");
			return false;
		}
		else
		{
			isSuccess = true;
		}
		return isSuccess;

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		// Check device
		if (GlobalVariables.isTablet(this))
		{
			setContentView(R.layout.create_user_layout_tablet);
		}
		else
		{
			setContentView(R.layout.create_user_layout);
		}

		// 1. Check global variable
		if (GlobalVariables.currentUser == null)
		{
			GlobalVariables.initialize(this);
		}

		usernameField = (EditText) findViewById(R.id.createUserUsernameEditText);
		passwordField = (EditText) findViewById(R.id.changePasswordCurrentPwEditText);
		confirmPasswordField = (EditText) findViewById(R.id.createUserConfirmPwEditText);
		emailField = (EditText) findViewById(R.id.createUserEmailEditText);
		firstNameField = (EditText) findViewById(R.id.createUserFnameEditText);
		lastNameField  = (EditText) findViewById(R.id.createUserLnameEditText);
		birthDatePicker = (DatePicker) findViewById(R.id.createUserBirthdayPicker);
		findViewById(R.id.createUserBirthdayLabel);
		maleRadio = (RadioButton) findViewById(R.id.createUserMaleRadio);
		femaleRadio = (RadioButton) findViewById(R.id.createUserFemaleRadio);
		otherRadio = (RadioButton) findViewById(R.id.createUserOtherRadio);
		cancelButton = (Button) findViewById(R.id.createUserCancelButton);
		submitButton = (Button) findViewById(R.id.changePasswordSubmitButton);


		submitButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				newUsername = usernameField.getText().toString();
				newPassword = passwordField.getText().toString();
				confirmPassword = confirmPasswordField.getText().toString();
				email = emailField.getText().toString();
				firstName = firstNameField.getText().toString();
				lastName = lastNameField.getText().toString();
				// DatePicker months are zero-based, so one is added. Month and day are then passed
				// to NumberPadder.padLeft with width 2 and "0" before being joined as
				// year-month-day.
				String strMonth = NumberPadder.padLeft(Integer.toString(birthDatePicker.getMonth() + 1), 2, "0");
				String strDayOfMonth = NumberPadder.padLeft(Integer.toString(birthDatePicker.getDayOfMonth()), 2, "0");
				birthday = birthDatePicker.getYear()+"-"+strMonth+"-"+strDayOfMonth;
				if (maleRadio.isChecked())
				{
					gender = "1";
				}
				else if (femaleRadio.isChecked())
				{
					gender = "2";
				}
				else
				{
					gender = "0";
				}
				if (validateInput())
				{
					// Request creating user
					requestCreateUser();
				}

			}
		});

		cancelButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();

			}
		});

		// Starts the picker at the same date that requestCreateUser treats as no birthday given,
		// and attaches a CreateUserDateListener built with this activity.
		birthDatePicker.init(1986, 0, 1, new CreateUserDateListener(this));

	}
} // end of CreateUserActivity
