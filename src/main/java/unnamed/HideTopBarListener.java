package unnamed;

import android.view.View;
import android.view.animation.Animation;

import com.artifex.mupdf.ASKMuPDFActivity;

/**
 * Hides the top bar once it has slid out.
 */
public final class HideTopBarListener implements Animation.AnimationListener
{
    private final ASKMuPDFActivity activity;

    public HideTopBarListener(ASKMuPDFActivity activity)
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
        ASKMuPDFActivity.getSearchSwitcher(activity).setVisibility(View.INVISIBLE);
    }
}
