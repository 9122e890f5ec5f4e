/*
 * Animation listener that hides the banner's bannerView with GONE when the animation it is
 * attached to ends; start and repeat events do nothing.
 */
package unnamed;

import android.view.View;
import android.view.animation.Animation;

import com.belroto.meb.view.FadeableBannerView;

public final class FadeOutListener implements Animation.AnimationListener
{
    private FadeableBannerView banner;

    public FadeOutListener(FadeableBannerView banner)
    {
        super();
        this.banner = banner;
    }

    @Override
    public final void onAnimationEnd(final Animation animation)
    {
        // GONE rather than INVISIBLE, so the hidden view also gives up its layout space.
        banner.bannerView.setVisibility(View.GONE);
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
