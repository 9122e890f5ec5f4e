/*
 * Whatever the focus outcome, posts the activity's scan runnable on its handler to run one second
 * later, so scanning continues after each focus attempt.
 */
package unnamed;

import android.hardware.Camera;

import com.belroto.meb.CameraTestActivity;

public final class FocusCompleteCallback implements Camera.AutoFocusCallback
{
    private CameraTestActivity activity;

    public FocusCompleteCallback(CameraTestActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onAutoFocus(boolean success, Camera camera)
    {
        CameraTestActivity.getHandler(activity).postDelayed(CameraTestActivity.getScanRunnable(activity), 1000);
    }
}
