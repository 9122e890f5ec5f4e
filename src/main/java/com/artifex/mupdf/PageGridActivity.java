/*
 * Shows a grid of page thumbnails for a book stored as several pack files of up to packSize pages
 * each, and returns the tapped page index as the activity's result code. onCreate reads the page
 * count, pack size, reading direction and starting page from the intent extras. The adapter then
 * turns each grid position into a page through pageAt, opens that page's pack through core() and
 * renders the page at its offset within the pack. Opened cores are cached per pack in one map,
 * which onDestroy walks when the activity goes away.
 */
package com.artifex.mupdf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The book's page thumbnails. The chosen page index is the result code; leaving without a choice
 * gives RESULT_OK (-1), which the reader takes as no page.
 */
public class PageGridActivity extends Activity {
    /**
     * Used both as the render width and as the cell width; each column adds 8 pixels of spacing,
     * and each image is at least 96 * 4 / 3 = 128 pixels tall.
     */
    private static final int THUMB_WIDTH = 96;
    /**
     * Keyed by pack number. A null value marks a pack whose file was missing or failed to open, so
     * core() does not try that pack again.
     */
    private final HashMap<Integer, MuPDFCore> cores = new HashMap<Integer, MuPDFCore>();
    private int pageCount;
    /**
     * Pages per pack file. It is at least 1, so the division and modulo in getView never divide by
     * zero.
     */
    private int packSize;
    private boolean rightToLeft;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, so leaving without a tap returns RESULT_OK.
        setResult(RESULT_OK);
        pageCount = getIntent().getIntExtra("pageCount", 0);
        // A missing, zero or negative extra becomes 1.
        packSize = Math.max(1, getIntent().getIntExtra("packSize", 1));
        rightToLeft = "RL".equals(getIntent().getStringExtra("readDirectionStr"));
        GridView grid = new GridView(this);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(THUMB_WIDTH + 8);
        grid.setBackgroundColor(Color.DKGRAY);
        grid.setAdapter(new ThumbnailAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Page indices run from 0 to pageCount - 1, so a chosen page never equals
                // RESULT_OK (-1).
                setResult(pageAt(position));
                finish();
            }
        });
        // pageAt is its own inverse, so it also turns a page into a grid position. For example,
        // with pageCount 10 in a right-to-left book, current page 2 scrolls to position 7.
        grid.setSelection(pageAt(getIntent().getIntExtra("currentPage", 0)));
        setContentView(grid);
    }

    /** Right-to-left books list their pages from the last index, which is where they begin. */
    private int pageAt(int position) {
        // Example with pageCount 10 and right-to-left: position 0 gives page 9, and position 9
        // gives page 0.
        return rightToLeft ? pageCount - 1 - position : position;
    }

    /**
     * Opens a pack lazily from the folder extra plus pattern + pack + ".meb". For example, pattern
     * "book" and pack 3 give book3.meb. A constructor exception is printed, and null is cached for
     * that pack.
     */
    private MuPDFCore core(int pack) {
        if (!cores.containsKey(pack)) {
            String pattern = getIntent().getStringExtra("bookFileNamePattern");
            File file = new File(getIntent().getStringExtra("bookFolderPath"), pattern + pack + ".meb");
            MuPDFCore core = null;
            if (file.exists()) {
                try {
                    core = new MuPDFCore(file.getPath(), pattern + pack, getIntent().getStringExtra("nativeBookIdStr"),
                            String.valueOf(pack), getIntent().getStringExtra("preOptKey"), getIntent().getStringExtra("optKey"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Stored even when null, so a missing pack costs only one file check.
            cores.put(pack, core);
        }
        return cores.get(pack);
    }

    @Override
    protected void onDestroy() {
        // Skips the null entries cached for packs that could not be opened.
        for (Iterator<MuPDFCore> it = cores.values().iterator(); it.hasNext();) {
            MuPDFCore core = it.next();
            if (core != null) core.b();
        }
        super.onDestroy();
    }

    private final class ThumbnailAdapter extends BaseAdapter {
        public int getCount() {
            return pageCount;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds a new cell on every call and ignores convertView. For example, page 25 with
         * packSize 10 is drawn from pack 2 at page 5 of that pack.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            int page = pageAt(position);
            LinearLayout cell = new LinearLayout(PageGridActivity.this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageView image = new ImageView(PageGridActivity.this);
            image.setMinimumHeight(THUMB_WIDTH * 4 / 3);
            image.setBackgroundColor(Color.WHITE);
            MuPDFCore core = core(page / packSize);
            // A pack can hold fewer pages than packSize. Such a page, or one from a pack that
            // failed to open, keeps the blank white image.
            if (core != null && page % packSize < core.countPages()) {
                image.setImageBitmap(core.drawPage(page % packSize, THUMB_WIDTH));
            }
            cell.addView(image, new LinearLayout.LayoutParams(THUMB_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView label = new TextView(PageGridActivity.this);
            label.setTextColor(Color.WHITE);
            // The label counts grid positions, not pages. In a right-to-left book the first cell
            // is labelled 1 but shows the last page index.
            label.setText(String.valueOf(position + 1));
            cell.addView(label);
            return cell;
        }
    }
}
