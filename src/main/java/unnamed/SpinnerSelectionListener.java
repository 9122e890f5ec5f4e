/*
 * Records the spinner's chosen position on the BookCellAdapter dialog, where other code reads
 * selectedPosition. Clearing the selection leaves the last stored position in place.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.belroto.meb.GlobalVariables;

final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    private BookCellAdapter dialog;

    SpinnerSelectionListener(final BookCellAdapter dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onItemSelected(final AdapterView<?> parent, final View view,
                                     final int position, final long id) {
        // This runs on every selection, including the one the spinner makes when first laid out.
        this.dialog.selectedPosition = position;
        String message = "seclected:" + this.dialog.selectedPosition;
        GlobalVariables.logDebug();
    }

    @Override
    public final void onNothingSelected(final AdapterView<?> parent) {
    }
}
