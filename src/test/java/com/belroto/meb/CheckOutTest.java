/*
 * Puts book 109 at 250 baht in the signed-in reader's cart and opens checkout with a matching
 * totalPrice, then picks a payment radio button and presses pay. Counter service goes to the
 * server first, so its test waits for the started activity. It then checks the payment page URL
 * and that an order exists while the book is still not owned. Bank transfer starts OwnPayActivity
 * directly on the click, so no wait is needed.
 */
package com.belroto.meb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import unnamed.BookItem;

/** Checking out (CheckOutActivity) as the cart opens it; the billing stand-in leaves orders unpaid. */
@RunWith(AppTestRunner.class)
public class CheckOutTest {
    private CheckOutActivity checkOut;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        stubserver.StubServer.reset();
        TestSupport.signIn("reader2", "secret2");
        BookItem book = new BookItem(109);
        book.bahtPrice = 250;
        GlobalVariables.cart.addItem(book);
        // totalPrice carries the same 250 as the cart item's price.
        checkOut = Robolectric.buildActivity(CheckOutActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CheckOutActivity.class).putExtra("totalPrice", 250.0))
                .setup().get();
    }

    @Test
    public void counterServiceOrderOpensThePaymentPageAndStaysUnpaid() {
        ((RadioButton) checkOut.findViewById(R.id.checkOutCounterServiceRadio)).setChecked(true);
        checkOut.findViewById(R.id.checkOutPayButton).performClick();
        TestSupport.waitFor(() -> shadowOf(checkOut).peekNextStartedActivity() != null, 10000);

        Intent page = shadowOf(checkOut).getNextStartedActivity();
        assertEquals(WebViewClientActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("paysbuyURL").contains("method=6"));
        assertTrue(stubserver.StubServer.latestOrder("reader2") != null);
        // An order is recorded but the book stays unowned, since nothing here completes the
        // payment.
        assertFalse(stubserver.StubServer.owns("reader2", 109));
    }

    @Test
    public void bankTransferOpensOwnPay() {
        ((RadioButton) checkOut.findViewById(R.id.checkOutAtmBankingRadio)).setChecked(true);
        checkOut.findViewById(R.id.checkOutPayButton).performClick();
        assertEquals(OwnPayActivity.class.getName(), shadowOf(checkOut).getNextStartedActivity().getComponent().getClassName());
    }
}
