package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.StoreBookMagazineMainActivity;

/**
 * A row of the overview's package dialog. Row 0 is the single issue: an owned issue is refused,
 * a free one is requested, any other goes to the cart. A later row is a subscription package:
 * the issues left on the current subscription are checked first, and the reply goes on with it.
 */
public final class PackageItemClickListener implements AdapterView.OnItemClickListener
{
    private StoreBookMagazineMainActivity activity;

    public PackageItemClickListener(StoreBookMagazineMainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        SubscriptionPackage[] packages = StoreBookMagazineMainActivity.getSubscriptionPackages(activity);
        BookItem book = packages[0].book;
        if (position > 0)
        {
            StoreBookMagazineMainActivity.setPendingBookIndex(activity, position);
            activity.checkSubscriptionIssueLeft(book.subsId);
        }
        else if (GlobalVariables.isAlreadyInShelf(book.bookId))
        {
            activity.showDialog("Book purchase failed", "You already have this Book \u0E04\u0E38\u0E13\u0E21\u0E35\u0E2b\u0E19\u0E31\u0E07\u0E2a\u0E37\u0E2d\u0E40\u0E25\u0E48\u0E21\u0E19\u0E35\u0E49\u0E2d\u0E22\u0E39\u0E48\u0E41\u0E25\u0E49\u0E27");
        }
        else if (book.bahtPrice == 0)
        {
            activity.requestFreeBook(book);
        }
        else
        {
            StoreBookMagazineMainActivity.addToCart(activity, book);
        }
        StoreBookMagazineMainActivity.getPackageDialog(activity).dismiss();
    }
}
