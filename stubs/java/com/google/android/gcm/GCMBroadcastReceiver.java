/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver (gcm.jar, not served).
 * A plain stand-in: it passes each GCM intent on to the app's service that extends
 * GCMBaseIntentService, as the manifest declares it.
 */
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(service);
        setResult(Activity.RESULT_OK, null, null);
    }

    protected String getGCMIntentServiceClassName(Context context) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo info : services) {
                if (GCMBaseIntentService.class.isAssignableFrom(Class.forName(info.name))) {
                    return info.name;
                }
            }
        } catch (Exception e) {
            // fall through to the library's default name
        }
        return context.getPackageName() + ".GCMIntentService";
    }
}
