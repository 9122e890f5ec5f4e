/*
 * Shows followed items as rows, each with a name and an unfollow button. Recycled rows are reused
 * through an EditFollowCellHolder kept in each row's tag. Each bind gives the button a listener
 * that holds that row's FollowEntry. A click passes the entry's id and path to the activity's
 * deleteFollow. The adapter never removes the entry from items itself.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;
import com.belroto.meb.StoreMyFollowBookActivity;

import java.util.ArrayList;

public final class EditFollowAdapter extends ArrayAdapter {
	/**
	 * The same list object given to the base class, so the entries the base class counts are the
	 * ones getView reads by position.
	 */
	private ArrayList items;
	private Context context;
	private StoreMyFollowBookActivity activity;
	
	public EditFollowAdapter(StoreMyFollowBookActivity storemyfollowbookactivity, Context context, ArrayList arraylist) {
		super(context, R.layout.epubfontrowlayout, arraylist);
		items = arraylist;
		this.context = context;
		activity = storemyfollowbookactivity;
	}
	
	public final View getView(int i, View view, ViewGroup viewgroup) {
		String message = "EditFollowAdapter getView resource " + ((FollowEntry) items.get(i)).id + " " + ((FollowEntry) items.get(i)).path + " " + ((FollowEntry) items.get(i)).name;
		GlobalVariables.logDebug();
		LayoutInflater layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		EditFollowCellHolder editfollowcellholder;
		View rowView;
		// A null view means there is no recycled row. The layout is chosen by tablet or phone, and
		// the holder is built only for a newly inflated row.
		if (view == null) {
			if (GlobalVariables.isTablet(activity.getBaseContext())) {
				rowView = layoutinflater.inflate(R.layout.editfollowrowlayouttablet, viewgroup, false);
			} else {
				rowView = layoutinflater.inflate(R.layout.editfollowrowlayout, viewgroup, false);
			}
			editfollowcellholder = new EditFollowCellHolder(activity);
			editfollowcellholder.titleView = (TextView) rowView.findViewById(R.id.followNameTextView);
			editfollowcellholder.unfollowButton = (Button) rowView.findViewById(R.id.ButtonFollow);
			rowView.setTag(editfollowcellholder);
		} else {
			rowView = view;
			editfollowcellholder = (EditFollowCellHolder) view.getTag();
		}
		// Binding runs for new and recycled rows alike, so the name and listener are always reset.
		// Otherwise a recycled row would keep the previous entry's listener and unfollow the wrong
		// item.
		FollowEntry followentry = (FollowEntry) items.get(i);
		editfollowcellholder.titleView.setText(followentry.name);
		editfollowcellholder.unfollowButton.setOnClickListener(new UnfollowClickListener(this, followentry));
		return rowView;
	}

	public static StoreMyFollowBookActivity getActivity(EditFollowAdapter adapter) {
		return adapter.activity;
	}

	public static class UnfollowClickListener implements View.OnClickListener
	{
		private EditFollowAdapter adapter;
		private final FollowEntry item;

		public UnfollowClickListener(EditFollowAdapter paramEditFollowAdapter, FollowEntry paramFollowEntry)
		{
			this.adapter = paramEditFollowAdapter;
			this.item = paramFollowEntry;
		}

		// removes the follow entry of this row through the owning activity
		@Override
		public void onClick(View paramView)
		{
			EditFollowAdapter.getActivity(adapter).deleteFollow(item.id, item.path);
		}
	}
}
