/*
 * Gives the bank-account entry on OwnPayActivity an auto-advance from the third part to the
 * fourth, reading both fields directly from the activity.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

import com.belroto.meb.OwnPayActivity;

// moves the cursor to the next field when the third field length is 5
public final class FieldAdvanceOnLengthFiveListener implements View.OnKeyListener {
    private OwnPayActivity activity;

    public FieldAdvanceOnLengthFiveListener(final OwnPayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        // The listener runs before the field handles the key, so it reads the length before this
        // key's character is added. Returning false lets the field still handle the key.
        if (keyCode != KeyEvent.KEYCODE_DEL) {
            int length = activity.bankAccountPart3.getText().length();
            if (length == 5) {
                activity.bankAccountPart4.requestFocus();
            }
        }
        return false;
    }
}
