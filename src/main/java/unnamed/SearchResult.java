package unnamed;

import android.graphics.RectF;

/** A text search hit: the text searched for, its page and the boxes to highlight. */
public final class SearchResult {
    /** The last hit; the next search starts from its page. */
    public static SearchResult lastResult;

    public final String text;
    public final int page;
    public final RectF[] boxes;

    public SearchResult(String text, int page, RectF[] boxes) {
        this.text = text;
        this.page = page;
        this.boxes = boxes;
    }
}
