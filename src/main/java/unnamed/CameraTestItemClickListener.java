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
        BookItem item = (BookItem) this.activity.bookList.getItemAtPosition(position);
        try {
            if (false) {
                throw (IOException) null;
            }
            // Items without a promo code (ISBN results) open with no promo code, price -1, no
            // subscription, package id -1 and no article code.
            if (item.promoCode != null) {
                this.activity.openBookDetail(item.bookId, item.promoCode, item.bahtPrice, item.isSubscription, item.subsPackageId, item.articleCode);
            } else {
                this.activity.openBookDetail(item.bookId, null, -1, false, -1, null);
            }
            // The item counts as opened only after openBookDetail returns.
            CameraTestActivity.ignore(this.activity, true);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
