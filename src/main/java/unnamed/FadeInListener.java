/*
 * Animation listener that makes the banner's bannerView visible when the animation it is attached
 * to ends; start and repeat events do nothing.
 */
package unnamed;

import android.view.View;
import android.view.animation.Animation;

import com.belroto.meb.view.FadeableBannerView;

public final class FadeInListener implements Animation.AnimationListener
{
    private FadeableBannerView banner;
    
    public FadeInListener(FadeableBannerView banner)
    {
        super();
        this.banner = banner;
    }

    @Override
    public final void onAnimationEnd(final Animation animation)
    {
        // Visibility is set only here at the end, never when the animation starts.
        banner.bannerView.setVisibility(View.VISIBLE);
    }
    
    @Override
    public final void onAnimationRepeat(final Animation animation)
    {
    }
    
    @Override
    public final void onAnimationStart(final Animation animation)
    {
    }
}
