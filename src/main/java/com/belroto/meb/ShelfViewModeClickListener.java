/*
 * Toggles a shelf between list and grid display. The flipped flag is stored in the current user
 * and in the activity, saved as 1 or 0 in the user's show_as_list column, and the layout is then
 * rebuilt.
 */
package com.belroto.meb;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;

class ShelfViewModeClickListener implements View.OnClickListener {
	private MyBookActivity activity;
	
	ShelfViewModeClickListener(MyBookActivity activity_e) {
		activity = activity_e;
	}

	@Override
	public void onClick(View v) {
		// From grid mode (isListView false) the flag becomes true, so 1 is written.
		GlobalVariables.currentUser.showAsList = !MyBookActivity.isListView(activity);
		    	
    	activity.listView = GlobalVariables.currentUser.showAsList;
    	
    	int showAsList = 0;
    	if (MyBookActivity.isListView(activity)) {
    		showAsList = 1;
    	} else {
    		showAsList = 0;
    	}
    	
    	String s = "loaduserprofile setShowAsList show_as_list: '" + showAsList + "'";
		GlobalVariables.logDebug();
    	
    	String sql = "UPDATE " + "users" + " SET " + "show_as_list" + " = " + showAsList 
    			+ " WHERE " + "user_name" + " = \"" + GlobalVariables.currentUser.userName + "\";";
    	GlobalVariables.logDebug();
    	
    	SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();    	        	
    	
    	// The user name is bound as a query argument rather than spliced into the SQL text.
    	db.execSQL("UPDATE " + "users" + " SET " + "show_as_list" + " = " + showAsList 
    			+ " WHERE " + "user_name" + " = ?;", new Object[]{GlobalVariables.currentUser.userName});
    	
    	db.close();
    	
    	// Runs after the database is closed, so the rebuilt layout follows the new
    	// activity.listView value.
    	activity.refreshListLayout();        		        		
    }
}
