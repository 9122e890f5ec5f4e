package unnamed;

import android.content.Context;

import com.artifex.mupdf.ASKMuPDFActivity;
import com.belroto.meb.R;

/**
 * Rows of the colour mode dialog (Day, Sepia, Night, as ASKMuPDFActivity.colorModeKeys); the chosen
 * one is marked.
 */
public final class ColorModeAdapter extends ChoiceRowAdapter
{
    private static final int[] ICONS = { R.drawable.icon_normal_box_s, R.drawable.icon_tan_box_s, R.drawable.icon_night_box_s };

    public ColorModeAdapter(Context context, ASKMuPDFActivity activity, String[] labels)
    {
        super(context, activity, labels, ICONS);
    }

    @Override
    protected final boolean isChosen(int position)
    {
        return ASKMuPDFActivity.colorModeKeys[position].equals(ASKMuPDFActivity.getColorMode(activity));
    }
}
