/*
 * Shows the settings menu as a list: onCreate picks a phone or tablet layout, initializes global
 * state if no user is loaded, styles the header and calls populateSettings. populateSettings picks
 * the guest or member menu, shows the app version and account status, attaches the adapter and
 * SettingMenuItemClickListener, and on this path sizes the list to fit every row. viewMode
 * remembers which menu was last built so later calls rebuild only after the guest state changes.
 * The static accessors and deleteThumbnails take the activity as an argument and expose its list,
 * menu items, parent tab and cache cleanup to code holding it.
 */
package com.belroto.meb;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import unnamed.SettingMenuItemClickListener;
import unnamed.StoragePaths;

public class SettingActivity extends ASKActivity {
    private ListView listView;
    private String[] menuItems;
    private ProgressDialog progressDialog;
    private TabActivity tabActivity;
    private TextView versionText;
    /**
     * 0 before the first build, 1 after the guest menu, 2 after the member menu.
     */
    private int viewMode = 0;

    public static ListView getListView(SettingActivity activity) {
        return activity.listView;
    }

    // Sizes the list so that all rows show without scrolling.
    private static void adjustListHeight(ListView listView) {
        // With no adapter the height is left alone.
        ListAdapter adapter = listView.getAdapter();
        if (adapter != null) {
            int i;
            View listItem;
            int totalHeight = 0;
            for (i = 0; i < adapter.getCount(); i++) {
                listItem = adapter.getView(i, null, listView);
                // Each row is inflated fresh and measured with unspecified size specs, so it
                // reports its natural height.
                listItem.measure(0, 0);
                String measureStr = (("item" + i) + ":") + listItem.getMeasuredHeight();
                GlobalVariables.logDebug();
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Rows plus one divider between each pair: three rows of 60 px with a 2 px divider
            // give 180 + 2 × 2 = 184.
            params.height = (listView.getDividerHeight() * (adapter.getCount() - 1)) + totalHeight;
            String totalHeightStr = ("total height " + totalHeight) + "/" + params.height;
            GlobalVariables.logDebug();
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    public static String[] getMenuItems(SettingActivity activity) {
        return activity.menuItems;
    }

    public static TabActivity getTabActivity(SettingActivity activity) {
        return activity.tabActivity;
    }

    /**
     * Clears the store thumbnail, banner ad and publisher thumbnail directories, each only if it
     * exists as a directory, between showing and dismissing a non-cancelable progress dialog; an
     * earlier dialog still showing is dismissed first.
     */
    public static void deleteThumbnails(SettingActivity settingActivity) {
        if (settingActivity.progressDialog != null && settingActivity.progressDialog.isShowing()) {
            settingActivity.progressDialog.dismiss();
        }
        settingActivity.progressDialog = ProgressDialog.show(settingActivity, "Delete Thumbnails", "Deleting...", true, false);
        File storeThumbnailsFile = new File(StoragePaths.storeThumbnailsDir);
        if (storeThumbnailsFile.isDirectory()) {
            GlobalVariables.deleteDirectory(storeThumbnailsFile);
        }
        File bannerAdFile = new File(StoragePaths.bannerAdDir);
        if (bannerAdFile.isDirectory()) {
            GlobalVariables.deleteDirectory(bannerAdFile);
        }
        File publisherThumbnailFile = new File(StoragePaths.publisherThumbnailDir);
        if (publisherThumbnailFile.isDirectory()) {
            GlobalVariables.deleteDirectory(publisherThumbnailFile);
        }
        settingActivity.progressDialog.dismiss();
        GlobalVariables.logError();
    }

    public final void populateSettings() {
        if (this.listView != null) {
            // Rebuild only when the guest state differs from the one the menu was built for.
            if (this.viewMode != 1 || !GlobalVariables.isGuest) {
                if (this.viewMode != 2 || GlobalVariables.isGuest) {
                    Resources resources = getResources();
                    String versionName = "";
                    // The chosen array and viewMode are set together so the guard above sees which
                    // menu is present.
                    if (GlobalVariables.isGuest) {
                        this.menuItems = resources.getStringArray(R.array.setting_menu_guest);
                        this.viewMode = 1;
                    } else {
                        this.menuItems = resources.getStringArray(R.array.setting_menu);
                        this.viewMode = 2;
                    }
                    this.versionText = (TextView) findViewById(R.id.headerTextView);
                    try {
                        // On lookup failure the version stays empty and the header ends in ver.
                        // with nothing after it.
                        versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    this.versionText.setText("Example Magazine for Android - ver." + versionName);
                    TextView accountStatus = (TextView) findViewById(R.id.usernameTextView);
                    if (GlobalVariables.isGuest) {
                        accountStatus.setText("Unregistered User");
                    } else {
                        // A non-guest is assumed to have a loaded currentUser here.
                        accountStatus.setText("Username: " + GlobalVariables.currentUser.userName);
                    }
                    if ("Example Magazine".equals("Bookshelf")) {
                        this.listView.setAdapter(new ArrayAdapter(this, 17367043, this.menuItems));
                    } else {
                        if (GlobalVariables.isTablet(this)) {
                            // Tablet and phone rows use separate layouts; in both cases the list
                            // is then resized so it shows every row.
                            this.listView.setAdapter(new ArrayAdapter(this, R.layout.settingrowlayouttablet, this.menuItems));
                        } else {
                            this.listView.setAdapter(new ArrayAdapter(this, R.layout.settingrowlayout, this.menuItems));
                        }
                        adjustListHeight(this.listView);
                    }
                    // The hosting parent is cast to TabActivity and kept for the static accessor.
                    this.tabActivity = (TabActivity) getParent();
                    this.listView.setOnItemClickListener(new SettingMenuItemClickListener(this));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (GlobalVariables.isTablet(this)) {
            setContentView(R.layout.settinglayouttablet);
        } else {
            setContentView(R.layout.settinglayout);
        }
        if (GlobalVariables.currentUser == null) {
            GlobalVariables.initialize(this);
        }
        ((LinearLayout) findViewById(R.id.header)).setBackgroundResource(R.drawable.shelf_headerbar_bg);
        this.listView = (ListView) findViewById(R.id.menuListView);
        this.listView.setDrawingCacheEnabled(true);
        this.listView.setDrawingCacheBackgroundColor(0);
        this.listView.setScrollingCacheEnabled(true);
        // The first call builds a menu whenever the list view was found, since viewMode is still
        // 0.
        populateSettings();
    }
}
