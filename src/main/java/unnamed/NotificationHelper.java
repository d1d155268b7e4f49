/*
 * Runs a service in the foreground. One helper builds an ongoing notification that opens
 * ExternalDevicesActivity when tapped and promotes the service with it. The other starts a service
 * in the way the running Android version requires.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.mivatec.shootassist.ExternalDevicesActivity;
import com.mivatec.shootassist.R;

public final class NotificationHelper {
	public static void showForegroundNotification(Service service, int id, int resourceIcon, CharSequence title, CharSequence description) {
		Notification.Builder notificationBuilder;
		Intent notificationIntent;

		// From Android 8.0 a notification must name a channel. The channel id is the app name, and
		// the channel is created again on each call.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			String NOTIFICATION_CHANNEL_ID = service.getString(R.string.app_name);
			// Low importance shows the notification without sound.
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel(
					NOTIFICATION_CHANNEL_ID, service.getString(R.string.app_name) + " Service" , importance);

			NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(notificationChannel);
			notificationBuilder = new Notification.Builder(service, NOTIFICATION_CHANNEL_ID);
			notificationBuilder.setSmallIcon(resourceIcon).setWhen(System.currentTimeMillis())
					.setContentTitle(title)
					.setContentText(description)
					.setOngoing(true);
			notificationIntent = new Intent(service, ExternalDevicesActivity.class);
		} else {
			notificationBuilder = new Notification.Builder(service).setSmallIcon(resourceIcon).setWhen(System.currentTimeMillis())
					.setContentTitle(title)
					.setContentText(description)
					.setOngoing(true);
			notificationIntent = new Intent(service, ExternalDevicesActivity.class);
		}


		// Request code 0, immutable where supported. The same intent yields the same PendingIntent each time.
		PendingIntent pendingIntent = PendingIntent.getActivity(service, 0,
				notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
		notificationBuilder.setContentIntent(pendingIntent);


		// The id identifies this notification, and startForeground does not accept 0.
		service.startForeground(id, notificationBuilder.build());
	}

	/**
	 * From Android 8.0, a service started through startForegroundService must call startForeground
	 * soon after, for example through showForegroundNotification, or the system stops it.
	 */
	public static void startServiceCompat(Context context, Class serviceClass) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(new Intent(context, serviceClass));
		} else {
			context.startService(new Intent(context, serviceClass));
		}
	}
}
