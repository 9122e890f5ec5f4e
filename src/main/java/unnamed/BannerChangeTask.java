/*
 * Runnable that, unless the banner is paused, calls the optional change listener and then advances
 * the banner, and in either case reposts itself on the banner's handler to run again 3000 ms
 * later.
 */
package unnamed;

import com.belroto.meb.GlobalVariables;
import com.belroto.meb.view.FadeableBannerView;

public final class BannerChangeTask implements Runnable
{
    private FadeableBannerView banner;
    
    public BannerChangeTask(FadeableBannerView banner)
    {
        super();
        this.banner = banner;
    }

    @Override
    public final void run()
    {
        // 未暫停時才換下一張banner
        if (!FadeableBannerView.isPaused(banner))
        {
            // 開始換圖
            String message = "Running... change banner " + banner.currentBanner;
            GlobalVariables.logDebug();

            // The listener is optional and is called before changeBanner, not after it.
            if (banner.changeListener != null)
            {
                banner.changeListener.onBannerChange();
            }

            banner.changeBanner();
        }

        // 每3秒執行一次，重複執行
        FadeableBannerView.getBannerHandler(banner).postDelayed(this, 3000);
    }

}
