/*
 * Button handler that calls logout on the given viewer activity; it is used by the connection
 * error dialog's Ok button.
 */
package com.belroto.meb;

import android.content.DialogInterface;

class LogoutClickListener implements DialogInterface.OnClickListener {
    private ASKPdfViewerActivity activity;

    LogoutClickListener(ASKPdfViewerActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	activity.logout();
	}
}
