/*
 * Checks the NotificationsInterface bridge. Scheduling sets one wake-up alarm on elapsed real
 * time. Firing the alarm posts the game's notification with the app name as title, the given text,
 * the ball icon, the whistle sound and a Play action that opens MainActivity. Cancelling removes
 * the alarm.
 */
package com.telraro.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.telraro.MainActivity;
import com.telraro.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationsInterfaceTest {

	private MainActivity activity;
	private AlarmManager alarmManager;
	private NotificationsInterface notificationsInterface;

	@Before
	public void startGame() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		notificationsInterface = (NotificationsInterface) shadowOf(webView).getJavascriptInterface("notificationsInterface");
	}

	@Test
	public void theAlarmPostsTheGamesNotification() throws Exception {
		notificationsInterface.scheduleNotification("Your team is ready", 90);
		// The second call replaces the first alarm, so one remains, due 60 s from now: the delay
		// is taken in seconds and multiplied by 1000.
		notificationsInterface.scheduleNotification("Come back and play", 60);
		List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
		assertEquals(1, alarms.size());
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarms.get(0).getType());
		assertEquals(SystemClock.elapsedRealtime() + 60000, alarms.get(0).getTriggerAtMs());

		// Sending the alarm's PendingIntent, then idling the main looper so the delivery runs,
		// posts the notification read below.
		alarms.get(0).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
		assertEquals(activity.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back and play", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.ball, notification.icon);
		// The sound is the whistle raw resource, addressed by its resource id under the package.
		assertEquals(Uri.parse("android.resource://com.telraro/" + R.raw.whistle), notification.sound);
		assertEquals("Play", notification.actions[0].title);
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void cancelNotificationsLeavesNoAlarm() {
		notificationsInterface.scheduleNotification("Your team is ready", 90);
		notificationsInterface.cancelNotifications();
		// Cancelling after a scheduled call leaves no alarm at all.
		assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
	}
}
