package unnamed;

import android.view.KeyEvent;
import android.view.View;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * Enter in the search field searches forward.
 */
public final class SearchKeyListener implements View.OnKeyListener
{
    private final ASKMuPDFActivity activity;

    public SearchKeyListener(ASKMuPDFActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event)
    {
        if (keyCode != KeyEvent.KEYCODE_ENTER)
        {
            return false;
        }
        // The key's release is taken too, so the field does not also send its Done action.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            activity.startPageTask(1);
        }
        return true;
    }
}
