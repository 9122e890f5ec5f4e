/*
 * Restarts rotation by replaying the banner's own banners list, then clearing the paused flag so
 * the next BannerChangeTask run changes images again.
 */
package unnamed;

import com.belroto.meb.view.FadeableBannerView;

public final class BannerRestartTask implements Runnable
{
    private FadeableBannerView banner;
    
    public BannerRestartTask(FadeableBannerView banner)
    {
        super();
        this.banner = banner;
    }

    @Override
    public final void run()
    {
        // 重新播放banner  
        banner.playBanners(banner.banners);

        FadeableBannerView.setPaused(banner, false);
    }

}
