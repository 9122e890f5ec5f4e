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
 * Shared rows of the reader's choice dialogs: each row has its icon and label, and the chosen one
 * is marked.
 */
public abstract class ChoiceRowAdapter extends ArrayAdapter<String>
{
    protected final ASKMuPDFActivity activity;
    private final int[] icons;

    protected ChoiceRowAdapter(Context context, ASKMuPDFActivity activity, String[] labels, int[] icons)
    {
        super(context, R.layout.orientationrowlayout, labels);
        this.activity = activity;
        this.icons = icons;
    }

    /** Whether the row at this position is the activity's current choice. */
    protected abstract boolean isChosen(int position);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        View row = LayoutInflater.from(getContext()).inflate(R.layout.orientationrowlayout, parent, false);
        ((ImageView) row.findViewById(R.id.orientationIcon)).setImageResource(icons[position]);
        ((TextView) row.findViewById(R.id.orientationTextView)).setText(getItem(position));
        row.setBackgroundColor(isChosen(position) ? Color.LTGRAY : Color.TRANSPARENT);
        return row;
    }
}
