/*
 * Handles a tap in the purchase option list shown by a BookCellAdapter dialog. Row 0 is the
 * single-book option and later rows are subscription packages, all sharing the book held by
 * options[0]. The dialog is dismissed after every tap, whichever branch ran.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.belroto.meb.GlobalVariables;

final class PurchaseDialogItemClickListener implements AdapterView.OnItemClickListener {
    private BookCellAdapter dialog;

    PurchaseDialogItemClickListener(final BookCellAdapter dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        BookItem book = this.dialog.options[0].book;

        // A package row stores its row index as the package id, e.g. row 2 sets selectedPackageId
        // to 2, then checks the issues left for that book's subscription.
        if (position > 0) {
            dialog.selectedPackageId = position;
            dialog.checkSubscriptionIssuesLeft(dialog.options[0].book.subsId);
        } else if (GlobalVariables.isAlreadyInShelf(book.bookId) && !book.isMovie) {
            dialog.showMessage("Book purchase failed", "You already have this Book \u0E04\u0E38\u0E13\u0E21\u0E35\u0E2b\u0E19\u0E31\u0E07\u0E2a\u0E37\u0E2d\u0E40\u0E25\u0E48\u0E21\u0E19\u0E35\u0E49\u0E2d\u0E22\u0E39\u0E48\u0E41\u0E25\u0E49\u0E27");
        } else if (book.bahtPrice == 0) {
            // free
            this.dialog.getBook(book);
        } else {
            // paid
            BookCellAdapter.addBookToCartFor(dialog, book);
        }
        // This also runs after the already-in-shelf message, so the option list closes in that
        // case too.
        dialog.dialog.dismiss();
    }
}
