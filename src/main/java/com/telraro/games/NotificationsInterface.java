/*
 * Lets JavaScript in a web view schedule one delayed notification. The setters store the title and
 * the icon and sound resource ids, and scheduleNotification copies them with the text and the
 * activity class into a broadcast intent, then arms a wake-up alarm that sends it after the given
 * number of seconds. Values set later don't reach an alarm already armed, so the setters go first.
 * cancelNotifications removes the pending alarm.
 */
package com.telraro.games;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class NotificationsInterface  {

    private static final String TAG = "NotificationsInterface";

    private Activity activity;
    private String gameName;
    private int notificationLargeIcon;
    private int notificationSmallIcon;
    private int notificationSound;
    /**
     * Scheduling and cancelling both build their intents with this action, so they address the
     * same PendingIntent.
     */
    public final static String NOTIFICATION_BROADCAST_NAME = "com.telraro.notification";

    public NotificationsInterface(Activity activity) {
        this.activity = activity;
    }

    public void setGameName(String name) {
        gameName = name;
    }

    public void setNotificationSmallIcon(int notificationSmallIcon) {
        this.notificationSmallIcon = notificationSmallIcon;
    }

    public void setNotificationLargeIcon(int notificationLargeIcon) {
        this.notificationLargeIcon = notificationLargeIcon;
    }

    public void setNotificationSound(int notificationSound) {
        this.notificationSound = notificationSound;
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    }

    @JavascriptInterface
    public void scheduleNotification(String text, long fireAfter){
        Log.i(TAG, "Fire notification '" + text + "' after " + fireAfter + " seconds");
        // Elapsed realtime counts from boot and keeps running in sleep, matching
        // ELAPSED_REALTIME_WAKEUP below; fireAfter 90 gives now plus 90000 ms.
        long alarmAt = SystemClock.elapsedRealtime() + fireAfter * 1000;
        Intent intent = new Intent(NOTIFICATION_BROADCAST_NAME);
        intent.putExtra("notificationSmallIcon", this.notificationSmallIcon);
        intent.putExtra("notificationLargeIcon", this.notificationLargeIcon);
        intent.putExtra("activity", activity.getClass());
        intent.putExtra("notificationTitle", this.gameName);
        intent.putExtra("notificationContent", text);
        intent.putExtra("notificationSound", this.notificationSound);

        // The action and request code are fixed, so every call matches the same PendingIntent, whose
        // extras are updated, and set() replaces the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        getAlarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmAt, pendingIntent);

    }

    public void cancelNotifications(){
        getAlarmManager().cancel(PendingIntent.getBroadcast(activity, 0, new Intent(NOTIFICATION_BROADCAST_NAME), 0));
    }

}
