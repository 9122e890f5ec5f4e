/*
 * Reacts to each edit of the search text. The two buttons from getHistoryBackButton and
 * getHistoryForwardButton are enabled exactly while the text is non-empty, and a stored hit whose
 * text differs from the new text is discarded.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * The search step buttons work only with text to search for; new text drops the shown hit.
 */
public final class SearchTextWatcher implements TextWatcher
{
    private final ASKMuPDFActivity activity;

    public SearchTextWatcher(ASKMuPDFActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable s)
    {
        boolean haveText = s.toString().length() > 0;
        ASKMuPDFActivity.getHistoryBackButton(activity).setEnabled(haveText);
        ASKMuPDFActivity.getHistoryForwardButton(activity).setEnabled(haveText);
        // A stored hit survives when the text still equals its text, for example after deleting a
        // word and typing it back. With no stored hit, the edit only updates the buttons.
        if (SearchResult.lastResult != null && !s.toString().equals(SearchResult.lastResult.text))
        {
            SearchResult.lastResult = null;
            ASKMuPDFActivity.getReaderView(activity).d();
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
}
