package unnamed;

import android.app.Activity;
import android.widget.TabHost;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.MainTabViewActivity;
import com.belroto.meb.MyBookActivity;
import com.belroto.meb.SettingActivity;

/**
 * The main tabs' listener: redoes for the new tab what MainTabViewActivity.onResume does, so the
 * title and the action button follow the tab and the settings menu is rebuilt.
 */
public final class TabChangedListener implements TabHost.OnTabChangeListener {
    private MainTabViewActivity activity;

    public TabChangedListener(MainTabViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onTabChanged(String tabId) {
        String message = "tabId = " + tabId;
        GlobalVariables.logDebug();
        MainTabViewActivity.setSynced(activity, tabId.equals("mybook"));

        Activity child = activity.getLocalActivityManager().getActivity(tabId);
        if (child instanceof SettingActivity) {
            ((SettingActivity) child).populateSettings();
        }
        // Edit/Done shows only on a shelf tab that has books.
        if (child instanceof MyBookActivity && !((MyBookActivity) child).isBookListEmpty()) {
            activity.updateActionButtonVisible();
        } else {
            activity.updateActionButton();
        }

        String title = "My Shelf";
        if (tabId.equals("web")) {
            title = "Website";
        } else if (tabId.equals("setting")) {
            title = "Setting";
        } else if (tabId.equals("contact")) {
            title = "Contact Us";
        } else if (tabId.equals("wishlist")) {
            title = "Wish List";
        } else if (GlobalVariables.hideUserName) {
            title = tabId.equals("archive") ? "Archive" : "My Shelf";
        } else if (GlobalVariables.currentUser != null) {
            title = GlobalVariables.currentUser.userName + (tabId.equals("archive") ? "'s Archive" : "'s Shelf");
        }
        MainTabViewActivity.getTitleText(activity).setText(title);
    }
}
