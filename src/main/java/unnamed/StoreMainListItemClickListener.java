/*
 * Opens the detail screen for a tapped book: the BookItem at the tapped position of the activity's
 * list view supplies the bookId for openBookDetail, and an IOException from that call is only
 * printed.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.belroto.meb.StoreMainActivity;

import java.io.IOException;

public final class StoreMainListItemClickListener implements AdapterView.OnItemClickListener {
	private StoreMainActivity activity;
	
	public StoreMainListItemClickListener(StoreMainActivity activity) {
		this.activity = activity;
	}
	
	public final void onItemClick(AdapterView adapterview, View view, int i, long l) {
		BookItem bookitem = (BookItem) StoreMainActivity.getListView(this.activity).getItemAtPosition(i);
		try {
			this.activity.openBookDetail(bookitem.bookId);
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}
}
