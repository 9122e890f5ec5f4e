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
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
        {
            activity.startPageTask(1);
            return true;
        }
        return false;
    }
}
