/*
 * Tests the bank-transfer payment form after reader2 signs in with a 250-baht book in the cart.
 * The account helper fills the four account-number fields and presses send. A valid account swaps
 * the submit form for the result form, which shows the parts joined by hyphens and the total; an
 * account with a short part is refused with a toast, and the submit form stays on screen.
 */
package com.belroto.meb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import unnamed.BookItem;

/** Paying by bank transfer (OwnPayActivity), as checkout opens it. */
@RunWith(AppTestRunner.class)
public class OwnPayTest {
    private OwnPayActivity form;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        stubserver.StubServer.reset();
        TestSupport.signIn("reader2", "secret2");
        BookItem book = new BookItem(109);
        book.bahtPrice = 250;
        GlobalVariables.cart.addItem(book);
        form = Robolectric.buildActivity(OwnPayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OwnPayActivity.class)).setup().get();
    }

    /**
     * parts must hold four strings, one for each account field in order.
     */
    private void account(String... parts) {
        int[] ids = {R.id.bankAccountEditText1, R.id.bankAccountEditText2, R.id.bankAccountEditText3, R.id.bankAccountEditText4};
        for (int i = 0; i < 4; i++) {
            ((EditText) form.findViewById(ids[i])).setText(parts[i]);
        }
        form.findViewById(R.id.ownpaySendButton).performClick();
    }

    @Test
    public void goodAccountShowsTheTransferDetails() {
        account("123", "4", "56789", "0");
        // The result form appears only after the server answers, so the test waits up to 10 s for
        // it.
        TestSupport.waitFor(() -> form.findViewById(R.id.ownpayResultForm).getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.GONE, form.findViewById(R.id.ownpaySubmitForm).getVisibility());
        assertEquals("123-4-56789-0", ((TextView) form.findViewById(R.id.ownpayResultBankAccountTextView)).getText().toString());
        // Only the "250." prefix is checked, so the number of decimals is left open.
        assertTrue(((TextView) form.findViewById(R.id.ownpayResultTotalAmountTextView)).getText().toString().startsWith("250."));
    }

    @Test
    public void accountWithAShortPartIsRefused() {
        // The third part has four digits instead of the five in the accepted example, which is
        // enough to refuse the account before anything is sent.
        account("123", "4", "5678", "0");
        assertEquals("please enter your bank account", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, form.findViewById(R.id.ownpaySubmitForm).getVisibility());
    }
}
