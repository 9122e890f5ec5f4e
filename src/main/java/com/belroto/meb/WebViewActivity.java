/*
 * Hosts the store's web pages in a TabHost. Each of the four tabs runs its own
 * WebViewClientActivity, a TabTitleListener is told of tab changes, and the title starts at the
 * first tab's label. The Back button acts on the static WebViewClientActivity.webView, and My
 * Shelf closes this screen.
 */
package com.belroto.meb;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TabHost;
import android.widget.TextView;

import unnamed.TabTitleListener;

/**
 * The store as web pages: WebViewClientActivity tabs feature, category, bestseller and publisher,
 * with a title that follows the tab, a Back button for the page history and a My Shelf button.
 */
public class WebViewActivity extends TabActivity {
    /**
     * Static so code outside this activity can reach the button; onCreate sets it.
     */
    public static View backButton;
    private TextView titleView;

    public static TextView getTitleView(WebViewActivity activity) {
        return activity.titleView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webviewlayout);
        titleView = (TextView) findViewById(R.id.titleTextView);
        backButton = findViewById(R.id.webBackButton);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back one page if it can, then hides the button once no history is left.
                if (WebViewClientActivity.webView.canGoBack()) {
                    WebViewClientActivity.webView.goBack();
                }
                if (!WebViewClientActivity.webView.canGoBack()) {
                    backButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        findViewById(R.id.myShelfButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to whatever activity started this one.
                finish();
            }
        });

        TabHost tabHost = getTabHost();
        // tags and labels are parallel: index i names tab i and gives its indicator text.
        String[] tags = { "feature", "category", "bestseller", "publisher" };
        String[] labels = { "Feature", "Category", "Best Sellers", "Publishers" };
        for (int i = 0; i < tags.length; i++) {
            Intent intent = new Intent(this, WebViewClientActivity.class);
            tabHost.addTab(tabHost.newTabSpec(tags[i]).setIndicator(labels[i]).setContent(intent));
        }
        tabHost.setOnTabChangedListener(new TabTitleListener(this));
        // The first tab added is the one shown first, so its label is the first title.
        titleView.setText(labels[0]);
    }
}
