/*
 * Clears the shelf screen's search by emptying the activity's search box when its clear button is
 * pressed.
 */
package com.belroto.meb;

import android.view.View;

class ShelfClearSearchClickListener implements View.OnClickListener {
	private MyBookActivity activity;
	
	ShelfClearSearchClickListener(MyBookActivity activity_e) {
		activity = activity_e;
	}

	@Override
	public void onClick(View v) {
		activity.searchBox.setText("");
    }
}
