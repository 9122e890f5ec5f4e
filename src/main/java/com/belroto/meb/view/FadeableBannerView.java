/*
 * Shows rotating banner images in two stacked ImageViews: underlay beneath and bannerView on top.
 * changeBanner loads the next file into underlay and fades bannerView out over 500 ms, revealing
 * it; refresh shows the current image on both and fades bannerView back in. Timing runs on a
 * main-looper Handler: startTimer and startChanging post BannerChangeTask 3000 ms later, but only
 * when timerPosted is false, and stopTimer clears the flags and removes it. setBannerResource
 * takes the files and sizes; initBannerResource does the same from the first banner.
 */
package com.belroto.meb.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belroto.meb.StoreMainActivity;

import java.util.ArrayList;

import unnamed.BannerChangeTask;
import unnamed.BannerRestartTask;
import unnamed.BannerTouchListener;
import unnamed.FadeInListener;
import unnamed.FadeOutListener;

/**
 * The store's advertising banner: shows the downloaded banner images one at a time and changes to
 * the next every 3 seconds with a fade. items.get(i) describes paths.get(i).
 */
public class FadeableBannerView extends RelativeLayout
{
    /** Notified just before the banner changes. */
    public interface BannerChangeListener
    {
        void onBannerChange();
    }

    /**
     * The banner keeps a 320:100 shape; setBannerResource scales the height from the screen width.
     */
    private static final int BASE_WIDTH = 320;
    private static final int BASE_HEIGHT = 100;

    public int bannerWidth;
    public int bannerHeight;
    /**
     * Index into banners; changeBanner wraps it modulo the list size.
     */
    public int currentBanner = 0;
    public BannerChangeListener changeListener;
    public View bannerView;
    /**
     * File paths of the banner images, replaced by each playBanners call.
     */
    public ArrayList banners = new ArrayList();

    /**
     * Parallel to the paths: entry i describes banner i.
     */
    private ArrayList items = new ArrayList();
    private Bitmap bitmap;
    /**
     * Added before bannerView, so it draws beneath it and shows through while the top image fades.
     */
    private final ImageView underlay;
    /**
     * Bound to the main looper, so posted tasks run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BannerChangeTask changeTask = new BannerChangeTask(this);
    private boolean paused = false;
    private boolean running = false;
    /**
     * Keeps changeTask from being posted twice while one is pending.
     */
    private boolean timerPosted = false;

    public FadeableBannerView(Context context)
    {
        super(context);
        underlay = new ImageView(context);
        underlay.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(underlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setOnTouchListener(new BannerTouchListener(this));
        bannerView = image;
        addView(bannerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public static int getBaseWidth()
    {
        return BASE_WIDTH;
    }

    public static int getBaseHeight()
    {
        return BASE_HEIGHT;
    }

    public static Handler getBannerHandler(FadeableBannerView banner)
    {
        return banner.handler;
    }

    public static boolean isPaused(FadeableBannerView banner)
    {
        return banner.paused;
    }

    public static void setPaused(FadeableBannerView banner, boolean paused)
    {
        banner.paused = paused;
    }

    public static boolean isRunning(FadeableBannerView banner)
    {
        return banner.running;
    }

    /** Sets the banners up, then redraws the store list so that its banner row shows them. */
    public void setupBanner(Activity activity, ArrayList paths, ArrayList items, int screenWidth)
    {
        setBannerResource(activity, paths, items, screenWidth);
        // Only a StoreMainActivity that already has an adapter is redrawn.
        if (activity instanceof StoreMainActivity && StoreMainActivity.getAdapter((StoreMainActivity) activity) != null)
        {
            StoreMainActivity.getAdapter((StoreMainActivity) activity).notifyDataSetChanged();
        }
    }

    public void initBannerResource(Activity activity, ArrayList paths, ArrayList items, int screenWidth)
    {
        currentBanner = 0;
        setBannerResource(activity, paths, items, screenWidth);
    }

    /** Takes new lists of banner files and their items and sizes the banner to the screen width. */
    public void setBannerResource(Activity activity, ArrayList paths, ArrayList items, int screenWidth)
    {
        this.items = items;
        bannerWidth = screenWidth;
        // Multiplying before dividing keeps integer precision: a 720-pixel width gives 100 * 720 /
        // 320 = 225.
        bannerHeight = BASE_HEIGHT * screenWidth / BASE_WIDTH;
        playBanners(paths);
    }

    /** Shows the current banner of the given files. */
    public void playBanners(ArrayList paths)
    {
        banners = paths;
        // A null or empty list returns without touching the images, so the previous banner stays
        // shown.
        if (banners == null || banners.isEmpty())
        {
            return;
        }
        // A new list shorter than the old index restarts at the first banner.
        if (currentBanner >= banners.size())
        {
            currentBanner = 0;
        }
        showBanner();
    }

    private void showBanner()
    {
        // The same bitmap goes on both layers, so nothing visibly changes until a fade starts.
        bitmap = BitmapFactory.decodeFile((String) banners.get(currentBanner));
        ((ImageView) bannerView).setImageBitmap(bitmap);
        underlay.setImageBitmap(bitmap);
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    /** Fades the current banner out, uncovering the next one beneath it. */
    public void changeBanner()
    {
        // With fewer than two banners there is nothing to change to.
        if (banners == null || banners.size() < 2)
        {
            return;
        }
        ((ImageView) bannerView).setImageBitmap(bitmap);
        bannerView.setVisibility(View.VISIBLE);
        // The top layer keeps the old image while the next one is loaded beneath it. For example,
        // with 3 banners, index 2 becomes (2 + 1) % 3 = 0.
        currentBanner = (currentBanner + 1) % banners.size();
        bitmap = BitmapFactory.decodeFile((String) banners.get(currentBanner));
        underlay.setImageBitmap(bitmap);
        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(500);
        fadeOut.setAnimationListener(new FadeOutListener(this));
        bannerView.startAnimation(fadeOut);
    }

    /** Fades the current banner in again. */
    public void refresh()
    {
        if (banners == null || banners.isEmpty())
        {
            return;
        }
        showBanner();
        bannerView.setVisibility(View.VISIBLE);
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(500);
        fadeIn.setAnimationListener(new FadeInListener(this));
        bannerView.startAnimation(fadeIn);
    }

    public void startTimer()
    {
        running = true;
        if (!timerPosted)
        {
            timerPosted = true;
            handler.postDelayed(changeTask, 3000);
        }
    }

    public void stopTimer()
    {
        running = false;
        // Clears timerPosted so the next startTimer posts the task again.
        timerPosted = false;
        handler.removeCallbacks(changeTask);
    }

    public void start()
    {
        startTimer();
    }

    public void startFading()
    {
        startTimer();
    }

    /** Holds the rotation (a finger is on the banner). */
    public void stopChanging()
    {
        // Only sets the flags; a pending changeTask stays posted.
        paused = true;
        running = false;
    }

    /** Resumes the rotation after a short delay. */
    public void startChanging()
    {
        running = true;
        // A BannerRestartTask is posted on every call; changeTask is posted only when none is
        // pending.
        handler.postDelayed(new BannerRestartTask(this), 3000);
        if (!timerPosted)
        {
            timerPosted = true;
            handler.postDelayed(changeTask, 3000);
        }
    }
}
