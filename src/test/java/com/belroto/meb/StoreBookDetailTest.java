/*
 * Tests StoreBookDetailActivity for single books, subscription magazines, owned and free books,
 * guests, review paging and the publisher and category links, all against a reset stub server.
 * Each test signs in, then open builds the screen from an intent and waits until canHandleClick
 * reports it ready, so taps are not made before the book's data arrives. Replies come in the
 * background, so dialogTitled and started poll for the dialog or the activity start that a tap
 * leads to. Cart and shelf results are checked through GlobalVariables and the stub server.
 */
package com.belroto.meb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.BookItem;

/** One book's page (StoreBookDetailActivity) as the store lists and the scanner open it. */
@RunWith(AppTestRunner.class)
public class StoreBookDetailTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.startServer();
        stubserver.StubServer.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Waits up to 10 seconds for canHandleClick, so later taps meet a screen whose book data has
     * loaded.
     */
    private StoreBookDetailActivity open(Intent intent) {
        StoreBookDetailActivity a = Robolectric.buildActivity(StoreBookDetailActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> StoreBookDetailActivity.canHandleClick(a), 10000);
        return a;
    }

    /**
     * The plain store path: only a bookId extra.
     */
    private StoreBookDetailActivity open(int bookId) {
        return open(new Intent(app, StoreBookDetailActivity.class).putExtra("bookId", bookId));
    }

    private static String text(StoreBookDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Polls until the latest alert has this exact title; an older dialog with another title does
     * not end the wait.
     */
    private static AlertDialog dialogTitled(String title) {
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The screen the activity started last (dialog buttons act through the main looper). */
    private static String started(StoreBookDetailActivity a) {
        // peek leaves the intent queued, so the get that follows returns that same start.
        TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null, 5000);
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void paidBookGoesIntoTheCart() throws Exception {
        TestSupport.signIn("reader2", "secret2");
        StoreBookDetailActivity a = open(109);
        assertEquals("History of Print", text(a, R.id.detailTextViewTitle));
        // The shown price is 250 baht and the saving 50 baht; the cart check below expects the
        // 250.
        assertEquals("250 baht", text(a, R.id.TextViewPriceBaht));
        assertEquals("50 baht", text(a, R.id.TextViewYouSave));

        a.findViewById(R.id.ButtonBuy).performClick();
        // The positive button of the added-to-cart dialog leads to MyCartActivity.
        dialogTitled("Success add book to cart").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(109, GlobalVariables.cart.items.get(0).bookId);
        // Zero tolerance: the cart must hold exactly the shown price.
        assertEquals(250.0, GlobalVariables.cart.items.get(0).bahtPrice, 0.0);
        assertEquals(MyCartActivity.class.getName(), started(a));
    }

    @Test
    public void freeBookReachesTheShelf() throws Exception {
        TestSupport.signIn("reader2", "secret2");
        StoreBookDetailActivity a = open(107);
        assertEquals("FREE", text(a, R.id.TextViewPriceBaht));

        a.findViewById(R.id.ButtonBuy).performClick();
        dialogTitled("Success get book");
        // A free book is owned on the server at once; no cart step is involved.
        assertTrue(stubserver.StubServer.owns("reader2", 107));
        // The result intent asks the caller, through this message, to recheck the user's books.
        assertEquals("checkIsMyBooksValidAsync", shadowOf(a).getResultIntent().getStringExtra("message"));
    }

    @Test
    public void ownedBookIsNotSoldAgain() throws Exception {
        TestSupport.signIn("reader1", "secret1");
        GlobalVariables.bookMap = new HashMap<>(); // as the shelf's sync leaves it
        GlobalVariables.bookMap.put(101, new BookItem(101));
        // With book 101 in bookMap the screen treats it as owned and shows the shelf button.
        StoreBookDetailActivity a = open(101);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ButtonShelf).getVisibility());

        a.findViewById(R.id.ButtonBuy).performClick();
        dialogTitled("Book purchase failed");
        // A refused purchase adds nothing to the cart.
        assertTrue(GlobalVariables.cart.items.isEmpty());
    }

    @Test
    public void subscriptionPackageGoesIntoTheCart() throws Exception {
        TestSupport.signIn("reader2", "secret2");
        StoreBookDetailActivity a = open(108);
        a.findViewById(R.id.ButtonSubscribe).performClick();
        // packages fills in once the package list arrives; only then does the chooser dialog exist
        // to click.
        TestSupport.waitFor(() -> a.packages != null, 10000);
        // Picks the second package in the chooser.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        dialogTitled("Success add book to cart");
        BookItem pack = GlobalVariables.cart.items.get(0);
        assertTrue(pack.isSubscription);
        // The chosen package's id and price are carried into the cart item, which is marked as a
        // subscription.
        assertEquals(3012, pack.subsPackageId);
        assertEquals(450.0, pack.bahtPrice, 0.0);
    }

    @Test
    public void scannedSubscriptionPromoIsRedeemedThenRenewalCountsIssuesLeft() throws Exception {
        TestSupport.signIn("reader2", "secret2");
        // A scanned promo: the extras carry the code, a zero price, the subscription flag, the
        // package and the article code, so the screen offers a request instead of a sale.
        StoreBookDetailActivity a = open(new Intent(app, StoreBookDetailActivity.class).putExtra("bookId", 108)
                .putExtra("promo_code", "SUBSPROMO0000301").putExtra("book_baht_price", 0.0)
                .putExtra("promo_code_subscription", true).putExtra("subs_package_id", 3011)
                .putExtra("article_code", "ART108"));
        a.findViewById(R.id.ButtonRequest).performClick();
        dialogTitled("Success get book");

        // A fresh screen for the same magazine must learn from the server that the redeemed
        // package has 3 issues left.
        StoreBookDetailActivity again = open(108);
        TestSupport.waitFor(() -> again.remainingSubscriptionBooks == 3, 10000);
        again.findViewById(R.id.ButtonSubscribe).performClick();
        AlertDialog renew = ShadowAlertDialog.getLatestAlertDialog();
        // The spaces around 3 keep a count such as 30 or 13 from matching.
        assertTrue(shadowOf(renew).getMessage().toString().contains(" 3 "));
    }

    @Test
    public void publisherAndCategoryOpenTheirBookLists() throws Exception {
        TestSupport.signIn("reader1", "secret1");
        StoreBookDetailActivity a = open(101);
        a.findViewById(R.id.detailTextViewPublisher).performClick();
        // Each tap starts one list screen, read from the queue right away; pageCache and pageId
        // choose what it lists.
        Intent list = shadowOf(a).getNextStartedActivity();
        assertEquals(StoreTabSectionViewActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("publisher", list.getStringExtra("pageCache"));
        assertEquals(501, list.getIntExtra("pageId", 0));

        a.findViewById(R.id.TextViewCategory).performClick();
        list = shadowOf(a).getNextStartedActivity();
        assertEquals("category", list.getStringExtra("pageCache"));
        assertEquals(11, list.getIntExtra("pageId", 0));
        assertEquals("Novels", list.getStringExtra("pageName"));
    }

    @Test
    public void reviewsLoadPageByPage() throws Exception {
        TestSupport.signIn("reader1", "secret1");
        StoreBookDetailActivity a = open(101);
        ListView reviews = (ListView) a.findViewById(R.id.commentListView);
        // The first page holds 10 reviews; while more remain, the load-more button stays visible.
        TestSupport.waitFor(() -> reviews.getAdapter().getCount() == 10, 10000);
        View more = a.findViewById(R.id.ButtonLoadMoreComment);
        assertEquals(View.VISIBLE, more.getVisibility());

        more.performClick();
        // The next page brings the total to 12, and with nothing left the button is gone.
        TestSupport.waitFor(() -> reviews.getAdapter().getCount() == 12, 10000);
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void guestMustLogInBeforeBuying() throws Exception {
        TestSupport.signIn("mebuser-guest01", "guest01");
        StoreBookDetailActivity a = open(109);
        a.findViewById(R.id.ButtonBuy).performClick();

        // A guest gets the Not Login dialog; its neutral button opens the launcher's login rather
        // than adding to the cart.
        dialogTitled("Not Login").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertFalse(GlobalVariables.cart.items.size() > 0);
        assertEquals(AskbookandroidActivity.class.getName(), started(a));
    }
}
