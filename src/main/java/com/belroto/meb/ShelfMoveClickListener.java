package com.belroto.meb;

import android.view.View;

class ShelfMoveClickListener implements View.OnClickListener {
	private MyBookActivity activity;
	
	ShelfMoveClickListener(MyBookActivity activity_e) {
		activity = activity_e;
	}
	
	@Override
    public void onClick(View v) {
		// A null or empty selection in the adapter for the current view mode means the move
		// dialog (archive, shelf or delete) is not shown.
		if ((MyBookActivity.isListView(activity) && (MyBookActivity.getListAdapter(activity).getSelectedItems() == null || MyBookActivity.getListAdapter(activity).getSelectedItems().size() == 0)) 
   			 || (!MyBookActivity.isListView(activity) && (MyBookActivity.getGridAdapter(activity).getSelectedItems() == null || MyBookActivity.getGridAdapter(activity).getSelectedItems().size() == 0))) {
   			return;
   		}
		
		MyBookActivity.getMoveDialog(activity).show();
	}
}
