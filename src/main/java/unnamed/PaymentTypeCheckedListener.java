/*
 * Turns the checked payment radio button into a numeric payment method and stores it on the
 * CheckOutActivity through its static setter. It runs each time the group's checked button
 * changes, so the stored method always follows the latest choice. Afterwards it reads the stored
 * value back through the static getter.
 */
package unnamed;

import android.widget.RadioGroup;

import com.belroto.meb.CheckOutActivity;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;

public final class PaymentTypeCheckedListener implements RadioGroup.OnCheckedChangeListener {
    private CheckOutActivity activity;

    public PaymentTypeCheckedListener(final CheckOutActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(final RadioGroup group, final int checkedId) {
        // The credit card button and any unlisted id both give method 2. That includes -1, which
        // the group reports when its check is cleared. ATM/Internet banking maps to -1 (OwnPayActivity).
        switch (checkedId) {
            case R.id.checkOutCreditCardRadio:
                CheckOutActivity.setPaymentMethod(activity, 2);
                break;
            // Counter service is stored as 6 and the PaysBuy button as 1. Each case ends with
            // break, so exactly one method is set per change.
            case R.id.checkOutCounterServiceRadio:
                CheckOutActivity.setPaymentMethod(activity, 6);
                break;
            case R.id.checkOutPaysBuyRadio:
                CheckOutActivity.setPaymentMethod(activity, 1);
                break;
            case R.id.checkOutAtmBankingRadio:
                CheckOutActivity.setPaymentMethod(activity, -1);
                break;
            default:
                CheckOutActivity.setPaymentMethod(activity, 2);
                break;
        }
        String message = "onCheckedChanged " + CheckOutActivity.getPaymentMethod(activity);
        GlobalVariables.logInfo();
    }
}
