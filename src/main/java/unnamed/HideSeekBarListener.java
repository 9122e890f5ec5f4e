package unnamed;

import android.view.View;
import android.view.animation.Animation;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * Hides the seek bar and the page label once it has slid out.
 */
public final class HideSeekBarListener implements Animation.AnimationListener
{
    private final ASKMuPDFActivity activity;

    public HideSeekBarListener(ASKMuPDFActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onAnimationStart(Animation animation)
    {
    }

    @Override
    public final void onAnimationRepeat(Animation animation)
    {
    }

    @Override
    public final void onAnimationEnd(Animation animation)
    {
        ASKMuPDFActivity.getPageSeekBar(activity).setVisibility(View.INVISIBLE);
        ASKMuPDFActivity.getPageNumberView(activity).setVisibility(View.INVISIBLE);
    }
}
