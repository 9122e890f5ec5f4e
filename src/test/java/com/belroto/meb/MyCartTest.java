/*
 * Tests the cart screen over the shared GlobalVariables.cart after reader2 signs in. Two books are
 * put in the cart before MyCartActivity is built, and the test checks the total text, the
 * totalPrice extra on the checkout intent, removal of rows one at a time, and the toast shown when
 * checkout is pressed on an empty cart.
 */
package com.belroto.meb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.BookItem;

/** The cart (MyCartActivity): its rows, the total, removing and checking out. */
@RunWith(AppTestRunner.class)
public class MyCartTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        stubserver.StubServer.reset();
        TestSupport.signIn("reader2", "secret2");
    }

    /**
     * Only the id, name and price are set, since the cart rows and the total read only these.
     */
    private static BookItem book(int id, String name, double price) {
        BookItem b = new BookItem(id);
        b.bookName = name;
        b.bahtPrice = price;
        return b;
    }

    @Test
    public void removeUpdatesTheTotalAndAnEmptyCartCannotCheckOut() {
        // 250 + 99.5 gives the 349.5 shown in the total and sent to checkout.
        GlobalVariables.cart.addItem(book(109, "History of Print", 250));
        GlobalVariables.cart.addItem(book(110, "Travel Notes", 99.5));
        MyCartActivity cart = Robolectric.buildActivity(MyCartActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyCartActivity.class)).setup().get();
        TextView total = (TextView) cart.findViewById(R.id.text_totalamount);
        assertEquals("Total amount : 349.5 baht", total.getText().toString());

        cart.findViewById(R.id.button_apply).performClick();
        Intent checkOut = shadowOf(cart).getNextStartedActivity();
        assertEquals(349.5, checkOut.getDoubleExtra("totalPrice", 0), 0.0);

        ListView rows = (ListView) cart.findViewById(R.id.list_cartitem);
        // Each click on row 0's add_button removes that book, so the cart goes from 2 to 1 to 0
        // items and the total then reads "0" with no decimal part.
        for (int n = 2; n > 0; n--) {
            rows.getAdapter().getView(0, null, rows).findViewById(R.id.add_button).performClick();
            assertEquals(n - 1, GlobalVariables.cart.items.size());
        }
        assertEquals("Total amount : 0 baht", total.getText().toString());
        cart.findViewById(R.id.button_apply).performClick();
        assertEquals("No book in cart", ShadowToast.getTextOfLatestToast());
    }
}
