package unnamed;

import android.view.View;
import android.view.animation.Animation;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * Hides the orientation button once it has slid out.
 */
public final class HideOrientationButtonListener implements Animation.AnimationListener
{
    private final ASKMuPDFActivity activity;

    public HideOrientationButtonListener(ASKMuPDFActivity activity)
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
        ASKMuPDFActivity.getOrientationButton(activity).setVisibility(View.INVISIBLE);
    }
}
