/*
 * Runnable that drives a CircularSlideGallery one step left by feeding it synthetic touch events.
 * A down event sits at 10% of the item width in pixels and an up event at x 0, both at y 265.
 * These feed a fling, a scroll and another fling.
 */
package unnamed;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.view.CircularSlideGallery;

/**
 * Gallery自動向左側滑的Task
 */
public final class SlideGalleryTask implements Runnable
{
    private CircularSlideGallery gallery;

    public SlideGalleryTask(final CircularSlideGallery gallery)
    {
        super();
        this.gallery = gallery;
    }

    @Override
    public final void run()
    {
        String message = String.valueOf((Object) null) + " Sliding " + this.gallery.hashCode();
        GlobalVariables.logDebug();

        MotionEvent e1, e2;
        
        e1 = MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN,
                GlobalVariables.dpToPx(this.gallery.itemWidth, this.gallery.context) * 0.1f, 265, 0);

        e2 = MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP,
                GlobalVariables.dpToPx(this.gallery.itemWidth, this.gallery.context) * 0.0f, 265, 0);


        this.gallery.onFling(e1, e2, -1, 0);       
        // The scroll distance is itemWidth times 0.51, just over half an item; itemWidth 100 gives
        // 51.
        this.gallery.onScroll(e1, e2, this.gallery.itemWidth * 0.51f, 0);
        this.gallery.onFling(e1, e2, -1, 0);
    }
}
