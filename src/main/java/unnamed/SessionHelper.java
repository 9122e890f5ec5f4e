package unnamed;

import android.content.Context;

/** Keeps the signed-in flag in the app's preferences. */
public final class SessionHelper {
    private SessionHelper() { }

    public static void setLoggedIn(Context context, boolean loggedIn) {
        context.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putBoolean("logged_in", loggedIn).commit();
    }
}
