package unnamed;

import com.belroto.meb.StoreMainActivity;

public final class StoreMainRefreshTask implements Runnable {
	private StoreMainActivity activity;
	
	public StoreMainRefreshTask(StoreMainActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Data is refreshed before notifying the adapter so the list redraws with the new contents.
	 * notifyDataSetChanged must run on the UI thread.
	 */
	public final void run() {
		StoreMainActivity.refreshData();
		StoreMainActivity.getAdapter(this.activity).notifyDataSetChanged();
	}
}
