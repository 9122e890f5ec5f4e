/*
 * Dialog button handler that, whichever button it is attached to, makes the shelf activity delete
 * from the account; the dialog decides when it runs.
 */
package com.belroto.meb;

import android.content.DialogInterface;

class ShelfDeleteFromAccountConfirmListener implements DialogInterface.OnClickListener {
	private MyBookActivity activity;

	ShelfDeleteFromAccountConfirmListener(MyBookActivity activity_e) {
		activity = activity_e;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
    	activity.deleteBookFromAccount();
    }
}
