package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.belroto.meb.view.FadeableBannerView;

/**
 * banner用的OnTouchListener
 */
public final class BannerTouchListener implements View.OnTouchListener
{
    private FadeableBannerView banner;
    
    public BannerTouchListener(FadeableBannerView banner)
    {
        super();
        this.banner = banner;
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent event)
    {
        // Touch down stops rotation and touch up or cancel restarts it; the isRunning checks avoid a double
        // stop or start.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            if (FadeableBannerView.isRunning(banner))
            {
                banner.stopChanging();
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            if (!FadeableBannerView.isRunning(banner))
            {
                banner.startChanging();
            }
        }
        // Returning false leaves the event unconsumed, so other handlers such as clicks still
        // receive it.
        return false;
    }
}
