package unnamed;

import android.content.Context;

import com.artifex.mupdf.ASKMuPDFActivity;
import com.belroto.meb.R;

/**
 * Rows of the orientation dialog (Auto, Portrait, Landscape); the chosen one is marked.
 */
public final class OrientationAdapter extends ChoiceRowAdapter
{
    private static final int[] ICONS = { R.drawable.icon_auto_s, R.drawable.icon_phone_w_camera_s, R.drawable.icon_rotate_s };

    public OrientationAdapter(Context context, ASKMuPDFActivity activity, String[] labels)
    {
        super(context, activity, labels, ICONS);
    }

    @Override
    protected final boolean isChosen(int position)
    {
        return position == ASKMuPDFActivity.getOrientation(activity);
    }
}
