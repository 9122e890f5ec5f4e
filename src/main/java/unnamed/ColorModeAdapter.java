package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.artifex.mupdf.ASKMuPDFActivity;
import com.belroto.meb.R;

/**
 * Rows of the colour mode dialog (Day, Sepia, Night, as ASKMuPDFActivity.colorModeKeys); the chosen
 * one is marked.
 */
public final class ColorModeAdapter extends ArrayAdapter<String>
{
    private static final int[] ICONS = { R.drawable.icon_normal_box_s, R.drawable.icon_tan_box_s, R.drawable.icon_night_box_s };
    private final ASKMuPDFActivity activity;

    public ColorModeAdapter(Context context, ASKMuPDFActivity activity, String[] labels)
    {
        super(context, R.layout.orientationrowlayout, labels);
        this.activity = activity;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        View row = LayoutInflater.from(getContext()).inflate(R.layout.orientationrowlayout, parent, false);
        ((ImageView) row.findViewById(R.id.orientationIcon)).setImageResource(ICONS[position]);
        ((TextView) row.findViewById(R.id.orientationTextView)).setText(getItem(position));
        boolean chosen = ASKMuPDFActivity.colorModeKeys[position].equals(ASKMuPDFActivity.getColorMode(activity));
        row.setBackgroundColor(chosen ? Color.LTGRAY : Color.TRANSPARENT);
        return row;
    }
}
