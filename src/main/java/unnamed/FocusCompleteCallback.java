package unnamed;

import android.hardware.Camera;

import com.belroto.meb.CopyOfCameraTestActivity;

public final class FocusCompleteCallback implements Camera.AutoFocusCallback
{
    private CopyOfCameraTestActivity activity;

    public FocusCompleteCallback(CopyOfCameraTestActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onAutoFocus(boolean success, Camera camera)
    {
        // Reschedules the focus runnable one second after every attempt, successful or not, which
        // keeps the camera refocusing.
        CopyOfCameraTestActivity.getHandler(activity).postDelayed(CopyOfCameraTestActivity.getAutoFocusRunnable(activity), 1000);
    }
}
