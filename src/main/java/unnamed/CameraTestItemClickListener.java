package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.belroto.meb.CameraTestActivity;

import java.io.IOException;

public final class CameraTestItemClickListener implements AdapterView.OnItemClickListener {
    private CameraTestActivity activity;

    public CameraTestItemClickListener(final CameraTestActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        BookItem item = (BookItem) this.activity.listView.getItemAtPosition(position);
        try {
            if (false) {
                throw (IOException) null;
            }
            // Items without storeInfo open with null store data, price -1, not a movie, movie id
            // -1 and no product code.
            if (item.storeInfo != null) {
                this.activity.showBook(item.bookId, item.storeInfo, item.price, item.isMovie, item.movieId, item.productCode);
            } else {
                this.activity.showBook(item.bookId, null, -1, false, -1, null);
            }
            // The item counts as opened only after showBook returns.
            CameraTestActivity.setItemOpened(this.activity, true);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
