package unnamed;

import com.belroto.meb.StoreMyFollowBookActivity;

public final class StoreMyFollowBookRefreshTask implements Runnable {
	private StoreMyFollowBookActivity activity;
	
	public StoreMyFollowBookRefreshTask(StoreMyFollowBookActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Refresh runs first so the notified adapter sees the new data; notifyDataSetChanged must run
	 * on the UI thread.
	 */
	public final void run() {
		StoreMyFollowBookActivity.refreshData();
		StoreMyFollowBookActivity.getBookAdapter(this.activity).notifyDataSetChanged();
	}
}
