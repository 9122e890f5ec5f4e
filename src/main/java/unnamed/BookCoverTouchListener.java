/*
 * Swaps a cell's button image between pressed and normal drawables as touches arrive, and on
 * release starts the buy flow for the book at this cell's position through the owning
 * BookCellAdapter. Down shows the pressed icon. Up and cancel both restore the normal icon, but
 * only up acts on the book. onTouch returns false on every path, so the event is never consumed
 * here.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;

final class BookCoverTouchListener implements View.OnTouchListener {
    private BookCellAdapter dialog;

    private final BookDetailViewHolder holder;
    /**
     * Index into the adapter's book list, captured at construction. The book is looked up by it
     * when the finger lifts, not when the cell was bound.
     */
    private final int position;

    BookCoverTouchListener(final BookCellAdapter dialog,
                           final BookDetailViewHolder holder,
                           final int position) {
        this.dialog = dialog;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            this.holder.buttonImage.setImageDrawable(this.dialog.activity.getResources().getDrawable(R.drawable.book_icon_down));
            // FIT_XY is set again on each swap so both drawables fill the button the same way.
            this.holder.buttonImage.setScaleType(ImageView.ScaleType.FIT_XY);
        } else if (action == MotionEvent.ACTION_UP) {
            this.holder.buttonImage.setImageDrawable(this.dialog.activity.getResources().getDrawable(R.drawable.book_icon));
            this.holder.buttonImage.setScaleType(ImageView.ScaleType.FIT_XY);
            // Subscriptions open the option list. Other items must pass isBookSupported, then
            // the shelf check, which applies to books only so a movie can be bought again. Then
            // price 0 means a free download.
            BookItem book = (BookItem) BookCellAdapter.getBooks(dialog).get(position);
            if (book.isSubscription) {
                this.dialog.loadSubscriptionDetails(book);
            } else {
                if (!BookCellAdapter.isBookSupported(dialog, book)) {
                    // An unsupported book ends the touch with no message from this listener and no
                    // purchase.
                    return false;
                }
                if (GlobalVariables.isAlreadyInShelf(book.bookId) && !book.isMovie) {
                    dialog.showMessage("Book purchase failed", "You already have this Book \u0E04\u0E38\u0E13\u0E21\u0E35\u0E2b\u0E19\u0E31\u0E07\u0E2a\u0E37\u0E2d\u0E40\u0E25\u0E48\u0E21\u0E19\u0E35\u0E49\u0E2d\u0E22\u0E39\u0E48\u0E41\u0E25\u0E49\u0E27");
                } else if (book.bahtPrice == 0) {
                    dialog.getBook(book);
                } else {
                    BookCellAdapter.addBookToCartFor(dialog, book);
                }
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture, such as one taken over by a scrolling parent, only restores the
            // icon, so no purchase starts.
            this.holder.buttonImage.setImageDrawable(this.dialog.activity.getResources().getDrawable(R.drawable.book_icon));
            this.holder.buttonImage.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        return false;
    }
}
