package unnamed;

import android.view.View;
import android.view.animation.Animation;

/**
 * Shared body of the reader's Show and Hide listeners: a showing one makes its views visible as
 * they slide in, a hiding one makes them invisible once they have slid out.
 */
public abstract class ControlSlideListener implements Animation.AnimationListener
{
    private final boolean show;
    private final View[] views;

    protected ControlSlideListener(boolean show, View... views)
    {
        this.show = show;
        this.views = views;
    }

    @Override
    public final void onAnimationStart(Animation animation)
    {
        if (show) {
            setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onAnimationRepeat(Animation animation)
    {
    }

    @Override
    public final void onAnimationEnd(Animation animation)
    {
        if (!show) {
            setVisibility(View.INVISIBLE);
        }
    }

    private void setVisibility(int visibility)
    {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }
}
