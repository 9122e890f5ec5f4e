/*
 * Opens the detail screen for a tapped row of the followed-books list. The BookItem at the tapped
 * position of the activity's book list supplies the bookId for openBookDetail, and an IOException
 * from that call is only printed.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.belroto.meb.StoreMyFollowBookActivity;

import java.io.IOException;

public final class StoreMyFollowBookItemClickListener implements AdapterView.OnItemClickListener {
	private StoreMyFollowBookActivity activity;
	
	public StoreMyFollowBookItemClickListener(StoreMyFollowBookActivity activity) {
		this.activity = activity;
	}
	
	public final void onItemClick(AdapterView adapterview, View view, int i, long l) {
		BookItem bookitem = (BookItem) StoreMyFollowBookActivity.getBookList(this.activity).getItemAtPosition(i);
		try {
			this.activity.openBookDetail(bookitem.bookId);
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}
}
