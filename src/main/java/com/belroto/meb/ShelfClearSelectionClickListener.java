package com.belroto.meb;

import android.view.View;

class ShelfClearSelectionClickListener implements View.OnClickListener {
	private MyBookActivity activity;
	
	ShelfClearSelectionClickListener(MyBookActivity activity_e) {
		activity = activity_e;
	}
	
	@Override
    public void onClick(View v) {
		// Clears the selection of whichever adapter the current view mode shows. With nothing
		// selected, the move button (which holds the delete choice) is disabled.
		if (MyBookActivity.isListView(activity)) {
			MyBookActivity.getListAdapter(activity).clearSelection();
		} else {
			MyBookActivity.getGridAdapter(activity).clearSelection();
		}
		
		MyBookActivity.getMoveButton(activity).setEnabled(false);
	}
}
