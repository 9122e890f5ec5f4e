/*
 * Updates the header of WebViewActivity when the selected tab changes. It first shows the shared
 * back button if the shared web view has history, then maps the tab tag to a header text.
 */
package unnamed;

import android.view.View;
import android.widget.TabHost;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.WebViewActivity;
import com.belroto.meb.WebViewClientActivity;

/**
 * เปลี่ยนข้อความหัวเรื่องตาม Tab ที่เลือก
 */
public final class TabTitleListener
implements TabHost.OnTabChangeListener {
    private WebViewActivity activity;

    public TabTitleListener(WebViewActivity webViewActivity) {
        this.activity = webViewActivity;
    }

    @Override
    public final void onTabChanged(String id) {
        String message = "tabId = " + id;
        GlobalVariables.logDebug();
        // This listener only shows the button and never hides it. After it appears, it stays
        // visible even on a tab whose page cannot go back.
        if (WebViewClientActivity.webView.canGoBack()) {
            WebViewActivity.backButton.setVisibility(View.VISIBLE);
        }
        // Each known tag sets its text and returns. An unknown tag leaves the header unchanged.
        if (id.equals("feature")) {
            WebViewActivity.getTitleView(this.activity).setText("Feature");
            return;
        }
        if (id.equals("category")) {
            WebViewActivity.getTitleView(this.activity).setText("Category");
            return;
        }
        if (id.equals("bestseller")) {
            WebViewActivity.getTitleView(this.activity).setText("Best Sellers");
            return;
        }
        if (id.equals("publisher")) {
            WebViewActivity.getTitleView(this.activity).setText("Publishers");
        }
    }
}
