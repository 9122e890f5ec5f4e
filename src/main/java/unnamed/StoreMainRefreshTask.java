package unnamed;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.StoreMainActivity;

public final class StoreMainRefreshTask implements Runnable {
	private StoreMainActivity activity;
	
	public StoreMainRefreshTask(StoreMainActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * The adapter shares the activity's list, so notifying it redraws the new contents.
	 * notifyDataSetChanged must run on the UI thread.
	 */
	public final void run() {
		GlobalVariables.logDebug();
		StoreMainActivity.getAdapter(this.activity).notifyDataSetChanged();
	}
}
