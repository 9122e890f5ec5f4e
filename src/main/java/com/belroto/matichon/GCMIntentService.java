/*
 * Receives the GCM service callbacks and turns the delivered and deleted-message events into one
 * status-bar notification. onMessage and onDeletedMessages each build a text and hand it to
 * showNotification, which posts it under the fixed id 0 so that a newer message replaces the older
 * one. Tapping the notification opens AskbookandroidActivity with the text attached. onRegistered
 * writes the registration id into the users table row of the signed-in user held in
 * GlobalVariables. The other callbacks only log.
 */
package com.belroto.matichon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.belroto.meb.AskbookandroidActivity;
import com.belroto.meb.GlobalVariables;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * IntentService :
 *  รับข้อความ GCM แล้วแสดงเป็นการแจ้งเตือน
 */
public class GCMIntentService extends GCMBaseIntentService {
    @SuppressWarnings("hiding")
    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        // The base class receives the sender id that the device registers against.
        super("YOUR_GCM_SENDER_ID");
    }

    private static void showNotification(Context context, String message) {
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.icon, message, when);
        String title = context.getString(R.string.app_name);
        // The tapped notification delivers the message text under the extra key
        // notification_message.
        Intent notificationIntent = new Intent(context, AskbookandroidActivity.class);
        notificationIntent.putExtra("notification_message", message);
        // With CLEAR_TOP and SINGLE_TOP, an AskbookandroidActivity already on the stack is brought
        // forward and receives the intent, and the activities above it are closed; a second copy
        // is not created.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_UPDATE_CURRENT puts the newest message into a PendingIntent the system still holds.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setTicker(message)
                .setWhen(when)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(intent)
                .build();
        // Auto-cancel removes the notification from the bar once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The sound and vibration defaults are added to the built object, because the builder
        // above sets neither.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        // The id is always 0, so each new message overwrites the notification already showing.
        notificationManager.notify(0, notification);
    }

    @Override
    protected final void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
    }

    @Override
    protected final void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
        // The count of messages the server dropped is placed into the format string resource.
        String message = getString(R.string.notification_messages_deleted, total);
        showNotification(context, message);
    }

    @Override
    protected final void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message");

        // The payload's message extra becomes both the ticker and the body text.
        showNotification(context, intent.getExtras().getString("message"));
    }

    @Override
    protected final void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
        // The context is this service, never the activity: the regId is stored with the signed-in
        // user as AskbookandroidActivity.setRegistrationId does, and GCMRegistrar keeps it for the
        // launcher's next login.
        if (GlobalVariables.currentUser != null) {
            // The write runs only when a user is signed in, and it touches only the row whose
            // user_name matches that user.
            SQLiteDatabase db = GlobalVariables.dbHelper.getWritableDatabase();
            db.execSQL("UPDATE users SET device_token = ? WHERE user_name = ?;",
                    new Object[] { registrationId, GlobalVariables.currentUser.userName });
            db.close();
        }
    }

    @Override
    public final void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected final boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);
        // Returns the base class's answer on whether the failed operation should be retried.
        return super.onRecoverableError(context, errorId);
    }
}
