package com.belroto.meb;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * SDK 35 ActivityThread.performLaunchActivity asks this whether an intent is an SDK-sandbox activity,
 * through a package-manager call Robolectric does not support; a TabActivity's LocalActivityManager
 * launches its tabs that way. No app activity is one.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
