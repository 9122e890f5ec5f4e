/*
 * Titles the activity window from the "url" extra it was started with. During progress the title
 * is a loading text; at 100 a heading is chosen by matching that extra against fixed account,
 * contact, subscription and privilege addresses. The page actually loaded is never checked, so if
 * the user navigates away, the heading chosen for the starting address stays.
 */
package unnamed;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.belroto.meb.WebViewClientActivity;

/**
 * ตั้ง title ของหน้าต่างตาม URL ที่เปิด
 */
public final class TitleChromeClient
    extends WebChromeClient {
    private WebViewClientActivity activity;

    public TitleChromeClient(WebViewClientActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(WebView webView, int n) {
        this.activity.setTitle("Loading...");
        this.activity.setProgress(n * 100);
        if (n == 100) {
            // Both registration addresses skip the inner checks and reach the else branch, which
            // shows "Create User Account".
            if (!"https://secure.campusstore.example/e-book/Register_app_ebook.php".equals(this.activity.getIntent().getStringExtra("url"))
            		&&
                		!"https://www.readersclub.example/clubapp/member-registration".equals(this.activity.getIntent().getStringExtra("url"))
                		) {

                // This code needs a "url" extra. The equals checks accept null, but startsWith on
                // a missing extra throws once the first comparison fails.
                if ("https://secure.campusstore.example/e-book/EditProfile_app_ebook.php".equals(this.activity.getIntent().getStringExtra("url"))
                		||
                    	this.activity.getIntent().getStringExtra("url").startsWith("https://www.readersclub.example/clubapp/member-edit-profile")
                		) {
                	this.activity.setTitle("Edit User Profile");
                	
    	        } else if ("https://secure.campusstore.example/e-book/ChangePass.php"
    	        		.equals(this.activity.getIntent().getStringExtra("url"))
    	        		
	        		||
	        		
	        		this.activity.getIntent().getStringExtra("url").startsWith("https://www.readersclub.example/clubapp/member-change-password")

    	        		) {
    	            this.activity.setTitle("Change Password");

    	        } else if ("http://www.store.example/form_contact.php".equals(this.activity.getIntent().getStringExtra("url"))
    	        			||
        					"http://www.store.example/form_contact_tablet.php".equals(this.activity.getIntent().getStringExtra("url"))
        		) {
                this.activity.setTitle("Contact Us");
            } else if (!"https://www.store.example/Page.php?action=list_my_subscription&istablet=FALSE&token="
                    .equals(this.activity.getIntent().getStringExtra("url"))) {
                if (!"https://www.store.example/Page.php?action=list_my_subscription&istablet=TRUE&token="
                        .equals(this.activity.getIntent().getStringExtra("url"))) {
                    if ("http://clubapp.example/storecore777/Page.php?action=list_my_privilege_clubapp&token="
                            .equals(this.activity.getIntent().getStringExtra("url"))) {
                        this.activity.setTitle("My Privilege");
                    }
                } else {
                    this.activity.setTitle("My Subscription");
                }
            } else {
                this.activity.setTitle("My Subscription");
            }

        } else {
	        this.activity.setTitle("Create User Account");
        }
        }
    }
}
