package unnamed;

import android.view.View;
import android.view.animation.Animation;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * Makes the seek bar and the page label visible as it slides in.
 */
public final class ShowSeekBarListener implements Animation.AnimationListener
{
    private final ASKMuPDFActivity activity;

    public ShowSeekBarListener(ASKMuPDFActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onAnimationStart(Animation animation)
    {
        ASKMuPDFActivity.getPageSeekBar(activity).setVisibility(View.VISIBLE);
        ASKMuPDFActivity.getPageNumberView(activity).setVisibility(View.VISIBLE);
    }

    @Override
    public final void onAnimationRepeat(Animation animation)
    {
    }

    @Override
    public final void onAnimationEnd(Animation animation)
    {
    }
}
