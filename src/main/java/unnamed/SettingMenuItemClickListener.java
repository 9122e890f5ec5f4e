/*
 * Runs the settings-menu action for a tapped row, after a network check. The tapped row's text is
 * compared with entries of the activity's menu-items array, so the array's order decides what each
 * row does. Guests and signed-in users see different layouts. An action either switches the tab
 * host to the mybook tab and calls its MyBookActivity, opens WebViewClientActivity with a url
 * extra, clears thumbnails, runs the shared sync manager's download or upload, or asks
 * MainTabViewActivity for an account screen.
 */
package unnamed;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.MainTabViewActivity;
import com.belroto.meb.MyBookActivity;
import com.belroto.meb.SettingActivity;
import com.belroto.meb.WebViewClientActivity;

// setting menu item click listener
public final class SettingMenuItemClickListener implements AdapterView.OnItemClickListener {
    private SettingActivity activity;

    public SettingMenuItemClickListener(final SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

        // Without a network no row acts, not even the ones that only switch tabs or delete local
        // thumbnails. Only an alert is shown.
        if (!this.activity.isNetworkAvailable()) {
            if ("NIP".equals("ASK")){
            	this.activity.showAlertMessage("Internet connection appears to be offline \n"
                        + "\u0E44\u0E21\u0E48\u0E2A\u0E32\u0E21\u0E32\u0E23\u0E16\u0E40\u0e0a\u0e37\u0e48\u0e2d\u0e21\u0e15\u0e48\u0e2d\u0e2d\u0e34\u0e19\u0e40\u0e17\u0e2d\u0e23\u0e4c\u0e40\u0e19\u0e47\u0e15\u0e44\u0e14\u0e49");
            } else {
            	this.activity.showAlertMessage("No internet connection. Cannot load website");
            }
        } else {
            // The row's text, not its index, picks the action. compareTo returning 0 means the
            // strings are equal, and the first matching test wins when two entries share a label.
            String selectedMenu = (String) SettingActivity.getListView(activity).getItemAtPosition(position);
            String message = "selectedMenu = " + selectedMenu;
            GlobalVariables.logDebug();
            // Guest layout: entry [0] opens the shelf and syncs it. The branches below handle
            // thumbnail clearing and logout.
            if (GlobalVariables.isGuest) {
                if (selectedMenu.compareTo(SettingActivity.getMenuItems(activity)[0]) == 0) {
                    // show mybook
                    SettingActivity.getTabActivity(activity).getTabHost().setCurrentTabByTag("mybook");
                    // The activity is looked up by the same "mybook" tag the tab was switched to,
                    // so renaming the tag means changing both places.
                    MyBookActivity myBook = (MyBookActivity) SettingActivity.getTabActivity(activity).
                            getLocalActivityManager().getActivity("mybook");
                    myBook.syncMyShelf(true);
                } else if ("NIP".equals("ASK")) {
                    // setting, opens contact page
                    if (selectedMenu.compareTo(SettingActivity.getMenuItems(activity)[1]) == 0) {
                        // contact
                        Intent intent = new Intent(activity, WebViewClientActivity.class);
                        String urlAdr;
                        if (GlobalVariables.isTablet(activity)) {
                            urlAdr = "http://www.store.example/form_contact_tablet.php";
                        } else {
                            urlAdr = "http://www.store.example/form_contact.php";
                        }
                        intent.putExtra("url", urlAdr);
                        // Request code 0 is used for every web page opened from this menu.
                        activity.startActivityForResult(intent, 0);
                    } else if (selectedMenu.compareTo(SettingActivity.getMenuItems(activity)[2]) == 0) {  
                    	SettingActivity.deleteThumbnails(activity);
                    } else if (selectedMenu.compareTo(SettingActivity.getMenuItems(activity)[3]) == 0) {  
                        // logout
                        SettingActivity.getTabActivity(activity).getTabHost().setCurrentTabByTag("mybook");
                        MyBookActivity myBook = (MyBookActivity) SettingActivity.getTabActivity(activity).
                                getLocalActivityManager().getActivity("mybook");
                        myBook.logout();
                    } 
                } else {
                    // In this guest layout, [1] clears stored thumbnails and [2] switches to
                    // mybook and logs out.
                    if (selectedMenu.compareTo(SettingActivity.getMenuItems(activity)[1]) == 0) {  
                    	SettingActivity.deleteThumbnails(activity);
                    } else if (selectedMenu.compareTo(SettingActivity.getMenuItems(activity)[2]) == 0) {  
                        // logout
                        SettingActivity.getTabActivity(activity).getTabHost().setCurrentTabByTag("mybook");
                        MyBookActivity myBook = (MyBookActivity) SettingActivity.getTabActivity(activity).
                                getLocalActivityManager().getActivity("mybook");
                        myBook.logout();
                    } 
                }
            } else {
                // Signed-in layout: [0] opens the subscription list page, with the istablet query
                // flag chosen by device type.
                if (selectedMenu.compareTo(SettingActivity.getMenuItems(activity)[0]) == 0) {
                    // show subscribe list
                    Intent intent = new Intent(activity, WebViewClientActivity.class);
                    String urlAdr;
                    if (GlobalVariables.isTablet(activity)) {
                        urlAdr = "https://www.store.example/Page.php?action=list_my_subscription&istablet=TRUE&token=";
                    } else {
                        urlAdr = "https://www.store.example/Page.php?action=list_my_subscription&istablet=FALSE&token=";
                    }
                    intent.putExtra("url", urlAdr);
                    activity.startActivityForResult(intent, 0);
                } else if ("NIP".equals("ASK") && selectedMenu.compareTo(SettingActivity.getMenuItems(activity)[1]) == 0) {  
                    // show privilege book list
                    Intent intent = new Intent(activity, WebViewClientActivity.class);
                    String urlAdr = "https://partner.example/core/Page.php?action=list_my_privilege_partner&token=";
                    
                    intent.putExtra("url", urlAdr);
                    activity.startActivityForResult(intent, 0);
                } else if ("NIP".equals("ASK") && selectedMenu.compareTo(SettingActivity.getMenuItems(activity)[2]) == 0 ||
                		   selectedMenu.compareTo(SettingActivity.getMenuItems(activity)[1]) == 0 ) {  
                    // show mybook
                    SettingActivity.getTabActivity(activity).getTabHost().setCurrentTabByTag("mybook");
                    MyBookActivity myBook = (MyBookActivity) SettingActivity.getTabActivity(activity).
                            getLocalActivityManager().getActivity("mybook");
                    myBook.syncMyShelf(true);
                } else if ("NIP".equals("ASK") && selectedMenu.compareTo(SettingActivity.getMenuItems(activity)[3]) == 0 ||
                		   selectedMenu.compareTo(SettingActivity.getMenuItems(activity)[2]) == 0) {
                	SettingActivity.deleteThumbnails(activity);
                } else if ("NIP".equals("ASK") && selectedMenu.compareTo(SettingActivity.getMenuItems(activity)[4]) == 0 ||
                 		   selectedMenu.compareTo(SettingActivity.getMenuItems(activity)[3]) == 0) {  
                	// Runs on the shared sync manager held by GlobalVariables, not on anything
                	// owned by this activity.
                	GlobalVariables.bookSyncManager.downloadAll();
                } else if ("NIP".equals("ASK") && selectedMenu.compareTo(SettingActivity.getMenuItems(activity)[5]) == 0 ||
                 		   selectedMenu.compareTo(SettingActivity.getMenuItems(activity)[4]) == 0) {
                	GlobalVariables.bookSyncManager.uploadAll();
                // setting, opens contact page
                } else if ("NIP".equals("ASK") && selectedMenu.compareTo(SettingActivity.getMenuItems(activity)[6]) == 0) {  
                    // contact
                    Intent intent = new Intent(activity, WebViewClientActivity.class);
                    String urlAdr;
                    if (GlobalVariables.isTablet(activity)) {
                        urlAdr = "http://www.store.example/form_contact_tablet.php";
                    } else {
                        urlAdr = "http://www.store.example/form_contact.php";
                    }
                    intent.putExtra("url", urlAdr);
                    activity.startActivityForResult(intent, 0);
                } else if ("NIP".equals("ASK") && selectedMenu.compareTo(SettingActivity.getMenuItems(activity)[7]) == 0 ||
               		   	   selectedMenu.compareTo(SettingActivity.getMenuItems(activity)[5]) == 0) {  
                	// logout
                    SettingActivity.getTabActivity(activity).getTabHost().setCurrentTabByTag("mybook");
                    MyBookActivity myBook = (MyBookActivity) SettingActivity.getTabActivity(activity).
                            getLocalActivityManager().getActivity("mybook");
                    myBook.logout();
                } else if (selectedMenu.compareTo(SettingActivity.getMenuItems(activity)[6]) == 0) {
                    // the main tabs open the account screens
                    ((MainTabViewActivity) SettingActivity.getTabActivity(activity)).openEditProfile();
                } else if (selectedMenu.compareTo(SettingActivity.getMenuItems(activity)[7]) == 0) {
                    ((MainTabViewActivity) SettingActivity.getTabActivity(activity)).openChangePassword();
                }
            }
        }
    }
}
