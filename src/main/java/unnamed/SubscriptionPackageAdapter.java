/*
 * Shows one text row per subscription package in a list. Each row gives the package's issue count,
 * its price and the percent saved against the full price, or "free". The first single-issue row
 * also checks the shelf and reports an issue the user already owns. Rows are styled the same on
 * every bind, with larger text and padding on tablets.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belroto.meb.ASKActivity;
import com.belroto.meb.GlobalVariables;
import com.belroto.meb.R;

import java.text.DecimalFormat;

// adapter for subscription packages
public final class SubscriptionPackageAdapter extends ArrayAdapter {

    private SubscriptionPackage[] packages;
    private ASKActivity activity;

    public SubscriptionPackageAdapter(Object adapter, Context context, SubscriptionPackage[] packages) {
        super(context, R.layout.epubfontrowlayout, packages);
        this.packages = packages;
        // The context must be an ASKActivity. It supplies the inflater, resources and base context
        // used in getView.
        this.activity = (ASKActivity) context;

        String message = "SubscribePackageAdapter resource length " + packages.length;
        GlobalVariables.logDebug();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only a new row is inflated. A recycled row keeps the layout chosen when it was created.
        if (convertView == null) {
        	if (GlobalVariables.isTablet(this.activity.getBaseContext())) {
        		convertView = inflater.inflate(R.layout.option_page_cell_layout_tab, parent, false);
        	} else {
        		convertView = inflater.inflate(R.layout.option_page_cell_layout, parent, false);
        	}
        }
    	TextView textView = (TextView) convertView
                .findViewById(R.id.option_page_text_view);

        // The saving is the percent below the full price, truncated by the int cast, e.g. 66.7
        // against 100 gives 100 - 66.7 = 33.3, shown as 33.
        int save = (int) (100 - (packages[position].bahtPrice * 100 / packages[position].fullPrice));
        // "#.00" always prints two decimals, e.g. 80 becomes "80.00".
        DecimalFormat df = new DecimalFormat("#.00");
        String priceLabel = "free";

        // Only a zero price keeps the "free" label, which then has no saving text.
        if (packages[position].bahtPrice != 0) {
            priceLabel = df.format(packages[position].bahtPrice)
                    + " Bht  save " + save + " %";
        }

        if (packages[position].issueCount == 1) {
            String message = "position " + position + ", price " + packages[position].bahtPrice;
            GlobalVariables.logWarning();
            // Row 0 refers to the package's own book, so only that row checks the shelf. Other
            // single-issue rows always show the price.
            if (position == 0) {
                if (GlobalVariables.isAlreadyInShelf(packages[0].book.bookId)) {
                    textView.setText("you're already have this issue");
                    String message2 = "" + packages[0].book.bookId + " " + "isAlreadyInShelf";
                    GlobalVariables.logWarning();
                } else {
                    textView.setText("Only this issue: " + priceLabel);
                }
            } else {
                textView.setText("Only this issue: " + priceLabel);
            }
        } else {
            // Multi-issue rows lead with the count, e.g. 12 issues at 800 baht against a full
            // price of 1000 shows "12 issues: 800.00 Bht  save 20 %".
            textView.setText(packages[position].issueCount + " issues: " + priceLabel);
        }
        // Colors are set again on every bind so recycled rows look the same as new ones.
        textView.setTextColor(this.activity.getResources().getColor(R.color.white));
        textView.setBackgroundColor(this.activity.getResources().getColor(R.drawable.secondary_color_gray1));
        if (GlobalVariables.isTablet(this.activity.getBaseContext())) {
        	textView.setTextSize(30);
        	// Tablets get 30-unit text and 10 px of padding above and below each row.
        	convertView.setPadding(0, 10, 0, 10);
        }
        return convertView;
    }
}
