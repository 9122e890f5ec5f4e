/*
 * On the keyboard's Done action, starts a forward page search through startPageTask(1).
 */
package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * The keyboard's Done key searches forward.
 */
public final class SearchEditorActionListener implements TextView.OnEditorActionListener
{
    private final ASKMuPDFActivity activity;

    public SearchEditorActionListener(ASKMuPDFActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            activity.startPageTask(1);
        }
        // Returning false even after handling lets the editor go on with its default Done
        // behaviour, such as closing the keyboard.
        return false;
    }
}
