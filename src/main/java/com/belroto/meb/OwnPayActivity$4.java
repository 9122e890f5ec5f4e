package com.belroto.meb;

import android.view.View;

/**
 * Buy button handler. It checks the account parts and then the e-mail before calling
 * submitPayment. Name and mobile are never checked.
 */
class OwnPayActivity$4 implements View.OnClickListener {
    private OwnPayActivity activity;

    OwnPayActivity$4(OwnPayActivity ownPayActivity) {
        this.activity = ownPayActivity;
    }

    @Override
    public void onClick(View v) {
        // Account parts need 3, 1 and 5 digits; the last part may not have 0, 2 or 3 digits.
        if (this.activity.bankAccountPart1.getText() != null && !this.activity.bankAccountPart1.getText().equals("") && this.activity.bankAccountPart1.getText().length() == 3 && this.activity.bankAccountPart2.getText() != null && !this.activity.bankAccountPart2.getText().equals("") && this.activity.bankAccountPart2.getText().length() == 1 && this.activity.bankAccountPart3.getText() != null && !this.activity.bankAccountPart3.getText().equals("") && this.activity.bankAccountPart3.getText().length() == 5 && this.activity.bankAccountPart4.getText() != null && !this.activity.bankAccountPart4.getText().equals("") && this.activity.bankAccountPart4.getText().length() != 0 && this.activity.bankAccountPart4.getText().length() != 2 && this.activity.bankAccountPart4.getText().length() != 3) {
            // E-mail is checked only for emptiness, not format.
            if (this.activity.emailInput.getText() == null || this.activity.emailInput.getText().toString().equals("")) {
                this.activity.showAlertMessage("please enter your e-mail");
            } else {
                this.activity.submitPayment();
            }
        } else {
            this.activity.showAlertMessage("please enter your bank account");
        }
    }
}
