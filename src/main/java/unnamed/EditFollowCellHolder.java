/*
 * Caches a followed-item row's name text and unfollow button; the constructor ignores its activity
 * argument.
 */
package unnamed;

import android.widget.Button;
import android.widget.TextView;

import com.belroto.meb.StoreMyFollowBookActivity;

public final class EditFollowCellHolder
{

    public Button unfollowButton;
    public TextView titleView;

	EditFollowCellHolder(final StoreMyFollowBookActivity activity)
    {
    }
}
