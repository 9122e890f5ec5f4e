/*
 * Starts a code search with the search box's current text when the keyboard's search action fires.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.belroto.meb.CameraTestActivity;

public final class ScannerSearchEditorActionListener implements TextView.OnEditorActionListener
{
    private CameraTestActivity activity;

    public ScannerSearchEditorActionListener(CameraTestActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        switch (actionId) {
        case EditorInfo.IME_ACTION_SEARCH:
            String result_string = activity.searchEditText.getText().toString();
            CameraTestActivity.searchByCode(activity, result_string);
            return true;
        }

        // Returning false for any other action lets the default editor handling run. The true
        // above marks the search as handled.
        return false;
    }
}
