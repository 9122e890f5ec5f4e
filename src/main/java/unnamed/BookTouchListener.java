package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;
import com.belroto.meb.StoreBookMagazineMainActivity;

/**
 * The buy icon and price of a cell in the book and magazine overview. It shows a pressed icon
 * while touched and starts the purchase on release: a magazine asks for its subscription packages
 * (the package dialog, or the single issue when there are none); any other item must be readable,
 * not owned, and is then requested for free at price 0 or put into the cart.
 */
public final class BookTouchListener implements View.OnTouchListener
{
    private StoreBookMagazineMainActivity activity;
    private final ImageView buyButton;
    private final BookItem item;

    public BookTouchListener(StoreBookMagazineMainActivity activity, ImageView buyButton, BookItem item)
    {
        this.activity = activity;
        this.buyButton = buyButton;
        this.item = item;
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent event)
    {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN)
        {
            buyButton.setImageResource(R.drawable.book_icon_down);
        }
        else if (action == MotionEvent.ACTION_UP)
        {
            buyButton.setImageResource(R.drawable.book_icon);
            if (item.isMagazine)
            {
                activity.loadSubscriptionDetails(item);
            }
            else if (!StoreBookMagazineMainActivity.isBookSupported(activity, item))
            {
                return false;
            }
            else if (GlobalVariables.isAlreadyInShelf(item.bookId))
            {
                activity.showDialog("Book purchase failed", "You already have this Book \u0E04\u0E38\u0E13\u0E21\u0E35\u0E2b\u0E19\u0E31\u0E07\u0E2a\u0E37\u0E2d\u0E40\u0E25\u0E48\u0E21\u0E19\u0E35\u0E49\u0E2d\u0E22\u0E39\u0E48\u0E41\u0E25\u0E49\u0E27");
            }
            else if (item.bahtPrice == 0)
            {
                activity.requestFreeBook(item);
            }
            else
            {
                StoreBookMagazineMainActivity.addToCart(activity, item);
            }
        }
        else if (action == MotionEvent.ACTION_CANCEL)
        {
            buyButton.setImageResource(R.drawable.book_icon);
        }
        return false;
    }
}
