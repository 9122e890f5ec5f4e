/*
 * Opens the store book behind a tapped list row in the activity. It marks the book as opened when
 * that succeeds and shows a short toast when opening throws.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.belroto.meb.CopyOfCameraTestActivity;

import java.io.IOException;

public final class ItemClickHandler implements AdapterView.OnItemClickListener
{
    private CopyOfCameraTestActivity activity;

    public ItemClickHandler(CopyOfCameraTestActivity activity)
    {
        this.activity = activity;
    }

    /**
     * HOOK Please customize your action when click on a item here
     */
    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id)
    {
        StoreBookItem item = (StoreBookItem) activity.itemList.getItemAtPosition(position);
        try
        {
            if (item.filePath != null)
            {
                // A book with a local file passes its path and score. A book without one is opened
                // with a null path and a score of -1.
                activity.openBook(item.bookId, item.filePath, item.score);
            }
            else
            {
                activity.openBook(item.bookId, null, -1);
            }
            
            // Reached only when openBook returned without throwing, so a failed open does not set
            // the flag.
            CopyOfCameraTestActivity.setBookOpened(activity, true);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Toast.makeText(view.getContext(), "Could not open the book", Toast.LENGTH_SHORT).show();
        }
    }
}
