/*
 * Turns a scheduled broadcast into a notification whose icons, text and sound come from the intent
 * extras. The notification carries a Play action that opens the activity class named in the
 * extras.
 */
package com.telraro.games;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.telraro.gamecorelib.R;

public class GameNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int smallIcon = intent.getIntExtra("notificationSmallIcon", R.drawable.ic_launcher);
		int largeIcon = intent.getIntExtra("notificationLargeIcon", R.drawable.ic_launcher);
		String title = intent.getStringExtra("notificationTitle");
		String content = intent.getStringExtra("notificationContent");
		int soundId = intent.getIntExtra("notificationSound", -1);
		Uri soundUri;
		// A sound id of -1, which is the default when the extra is absent, selects the system
		// notification tone. Any other id becomes an android.resource URI under the com.telraro
		// package.
		if (soundId != -1) {
			soundUri = Uri.parse("android.resource://com.telraro/" + soundId);
		} else {
			soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}

		NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(context, (Class) intent.getSerializableExtra("activity"));

		// Together, these flags bring an existing instance of the activity to the front instead of
		// stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent pIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification noti = new NotificationCompat.Builder(context).setSmallIcon(smallIcon).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon)).setContentTitle(title)
				.setContentText(content).setSound(soundUri).addAction(smallIcon, context.getString(R.string.play_button), pIntent).build();

		// Because the id is always 1, each new notification replaces the one before it.
		mNotifyMgr.notify(1, noti);

	}

}
