package unnamed;

import android.view.View;
import android.view.animation.Animation;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * Hides the hand button once it has slid out.
 */
public final class HideHandButtonListener implements Animation.AnimationListener
{
    private final ASKMuPDFActivity activity;

    public HideHandButtonListener(ASKMuPDFActivity activity)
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
        ASKMuPDFActivity.getHandButton(activity).setVisibility(View.INVISIBLE);
    }
}
