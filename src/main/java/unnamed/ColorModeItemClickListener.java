/*
 * Maps the tapped row to its key in colorModeKeys, whose order matches the dialog rows, then
 * stores it, applies it and closes the dialog.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * Applies the chosen colour mode (applyColorMode keeps it in the user's row).
 */
public final class ColorModeItemClickListener implements AdapterView.OnItemClickListener
{
    private final ASKMuPDFActivity activity;

    public ColorModeItemClickListener(ASKMuPDFActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        String key = ASKMuPDFActivity.colorModeKeys[position];
        // The stored mode is what ColorModeAdapter compares against to mark the chosen row the
        // next time the dialog opens.
        ASKMuPDFActivity.setColorMode(activity, key);
        ASKMuPDFActivity.applyColorMode(activity, key);
        ASKMuPDFActivity.getColorModeDialog(activity).dismiss();
    }
}
