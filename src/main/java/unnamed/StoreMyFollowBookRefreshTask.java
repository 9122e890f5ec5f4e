package unnamed;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.StoreMyFollowBookActivity;

public final class StoreMyFollowBookRefreshTask implements Runnable {
	private StoreMyFollowBookActivity activity;
	
	public StoreMyFollowBookRefreshTask(StoreMyFollowBookActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * The adapter shares the activity's list, so notifying it redraws the new contents.
	 * notifyDataSetChanged must run on the UI thread.
	 */
	public final void run() {
		GlobalVariables.logDebug();
		StoreMyFollowBookActivity.getBookAdapter(this.activity).notifyDataSetChanged();
	}
}
