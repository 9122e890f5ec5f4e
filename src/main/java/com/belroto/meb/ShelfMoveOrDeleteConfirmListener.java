/*
 * Handles the confirm button of the shelf's move-or-delete dialog. It passes 2 to
 * updateBookActiveState for delete; otherwise it passes 1 when inArchive is set and 0 when it is
 * not.
 */
package com.belroto.meb;

import android.content.DialogInterface;

class ShelfMoveOrDeleteConfirmListener implements DialogInterface.OnClickListener {
	private MyBookActivity activity;
	private final boolean delete;

	ShelfMoveOrDeleteConfirmListener(MyBookActivity activity_e, boolean _delete) {
		activity = activity_e;
		delete = _delete;
	}
	
	@Override
    public void onClick(DialogInterface dialog, int whichButton) {
    	if (delete) {
    		activity.updateBookActiveState(2);
    	} else {
    		activity.updateBookActiveState(activity.inArchive ? 1 : 0);
    	}    	
    }
}
