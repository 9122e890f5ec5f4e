package com.belroto.meb;

import android.view.View;

class MyBookActivity$13 implements View.OnClickListener {
	private MyBookActivity activity;
	
	MyBookActivity$13(MyBookActivity activity_e) {
		activity = activity_e;
	}

	@Override
	public void onClick(View v) {
		activity.searchBox.setText("");
    }
}
