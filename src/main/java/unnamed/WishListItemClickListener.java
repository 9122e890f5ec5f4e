/*
 * Handles a tap on an AdapterView item with only a debug log call. The constructor takes the
 * activity without keeping it, and the tapped view, position and id are not used.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.WishListActivity;

public final class WishListItemClickListener
implements AdapterView.OnItemClickListener {
    public WishListItemClickListener(WishListActivity wishListActivity) {
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int n, long l) {
        String message = "onItemClick " + n;
        GlobalVariables.logDebug();
    }
}
