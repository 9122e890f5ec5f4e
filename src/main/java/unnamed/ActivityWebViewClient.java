/*
 * Reacts to each finished page load in the web view of WebViewClientActivity by matching the
 * loaded URL, and sometimes the page title, against fixed patterns. A URL ending in "-success"
 * shows a toast and closes the activity. A URL carrying username and password values is split
 * apart, and the two values are either stored on the activity before logout() or returned to the
 * caller as the activity result. Link clicks go through shouldOverrideUrlLoading, and a
 * certificate error cancels the load.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.view.Gravity;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.WebViewClientActivity;

/**
 * เอาไว้ที่เปิดมาจาก Activity (WebViewClientActivity)
 */
public final class ActivityWebViewClient
extends WebViewClient {
    /**
     * Set once in the constructor; every toast, result, stored credential and finish() below goes
     * through this activity.
     */
    private WebViewClientActivity activity;

    public ActivityWebViewClient(WebViewClientActivity activity) {
        this.activity = activity;
    }

    /**
     * string is the loaded URL and string2 the title read from the view when the load finished.
     * The checks are separate ifs, and finish() only requests closing, so later checks still run
     * after it; only the fromStore login path returns early.
     */
    @Override
    public final void onPageFinished(WebView webView, String string) {
        String string2 = webView.getTitle();
        String titleMessage = "receive title = " + string2;
        GlobalVariables.logDebug();
        String urlMessage = "server url = " + string;
        GlobalVariables.logDebug();

        //หน้าสมัคร, แก้ไข หรือลืมพาสเวส
        if ("APP".equals("UNI") && string.contains("?success=true")) {
            String string3 = "Successful!";
            if (string.startsWith("https://secure.campusstore.example/e-book/ChangePass.php")) {
                string3 = "Changing Password is successful!";
            }
            if (string.startsWith("https://secure.campusstore.example/e-book/EditProfile_app_ebook.php")) {
                string3 = "Profile updated.";
            }
            if (string.startsWith("https://secure.campusstore.example/e-book/inc_sendpassword_app.asp")) {
                string3 = "Your request for password has been sent. Please check your e-mail.";
            }
            Toast toast = Toast.makeText(this.activity, (CharSequence)string3, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
            this.activity.finish();
        } else if ("APP".equals("UNI") && string.contains("?success=false")) {
            String string4 = "Unsuccessful!";
            if (string.startsWith("https://secure.campusstore.example/e-book/inc_sendpassword_app.asp")) {
                string4 = "Cannot found username. Please check your username.";
            }
            Toast toast = Toast.makeText(this.activity, (CharSequence)string4, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
            this.activity.finish();
        }

        //หน้าสมัคร, แก้ไข หรือลืมพาสเวส
        if (string.endsWith("-success")) {
            String string3 = "Successful!";
            if (string.startsWith("https://www.readersclub.example/clubapp/member-change-password")) {
                string3 = "Changing Password is successful!";
            }
            if (string.equals("https://www.readersclub.example/clubapp/member-edit-profile-success")) {
                string3 = "Profile updated.";
            }
            if (string.equals("https://www.readersclub.example/clubapp/member-forgot-password-success")) {
                string3 = "Your request for password has been sent. Please check your e-mail.";
            }
            Toast toast = Toast.makeText(this.activity, (CharSequence)string3, Toast.LENGTH_LONG);
            // With CENTER gravity the offsets are measured from the middle of the screen, and
            // halving the default offsets pulls the toast closer to that middle.
            toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
            toast.show();
            this.activity.finish();
        } else if (string.contains("username=") && string.contains("password=")) {

            String username = "";
            String password = "";

            // The username is the text between "username=" and the separator, and the password is
            // everything after the separator, including any later parameters. The offsets 9, 14
            // and 10 are the lengths of "username=", "&amp;password=" and "&password=". For
            // example, "...?username=ann&password=x1&lang=th" gives "ann" and "x1&lang=th".
            // "username=" must come before the separator, or substring throws.
            if (string.contains("&amp;password=")) {
                username = string.substring(string.indexOf("username=") + 9, string.indexOf("&amp;password="));
                password = string.substring(string.indexOf("&amp;password=") + 14);
            }
            else if (string.contains("&password=")){
                username = string.substring(string.indexOf("username=") + 9, string.indexOf("&password="));
                password = string.substring(string.indexOf("&password=") + 10);
            }

            // A URL that has both keys but neither separator form leaves both values empty, so it
            // only logs and closes the activity.
            if (!username.equals("") && !password.equals("")) {
                // If the activity was started with fromStore set to true, the values are kept on
                // the activity and logout() is called. The return skips the title checks below.
                // Otherwise the values go back to the caller under "username" and "password" with
                // RESULT_OK.
                if ((this.activity.getIntent().getBooleanExtra("fromStore", false))) {
                    this.activity.pendingUsername = username;
                    this.activity.pendingPassword = password;

                    this.activity.logout();
                    return;

                } else {
                    Intent intent = new Intent();
                    intent.putExtra("username", username);
                    intent.putExtra("password", password);
                    this.activity.setResult(Activity.RESULT_OK, intent);
                    this.activity.finish();
                }

            } else {
                //ไม่ได้เป็น username & password
                GlobalVariables.logError();
                String message = "Username: '" + username + "', Password: '" + password + "'";
                GlobalVariables.logInfo();
                this.activity.finish();
            }
        }


        if ("BS7".equals("APP")) {
            String message = "shouldOverrideUrlLoading_payAtAll " + string;
            GlobalVariables.logInfo();
            if (!string.equals(this.activity.lastUrl)) {
                WebViewClientActivity.webView.setInitialScale(100);
            }
            if (string.startsWith("http://www.readingstore.example/form_payatall_url_back.php")) {
                boolean bl = false;
                String string5 = "Unsuccessful!";
                if (string.contains("?success=true")) {
                    string5 = "Successful!";
                    bl = true;
                } else if (string.contains("?success=false")) {
                    string5 = "Unsuccessful!";
                    bl = false;
                }
                Toast toast = Toast.makeText(this.activity, (CharSequence)string5, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
                Intent intent = new Intent();
                intent.putExtra("payment_success", bl);
                this.activity.setResult(Activity.RESULT_OK, intent);
                this.activity.finish();
            }
        }
        if (string2 != "" && string2 != null) {
            if ("APP".equals("UNI")) {
                if (string.contains("thanksession_success")) {
                    this.activity.showDialog2("Success buy book", "The book(s) was added to your shelf.  การซื้อหนังสือเสร็จสิ้น ระบบได้เพิ่มหนังสือลงในชั้นหนังสือของคุณเรียบร้อยแล้ว");
                }
                else if (string.contains("thanksession_fail")) {
                    this.activity.showDialog2("Error buy book", "Your payment transaction was failure. ไม่สามารถซื้อหนังสือได้เนื่องจากเกิดข้อผิดพลาดในขั้นตอนการชำระเงิน");
                }
            }
            else if(string.contains("www.readingstore.example/paysbuy_response.php")){

            // For the payment response address the page title decides the outcome. It is tested
            // for "success", "pending", "failure" and "error" in that order, so a title containing
            // both "success" and "error" shows the success dialog. A title with none of these
            // shows nothing.
            if (string2.contains("success")) {
                this.activity.showDialog2("Success buy book", "The book(s) was added to your shelf.  การซื้อหนังสือเสร็จสิ้น ระบบได้เพิ่มหนังสือลงในชั้นหนังสือของคุณเรียบร้อยแล้ว");
            }
            else if (string2.contains("pending")) {
                this.activity.showDialog2("Success create transaction", "    Please check your email and print the invoice to pay at counter service (7-11) \n\n    กรุณาตรวจสอบอีเมลของท่านและสั่งพิมพ์ใบชำระเงินเพื่อชำระค่าหนังสือที่เคาน์เตอร์เซอร์วิส (7-11).");
            }
            else if (string2.contains("failure")) {
                this.activity.showDialog("Error buy book", "Your payment transaction was failure. ไม่สามารถซื้อหนังสือได้เนื่องจากเกิดข้อผิดพลาดในขั้นตอนการชำระเงิน");
            }
            else if (string2.contains("error")) {
                this.activity.showDialog("Unknown error", "An error occurred in the transaction. เกิดข้อผิดพลาดระหว่างการชำระเงิน");
            }
            }
        }
    }

    /**
     * A load failure is only logged. No result is set and the activity stays open.
     */
    @Override
    public final void onReceivedError(WebView webView, int n, String string, String string2) {
        GlobalVariables.logDebug();
    }

    /**
     * cancel() tells the WebView not to continue the load, so a page with a certificate error is
     * not displayed. The error is logged afterwards.
     */
    @Override
    public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        sslErrorHandler.cancel();
        GlobalVariables.logDebug();
    }

    //โหลด URL เพิ่ม
    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String string) {
        // Returning true tells the WebView that the app has handled the URL itself. When none of
        // the app-variant handlers on the activity is selected, the URL is loaded back into the
        // same view, so the link opens inside this WebView and not in another app.
        boolean bl = false;

        if ("UNI".equals("APP")) {

            bl = this.activity.handleAccountFormUrl(webView, string);

        } else if ("CLB".equals("APP")) {

            bl = this.activity.handleMemberPageUrl(webView, string);

        } else if ("BS7".equals("APP")) {
            bl = this.activity.handlePayAtAllUrl(webView, string);
        } else {
            webView.loadUrl(string);
            bl = true;
        }
        return bl;
    }
}
