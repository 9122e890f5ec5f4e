package com.belroto.meb;

import android.content.DialogInterface;

class MyBookActivity$15 implements DialogInterface.OnClickListener {
	private MyBookActivity activity;

	MyBookActivity$15(MyBookActivity activity_e) {
		activity = activity_e;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
    	activity.deleteBookFromAccount();
    }
}
