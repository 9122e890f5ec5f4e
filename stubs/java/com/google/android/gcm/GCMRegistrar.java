/*
 * Stand-in for the GCM client library's GCMRegistrar (gcm.jar, not served).
 * A plain stand-in: there is no Google registration service here, so register() sends nothing;
 * the registration id that a REGISTRATION intent brings is kept in the app's preferences.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static void register(Context context, String... senderIds) {
    }

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("regId", "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("regId", registrationId).commit();
    }
}
