/*
 * Asks the activity's camera for one autofocus pass, but only while its preview is active, and
 * hands the result to the activity's autoFocusCallback.
 */
package unnamed;

import com.belroto.meb.CameraTestActivity;
import com.belroto.meb.GlobalVariables;

// Mimic continuous auto-focusing
public final class AutoFocusRunnable implements Runnable
{
    private CameraTestActivity activity;

    public AutoFocusRunnable(CameraTestActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        GlobalVariables.logDebug();
        if(CameraTestActivity.isPreviewActive(activity) == true)
            CameraTestActivity.getCamera(activity).autoFocus(activity.autoFocusCallback);
    }
}
