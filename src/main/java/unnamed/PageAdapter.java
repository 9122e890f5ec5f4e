/*
 * Supplies one PageView per book page, drawing each page from the MuPDF core of the pack that
 * holds it. The constructor seeds the shared coreCache with the core the activity has already
 * opened. getCore opens other packs on demand, keyed by pack number, once their .meb file exists.
 * getView maps a position to a pack and a page index and draws the page at the parent's width. It
 * overlays the last search hit's boxes when the hit is on this page, and tints the page for the
 * activity's colour mode.
 */
package unnamed;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.artifex.mupdf.ASKMuPDFActivity;
import com.artifex.mupdf.MuPDFCore;
import com.artifex.mupdf.PageView;

import java.io.File;
import java.util.HashMap;

/**
 * One page view per book page. Page p lies in pack p / packSize, the file
 * bookFolderPath/pattern + pack + ".meb"; each pack's core is opened once and kept in coreCache.
 */
public final class PageAdapter extends BaseAdapter
{
    private final ASKMuPDFActivity activity;
    /**
     * The caller's map is kept by reference, so cores opened here stay visible to it; the keys are
     * Integer pack numbers.
     */
    private final HashMap coreCache;
    private final int pageCount;
    private final String bookFolderPath;
    private final String bookFileNamePattern;
    private final int packSize;
    private final String preOptKey;
    private final String optKey;
    private final String nativeBookId;

    @SuppressWarnings("unchecked")
    public PageAdapter(ASKMuPDFActivity activity, MuPDFCore core, HashMap coreCache, int pageCount, String bookFolderPath,
            String bookFileNamePattern, int expectedNumOfPacks, int packSize, String bookName, int currentPage, String bookId,
            boolean landscape, String preOptKey, String optKey, String nativeBookId)
    {
        this.activity = activity;
        this.coreCache = coreCache;
        this.pageCount = pageCount;
        this.bookFolderPath = bookFolderPath;
        this.bookFileNamePattern = bookFileNamePattern;
        this.packSize = packSize;
        this.preOptKey = preOptKey;
        this.optKey = optKey;
        this.nativeBookId = nativeBookId;
        // The activity opened the current page's pack, or pack 0 when that one is missing.
        int pack = currentPage / packSize;
        // With packSize 10 and currentPage 23, pack 2 is checked; if its file is missing, the
        // given core is filed under 0.
        coreCache.put(Integer.valueOf(packFile(pack).exists() ? pack : 0), core);
    }

    private File packFile(int pack)
    {
        return new File(bookFolderPath + File.separator + bookFileNamePattern + pack + ".meb");
    }

    @SuppressWarnings("unchecked")
    private MuPDFCore getCore(int pack)
    {
        MuPDFCore core = (MuPDFCore) coreCache.get(Integer.valueOf(pack));
        // A missing file returns null without caching anything, so a later call tries again once
        // the pack is on disk; a failed open is also left uncached.
        if (core == null && packFile(pack).exists())
        {
            try
            {
                core = new MuPDFCore(packFile(pack).getPath(), bookFileNamePattern + pack, nativeBookId, String.valueOf(pack), preOptKey, optKey);
                coreCache.put(Integer.valueOf(pack), core);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return core;
    }

    @Override
    public final int getCount()
    {
        return pageCount;
    }

    @Override
    public final Object getItem(int position)
    {
        return null;
    }

    @Override
    public final long getItemId(int position)
    {
        return position;
    }

    /** A page whose pack is not on the device yet stays blank until the reader builds it again. */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        PageView pageView = new PageView(activity);
        // Position 23 with packSize 10 reads page 3 of pack 2.
        MuPDFCore core = getCore(position / packSize);
        int page = position % packSize;
        // The bound check skips a page index past the number of pages this pack's core reports.
        if (core != null && page < core.countPages())
        {
            // Before layout the parent's width is 0, so the display width is used instead.
            int width = parent.getWidth() > 0 ? parent.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
            SearchResult hit = SearchResult.lastResult;
            pageView.setPage(core.drawPage(page, width), core.getPageSize(page).x, (hit != null && hit.page == position) ? hit.boxes : null);
            pageView.setColorFilter(colorFilter(ASKMuPDFActivity.getColorMode(activity)));
        }
        return pageView;
    }

    private static ColorMatrixColorFilter colorFilter(String colorMode)
    {
        if ("sepia".equals(colorMode))
        {
            return new ColorMatrixColorFilter(new ColorMatrix(new float[] { 0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0, 0,
                    0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 0, 1, 0 }));
        }
        // Night mode inverts each colour channel, so 200 becomes -200 + 255 = 55, and alpha is
        // kept.
        if ("night".equals(colorMode))
        {
            return new ColorMatrixColorFilter(new ColorMatrix(new float[] { -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0 }));
        }
        // Any other mode, including null, gives no filter object.
        return null;
    }
}
