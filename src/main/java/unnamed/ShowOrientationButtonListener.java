package unnamed;

import android.view.View;
import android.view.animation.Animation;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * Makes the orientation button visible as it slides in.
 */
public final class ShowOrientationButtonListener implements Animation.AnimationListener
{
    private final ASKMuPDFActivity activity;

    public ShowOrientationButtonListener(ASKMuPDFActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onAnimationStart(Animation animation)
    {
        ASKMuPDFActivity.getOrientationButton(activity).setVisibility(View.VISIBLE);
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
