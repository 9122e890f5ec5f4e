/*
 * Opens the store detail screen for the film that a tapped gallery item stands for, taking the id
 * from a ShuffledChoiceItem.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.belroto.meb.StoreMainActivity;

import java.io.IOException;

final class StoreMainItemClickListener implements AdapterView.OnItemClickListener {
    private BookCellAdapter dialog;

    private final ShuffledChoiceItem item;

    StoreMainItemClickListener(final BookCellAdapter dialog, final ShuffledChoiceItem item) {
        this.dialog = dialog;
        this.item = item;
    }

    @Override
    public final void onItemClick(final AdapterView<?> parent, final View view,
                                  final int position, final long id) {
        // The modulo folds positions past the end back into range, e.g. with 4 names position 9
        // picks index 1, so a repeating gallery maps back onto the same films.
        int filmPosition = position % this.item.names.length;
        int filmId = this.item.ids[filmPosition];
        try {
            if (false) {
                throw (IOException) null;
            }
            ((StoreMainActivity) this.dialog.activity).openBookDetail(filmId);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
