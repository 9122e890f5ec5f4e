package com.belroto.meb;

import android.content.DialogInterface;

/**
 * Forwards its stored activity and message to onDialogConfirmed when a dialog button is clicked.
 */
class MainTabViewActivity$4 implements DialogInterface.OnClickListener {
	private MainTabViewActivity activity;
	private String message;

	MainTabViewActivity$4(MainTabViewActivity activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		MainTabViewActivity.onDialogConfirmed(activity, message);
	}
}
