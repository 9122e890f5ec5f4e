/*
 * Binds CheckoutState entries to category rows laid out in a given number of columns. Each row
 * shows the trimmed label plus either a ">" marker, when the entry is selected, or a
 * Follow/Unfollow button whose state comes from the owning StoreCategoryActivity. A thumbnail file
 * on disk is decoded and fitted into a fixed box; while that file is missing, a spinner is shown
 * instead. The row background alternates per visual row. The button listeners keep only the
 * position and look up the entry through getItems when clicked.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;
import com.belroto.meb.StoreCategoryActivity;

import java.io.File;
import java.util.ArrayList;

public final class StoreCategoryCellAdapter extends ArrayAdapter
{
    /**
     * Must be a StoreCategoryActivity whenever an unselected entry is bound, because getView casts
     * it there.
     */
    private final Activity activity;
    private final ArrayList items;
    /**
     * Entries per visual row, used only for background striping; zero would make that division
     * throw.
     */
    private int columns = 1;

    public StoreCategoryCellAdapter(Activity activity, ArrayList arraylist, int columnCount)
    {
        super(activity, R.layout.storecategorycellrowlayout, arraylist);
        this.activity = activity;
        items = arraylist;
        columns = columnCount;
    }

    public static ArrayList getItems(StoreCategoryCellAdapter adapter)
    {
        return adapter.items;
    }

    public final View getView(int i, View view, ViewGroup viewgroup)
    {
        LayoutInflater layoutinflater;
        CategoryCellHolder categorycellholder;
        if(view == null)
        {
            layoutinflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(GlobalVariables.isTablet(activity))
                view = layoutinflater.inflate(R.layout.storecategorycellrowlayouttablet, viewgroup, false);
            else
                view = layoutinflater.inflate(R.layout.storecategorycellrowlayout, viewgroup, false);
            categorycellholder = new CategoryCellHolder();
            categorycellholder.titleView = (TextView)view.findViewById(R.id.textViewCategoryName);
            categorycellholder.subtitleView = (TextView)view.findViewById(R.id.textViewNext);
            categorycellholder.actionButton = (Button)view.findViewById(R.id.ButtonFollow);
            categorycellholder.thumbnail = (ImageView)view.findViewById(R.id.categoryIcon);
            categorycellholder.progressBar = (ProgressBar)view.findViewById(R.id.spinner);
            view.setTag(categorycellholder);
            // A layout without the button gets a new Button, so later calls on actionButton still
            // have a target. The two string comparisons are between fixed values and both are
            // false. So when the layout does have the button, it is hidden and also replaced by a
            // new Button that is not part of the row.
            if(categorycellholder.actionButton == null)
                categorycellholder.actionButton = new Button(activity);
            else
            if(!"ASK".equals("MNH") && !"CUB".equals("MNH"))
            {
                categorycellholder.actionButton.setVisibility(View.GONE);
                categorycellholder.actionButton = new Button(activity);
            }
        } else
        {
            categorycellholder = (CategoryCellHolder)view.getTag();
        }
        // The label must be non-null because it is trimmed. The subtitle is cleared first because
        // a recycled row may still show ">".
        categorycellholder.titleView.setText(((CheckoutState)items.get(i)).label.trim());
        categorycellholder.subtitleView.setText("");
        boolean flag = false;
        // selected is a Boolean that may be null, and null counts as not selected.
        if(((CheckoutState)items.get(i)).selected != null && ((CheckoutState)items.get(i)).selected.booleanValue())
        {
            flag = true;
            categorycellholder.subtitleView.setText(">");
            categorycellholder.subtitleView.setVisibility(View.VISIBLE);
            categorycellholder.actionButton.setVisibility(View.GONE);
        }
        if(!flag)
        {
            categorycellholder.subtitleView.setVisibility(View.GONE);
            categorycellholder.actionButton.setVisibility(View.VISIBLE);
            StoreCategoryActivity storecategoryactivity = (StoreCategoryActivity)activity;
            // Follow state is asked of the activity on every bind, so once it changes, the next
            // getView shows the new text. Below API level 11, different color resources are used.
            if(storecategoryactivity.isFollowed(((CheckoutState)items.get(i)).id))
            {
                categorycellholder.actionButton.setText("Unfollow");
                if(android.os.Build.VERSION.SDK_INT < 11)
                    categorycellholder.actionButton.setTextColor(activity.getResources().getColor(R.color.followbuttontextcolor_unfollow));
                else
                    categorycellholder.actionButton.setTextColor(activity.getResources().getColor(R.color.followbuttontextcolor_unfollow_v11));
                // A new listener is set on each bind, so a recycled row never keeps the previous
                // position's action.
                categorycellholder.actionButton.setOnClickListener(new UnfollowClickListener(this, storecategoryactivity, i));
            } else
            {
                categorycellholder.actionButton.setText("Follow");
                if(android.os.Build.VERSION.SDK_INT < 11)
                    categorycellholder.actionButton.setTextColor(activity.getResources().getColor(R.color.followbuttontextcolor_follow));
                else
                    categorycellholder.actionButton.setTextColor(activity.getResources().getColor(R.color.followbuttontextcolor_follow_v11));
                categorycellholder.actionButton.setOnClickListener(new FollowClickListener(this, storecategoryactivity, i));
            }
        }
        String thumbnailPath;
        // When enabled is true, the file comes from the publisher thumbnail directory and is named
        // by count. Otherwise it comes from the store thumbnail directory and is named by
        // priority. Example: enabled with count 12 gives publisherThumbnailDir + "small/12" plus
        // the fixed suffix.
        if(((CheckoutState)items.get(i)).enabled)
        {
            thumbnailPath = (new StringBuilder()).append(StoragePaths.publisherThumbnailDir).append("small/").append(((CheckoutState)items.get(i)).count).append(".jpgmeb").toString();
            (new StringBuilder()).append("file load: ").append(thumbnailPath).toString();
            GlobalVariables.logVerbose();
        } else
        {
            thumbnailPath = (new StringBuilder()).append(StoragePaths.storeThumbnailsDir).append("small/").append(((CheckoutState)items.get(i)).priority).append(".jpgmeb").toString();
        }
        File file = new File(thumbnailPath);
        // When the file is missing, the thumbnail is hidden and the spinner shown; the row changes
        // only when getView runs again.
        if(file.exists())
        {
            categorycellholder.progressBar.setVisibility(View.INVISIBLE);
            categorycellholder.thumbnail.setVisibility(View.VISIBLE);
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            categorycellholder.thumbnail.setImageBitmap(bitmap);
            int intrinsicHeight = categorycellholder.thumbnail.getDrawable().getIntrinsicHeight();
            int intrinsicWidth = categorycellholder.thumbnail.getDrawable().getIntrinsicWidth();
            // The box is 80 by 84 dp on phones and 90 by 115 dp on tablets, converted to pixels.
            int targetWidth = (int)GlobalVariables.dpToPx(80F, activity);
            int targetHeight = (int)GlobalVariables.dpToPx(84F, activity);
            if(GlobalVariables.isTablet(activity))
            {
                targetWidth = (int)GlobalVariables.dpToPx(90F, activity);
                targetHeight = (int)GlobalVariables.dpToPx(115F, activity);
            }
            // A zero image dimension would make the scaling below divide by zero. In that case, or
            // when the box height is zero, fixed sizes are used: 90 by 115 on tablets and 80 by 80
            // on phones, as raw pixels, not dp.
            if(intrinsicHeight == 0 || targetHeight == 0 || intrinsicWidth == 0)
            {
                if(GlobalVariables.isTablet(activity))
                {
                    targetHeight = 115;
                    targetWidth = 90;
                } else
                {
                    targetWidth = 80;
                    targetHeight = 80;
                }
            } else
            // compare aspect ratios without integer truncation
            if((long)intrinsicWidth * targetHeight > (long)targetWidth * intrinsicHeight)
                targetHeight = (intrinsicHeight * targetWidth) / intrinsicWidth;
            else
                targetWidth = (intrinsicWidth * targetHeight) / intrinsicHeight;
            (new StringBuilder()).append(((CheckoutState)items.get(i)).label).append(" w/h: ").append(targetWidth).append("/").append(targetHeight).toString();
            GlobalVariables.logDebug();
            // The fitted size keeps the image's aspect ratio inside the box. If the image is
            // relatively wider, the box width is kept; otherwise the box height is kept. Example:
            // with a box of 80x84 and an image of 200x100, 200*84 > 80*100, so the height becomes
            // 100*80/200 = 40, giving 80x40. An image of 100x200 gets width 100*84/200 = 42,
            // giving 42x84.
            categorycellholder.thumbnail.getLayoutParams().height = targetHeight;
            categorycellholder.thumbnail.getLayoutParams().width = targetWidth;
        } else
        {
            categorycellholder.thumbnail.setVisibility(View.INVISIBLE);
            categorycellholder.progressBar.setVisibility(View.VISIBLE);
        }
        // Not every layout has rowBgContainer. Rows are striped by visual row, which is the
        // position divided by columns: with 3 columns, positions 0 to 2 get row_button and
        // positions 3 to 5 get row_button_odd.
        if(view.findViewById(R.id.rowBgContainer) != null)
        {
            if(i / columns % 2 == 0)
                view.findViewById(R.id.rowBgContainer).setBackgroundResource(R.drawable.row_button);
            else
                view.findViewById(R.id.rowBgContainer).setBackgroundResource(R.drawable.row_button_odd);
        } else
        {
            GlobalVariables.logTrace();
        }
        return view;
    }

    /**
     * The row's button: unfollows the category or publisher of the row.
     */
    private static class UnfollowClickListener implements View.OnClickListener
    {
        private StoreCategoryCellAdapter adapter;
        private StoreCategoryActivity activity;
        private final int position;

        public UnfollowClickListener(StoreCategoryCellAdapter adapter, StoreCategoryActivity activity, int position)
        {
            this.adapter = adapter;
            this.activity = activity;
            this.position = position;
        }

        @Override
        public void onClick(View view)
        {
            // The position is resolved at click time, so if the list changed after binding, it
            // names whichever entry sits there now. The id is passed as a string.
            activity.unfollowItem(String.valueOf(((CheckoutState) StoreCategoryCellAdapter.getItems(adapter).get(position)).id));
        }
    }

    /**
     * The row's button: follows the category or publisher of the row.
     */
    private static class FollowClickListener implements View.OnClickListener
    {
        private StoreCategoryCellAdapter adapter;
        private StoreCategoryActivity activity;
        private final int position;

        public FollowClickListener(StoreCategoryCellAdapter adapter, StoreCategoryActivity activity, int position)
        {
            this.adapter = adapter;
            this.activity = activity;
            this.position = position;
        }

        @Override
        public void onClick(View view)
        {
            // Like the unfollow listener, this follows the entry at the position when clicked and
            // passes its id as a string.
            activity.followItem(String.valueOf(((CheckoutState) StoreCategoryCellAdapter.getItems(adapter).get(position)).id));
        }
    }
}
