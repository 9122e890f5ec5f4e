/*
 * Gives the bank-account entry on OwnPayActivity an auto-advance from the first part to the
 * second, reading both fields directly from the activity.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;

import com.belroto.meb.OwnPayActivity;

// moves the focus to next field when the first field reaches 3 characters
public final class FieldAdvanceOnLengthThreeListener implements View.OnKeyListener {
    private OwnPayActivity activity;

    public FieldAdvanceOnLengthThreeListener(final OwnPayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        // The length is read before this key reaches the field, so it jumps only once three
        // characters are present. Delete is left out so erasing does not move focus.
        if (keyCode != KeyEvent.KEYCODE_DEL) {
            int length = activity.bankAccountPart1.getText().length();
            if (length == 3) {
                activity.bankAccountPart2.requestFocus();
            }
        }
        return false;
    }
}
