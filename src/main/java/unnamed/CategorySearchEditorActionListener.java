/*
 * Handles the filter box's editor action by hiding the keyboard and running the same filtering as
 * CategorySearchTextWatcher on the box's current text.
 */
package unnamed;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.belroto.meb.StoreCategoryActivity;

/**
 * The search or done key (or Enter) in the category filter box hides the keyboard and filters the
 * grid by the typed text.
 */
public final class CategorySearchEditorActionListener implements TextView.OnEditorActionListener
{
    private StoreCategoryActivity activity;

    public CategorySearchEditorActionListener(StoreCategoryActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // event is null for IME actions that do not come from a key, so it is checked before its
        // key code is read.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
        {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.searchBox.getWindowToken(), 0);
            // A fresh watcher is built only to reuse its filtering, since it holds nothing but the
            // activity.
            new CategorySearchTextWatcher(activity).afterTextChanged(activity.searchBox.getText());
            // Returning true consumes the action.
            return true;
        }
        return false;
    }
}
