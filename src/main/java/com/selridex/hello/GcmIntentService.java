/*
 * Turns an incoming GCM intent into a status-bar notification and then calls completeWakefulIntent
 * on GcmBroadcastReceiver. onHandleIntent runs on the IntentService worker thread and picks a
 * branch from the GCM message type: send-error, deleted-messages or data message. Every branch
 * ends in sendNotification. sendNotification raises a running count kept in the default shared
 * preferences under "notification" and shows it as "N new message(s)". It plays the default sound
 * and vibrates when those preferences allow, then posts the notification with a tap action that
 * opens LogIn carrying the message text.
 */
package com.selridex.hello;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService
{
	/**
	 * All notifications share this single id, so each post replaces the one already shown instead
	 * of adding another.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	public static final String TAG = "Mobile Mail";
	private SharedPreferences notifySharedPrefs;
	private SharedPreferences.Editor prefsEditor;

	public GcmIntentService()
	{
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		String msg = intent.getStringExtra("message");

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// An intent with no extras skips every branch and goes straight to completeWakefulIntent.
		if (!extras.isEmpty())
		{
			// Send-error and deleted-messages events also go through sendNotification. Their text
			// reaches only the LogIn intent extra, because the visible text is always the running
			// count.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType))
			{
				sendNotification("Send error: " + extras.toString());
			}
			else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType))
			{
				sendNotification("Deleted messages on server: "
						+ extras.toString());
			}
			else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType))
			{
				// Five 500 ms sleeps hold the worker thread for about 2.5 seconds, logging each
				// step, before the notification is posted.
				for (int i = 0; i < 5; i++)
				{
					Log.i(TAG, "Working... " + (i + 1) + "/5 @ "
							+ SystemClock.elapsedRealtime());
					try
					{
						Thread.sleep(500);
					} catch (InterruptedException e)
					{
					}
				}
				Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
				// Post notification of received message.
				sendNotification(msg);
				Log.i(TAG, "Received: " + extras.toString());
			}
		}
		// This is reached after every intent, whichever branch ran, so the broadcast receiver
		// learns that the work for this intent is finished.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String msg)
	{
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent myintent = new Intent(this, LogIn.class);
		myintent.putExtra("message", msg);

		// With request code 0 and FLAG_UPDATE_CURRENT, a matching pending intent already
		// outstanding gets its extras replaced. Tapping the notification therefore opens LogIn
		// with the latest message.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				myintent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		notifySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = notifySharedPrefs.edit();

		// The count starts at 0 when the key is absent and is committed synchronously before use.
		// With no stored value the first call shows "1 new message"; after two earlier calls it
		// shows "3 new messages".
		int n = notifySharedPrefs.getInt("notification", 0);
		n = n + 1;
		prefsEditor.putInt("notification", n);
		prefsEditor.commit();
		String nmsg = "";
		// nmsg stays empty only if the stored count was negative before the increment.
		if(n == 1) {
			nmsg = Integer.toString(n)+" new message";
		} else if(n > 1) {
			nmsg = Integer.toString(n)+" new messages";
		}
		
		// Both flags default to true, so sound and vibration stay on until the preferences hold
		// false.
		Boolean nsound = notifySharedPrefs.getBoolean("nsound", true);
		Boolean nvibrate = notifySharedPrefs.getBoolean("nvibrate", true);
		
      	if(nsound == true) {
      		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        	Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
        	r.play();
      	}
      	
      	if(nvibrate == true) {
        	Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        	v.vibrate(500);
      	}
      	
      	Resources res = this.getResources();
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setTicker(nmsg)
				.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
				.setContentTitle("Mobile Mail")
				.setContentText(nmsg)
				.setAutoCancel(true);

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

	}

}
