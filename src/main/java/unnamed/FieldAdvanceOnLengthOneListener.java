/*
 * Gives the bank-account entry on OwnPayActivity an auto-advance from the second part to the
 * third, reading both fields directly from the activity.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

import com.belroto.meb.OwnPayActivity;

// moves the focus to the next field when the second field has length of 1
public final class FieldAdvanceOnLengthOneListener implements View.OnKeyListener {
    private OwnPayActivity activity;

    public FieldAdvanceOnLengthOneListener(final OwnPayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        // Delete is left out so erasing down to one character does not jump ahead. Returning false
        // lets the field still handle the key.
        if (keyCode != KeyEvent.KEYCODE_DEL) {
            int length = activity.bankAccountPart2.getText().length();
            if (length == 1) {
                activity.bankAccountPart3.requestFocus();
            }
        }
        return false;
    }
}
