/*
 * Lets a signed-in user change their password. The submit button copies the three fields into
 * strings, validateInput checks them, and requestChangePassword shows a blocking progress dialog
 * and posts the passwords with the current user's token to Users/changePassword through
 * BookDownloadStartTask. The reply comes back to onApiResult, which reads status.success and
 * status.message from the JSON, closes the dialog, and either finishes the activity or shows the
 * server's message. The password strings are shared between the click handler, validation and the
 * request, so they must be refreshed from the fields before validateInput runs.
 */
package com.belroto.meb;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BookDownloadStartTask;

public class ChangePasswordActivity extends ASKActivity
{
	// Private Data
	private ProgressDialog changingPasswordDialog;
	private Button submitButton;

	EditText currentPasswordField;
	/**
	 * Copied from currentPasswordField on each submit click; it stays empty until then, so
	 * validation would fail on it.
	 */
	String currentPassword = "";
	EditText newPasswordField;
	String newPassword = "";
	EditText confirmPasswordField;
	String confirmPassword = "";

	/**
	 * The spinner is indeterminate and not cancelable (the last two show arguments), so it stays
	 * up until onApiResult dismisses it. currentUser must be non-null here, because its token is
	 * read directly.
	 */
	public final void requestChangePassword()
	{
		// no need to check internet connection
		changingPasswordDialog = ProgressDialog.show(ChangePasswordActivity.this, "Change Password", "Changing password...", true, false);

		JSONObject jsonObjSend = new JSONObject();
		try
		{
			jsonObjSend.put("current_password", currentPassword);
			jsonObjSend.put("new_password", newPassword);
			jsonObjSend.put("confirm_password", confirmPassword);
			jsonObjSend.put("token", GlobalVariables.currentUser.token);
		}
		catch (JSONException e)
		{
			// A JSONException is only printed, so the request still goes out with whatever keys
			// were put before it.
			e.printStackTrace();
		}

		// The event name given here is the one onApiResult tests for to handle this reply.
		BookDownloadStartTask userLogin = new BookDownloadStartTask("changePassword", "Users", "changePassword", jsonObjSend, ChangePasswordActivity.this, false);
		userLogin.execute("https://api.store.example/private/app/api/released/index.php");
	}

	@Override
	public final void onApiResult(String eventName, String result)
	{
		// Restores global state when currentUser is null, before any reply handling.
		if (GlobalVariables.currentUser == null)
		{
			GlobalVariables.initialize(this);
		}

		JSONObject jsonObjRecv = null;
		String msg = null;
		String message = null;
		// Starts as false, so a reply that fails to parse or lacks status counts as a failure, and
		// the alert then shows null as the message.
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
		}

		// Change password
		if (eventName == "changePassword")
		{
			// On success the dialog is dismissed before finish(), and the alert is shown first.
			if (success)
			{
				// Show alert message
				showAlertMessage("Changing Password is successful!");

				// Close progress dialog
				if ((changingPasswordDialog != null) && (changingPasswordDialog.isShowing()))
				{
					changingPasswordDialog.dismiss();
				}
				// Finish ChangePasswordActivity
				finish();
			}
			else
			{
				// Show alert message
				showAlertMessage("Changing Password failed! : " + message);
				// Close progress dialog
				if ((changingPasswordDialog != null) && (changingPasswordDialog.isShowing()))
				{
					changingPasswordDialog.dismiss();
				}
			}
		}

		// ASKActivity's handler receives every reply after this activity's own handling.
		super.onApiResult(eventName, result);
	} // end of onApiResult

	/**
	 * Runs the checks in order and stops at the first failure, which shows its alert and returns
	 * false. First, all three fields must be non-empty. Then the new password must equal the
	 * confirmation exactly and case-sensitively, so "abc" against "abC" compares non-zero and
	 * fails. The current password is only checked for being non-empty.
	 */
	public final boolean validateInput()
	{
		// If validation is successful, return true
		// Otherwise, return false and show alert message
		boolean isSuccess = false;
		if ((newPassword.length() == 0) || (currentPassword.length() == 0) || (confirmPassword.length() == 0))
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
			setContentView(R.layout.change_password_layout_tablet);
		}
		else
		{
			setContentView(R.layout.change_password_layout);
		}

		// 1. Check global variable
		if (GlobalVariables.currentUser == null)
		{
			GlobalVariables.initialize(this);
		}

		currentPasswordField = (EditText) findViewById(R.id.changePasswordCurrentPwEditText);
		confirmPasswordField = (EditText) findViewById(R.id.changePasswordConfirmPwEditText);
		newPasswordField = (EditText) findViewById(R.id.changePasswordNewPwEditText);
		submitButton = (Button) findViewById(R.id.changePasswordSubmitButton);

		submitButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The fields are read at click time, so validation and the request use what is on
				// screen now.
				currentPassword = currentPasswordField.getText().toString();
				newPassword = newPasswordField.getText().toString();
				confirmPassword = confirmPasswordField.getText().toString();
				if (validateInput())
				{
					// Request changing password
					requestChangePassword();
				}

			}
		});

	}

} // end of Change Password Activity
