package unnamed;

import android.view.View;
import android.widget.RadioGroup;

import com.belroto.meb.MyCartActivity;

/**
 * Pay@All payment choice in the cart: the checked radio's tag is the method code that
 * checkoutWithMethod sends (the cart starts with "11").
 */
public final class PaymentOptionListener implements RadioGroup.OnCheckedChangeListener {
    private final MyCartActivity activity;

    public PaymentOptionListener(final MyCartActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(final RadioGroup group, final int checkedId) {
        View radio = group.findViewById(checkedId);
        if (radio != null && radio.getTag() != null) {
            activity.mode = radio.getTag().toString();
        }
    }
}
