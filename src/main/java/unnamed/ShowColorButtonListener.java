package unnamed;

import android.view.View;
import android.view.animation.Animation;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * Makes the colour mode button visible as it slides in.
 */
public final class ShowColorButtonListener implements Animation.AnimationListener
{
    private final ASKMuPDFActivity activity;

    public ShowColorButtonListener(ASKMuPDFActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onAnimationStart(Animation animation)
    {
        ASKMuPDFActivity.getColorModeButton(activity).setVisibility(View.VISIBLE);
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
