package unnamed;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.MyBookActivity;

/**
 * The settings menu's two sync items. Both run the shelf's own sync with the server (forced), which
 * sends the shelf's version and takes the server's list of the user's books.
 */
public final class BookSyncManager {

    private static MyBookActivity shelf() {
        if (GlobalVariables.mainTab == null) {
            return null;
        }
        return (MyBookActivity) GlobalVariables.mainTab.getLocalActivityManager().getActivity("mybook");
    }

    public final void downloadAll() {
        MyBookActivity shelf = shelf();
        if (shelf != null) {
            shelf.syncMyShelf(true);
        }
    }

    public final void uploadAll() {
        downloadAll();
    }
}
