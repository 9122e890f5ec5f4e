package unnamed;

import android.view.View;
import android.view.animation.Animation;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * Hides the page grid button once it has slid out.
 */
public final class HideBottomButtonListener implements Animation.AnimationListener
{
    private final ASKMuPDFActivity activity;

    public HideBottomButtonListener(ASKMuPDFActivity activity)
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
        ASKMuPDFActivity.getBottomButton(activity).setVisibility(View.INVISIBLE);
    }
}
