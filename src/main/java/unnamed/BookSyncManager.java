package unnamed;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.MyBookActivity;

/**
 * The settings menu's "Download All" and "Upload All": the first queues every active shelf book
 * for download, as the shelf's own re-download does for one book; the second runs the shelf's
 * forced sync with the server.
 */
public final class BookSyncManager {

    private static MyBookActivity shelf() {
        if (GlobalVariables.mainTab == null) {
            return null;
        }
        return (MyBookActivity) GlobalVariables.mainTab.getLocalActivityManager().getActivity("mybook");
    }

    /** Shows the shelf first: a paused shelf would drop its download replies. */
    public final void downloadAll() {
        if (GlobalVariables.mainTab != null) {
            GlobalVariables.mainTab.getTabHost().setCurrentTabByTag("mybook");
        }
        MyBookActivity shelf = shelf();
        if (shelf != null && GlobalVariables.bookMap != null) {
            for (BookItem book : GlobalVariables.bookMap.values()) {
                if (book.isActive) {
                    shelf.redownloadBook(book.bookId);
                }
            }
        }
    }

    public final void uploadAll() {
        MyBookActivity shelf = shelf();
        if (shelf != null) {
            shelf.syncMyShelf(true);
        }
    }
}
