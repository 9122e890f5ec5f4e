/*
 * Applies the tapped row's position as the orientation on the activity and stores it on the
 * current user. It also writes it to that user's row of the users table, then closes the dialog.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;

import com.artifex.mupdf.ASKMuPDFActivity;
import com.belroto.meb.GlobalVariables;

/**
 * Applies the chosen orientation and keeps it in the user's row.
 */
public final class OrientationItemClickListener implements AdapterView.OnItemClickListener
{
    private final ASKMuPDFActivity activity;

    public OrientationItemClickListener(ASKMuPDFActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        ASKMuPDFActivity.setOrientation(activity, position);
        activity.setOrientationMode(position);
        GlobalVariables.currentUser.orientationMode = position;
        // The database is opened writable for this one update and is closed in finally, even if
        // execSQL throws.
        SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
        try
        {
            // The row index itself is stored, so rows 0, 1 and 2 are saved as 0, 1 and 2.
            db.execSQL("UPDATE users SET orientation = ? WHERE user_name = ?;", new Object[] { position, GlobalVariables.currentUser.userName });
        }
        finally
        {
            db.close();
        }
        ASKMuPDFActivity.getOrientationDialog(activity).dismiss();
    }
}
