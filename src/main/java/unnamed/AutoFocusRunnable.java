package unnamed;

import com.belroto.meb.CopyOfCameraTestActivity;

// Mimic continuous auto-focusing
public final class AutoFocusRunnable implements Runnable
{
    private CopyOfCameraTestActivity activity;

    public AutoFocusRunnable(CopyOfCameraTestActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        CopyOfCameraTestActivity.logState();
        // Focus is requested only while previewing; once a scan stops the preview, this ends the
        // repeating focus loop.
        if(CopyOfCameraTestActivity.isPreviewing(activity) == true)
            CopyOfCameraTestActivity.getCamera(activity).autoFocus(activity.autoFocusCallback);
    }
}
