/*
 * Holds a PageView and a flag, and from either public method calls the view's b with 0 when
 * immediate is true or with 5000 otherwise.
 */
package unnamed;

import com.artifex.mupdf.PageView;

public class PageTurner
{
    public final PageView parent;
    
    /**
     * 為true時延遲0毫秒，否則延遲5000毫秒
     */
    public final boolean immediate;

    public PageTurner(PageView parent, boolean immediate)
    {
        this.parent = parent;
        this.immediate = immediate;
    }

    public void startScroll()
    {
        if (immediate)
        {
            parent.b(0);
        }
        else
        {
            parent.b(5000);
        }
    }
    
    /**
     * Same body as startScroll; the flag alone decides the value.
     */
    public void startScrollDelayed()
    {
        if (immediate)
        {
            parent.b(0);
        }
        else
        {
            parent.b(5000);
        }
    }
}
