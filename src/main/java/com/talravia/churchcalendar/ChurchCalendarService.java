/*
 * Reacts to each delivered intent by finding the next church date from today, posting it as a
 * notification, and then scheduling the following alarm. onHandleIntent reads an optional test
 * flag and asks ChurchCalendarHelper for the upcoming dates and whether notifying is allowed. It
 * hands the chosen ChurchDate to sendNotification, which builds a notification that opens
 * MainActivity when tapped. In test mode the notification is posted regardless of the helper's
 * check, and no new alarm is set.
 */
package com.talravia.churchcalendar;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.talravia.churchcalendar.model.ChurchDate;

import java.util.Calendar;

public class ChurchCalendarService extends IntentService {
    public ChurchCalendarService() {
        super("AneHealth Service");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * IntentService runs this on its worker thread, one queued intent at a time.
     */
    @Override
    public void onHandleIntent(Intent intent) {
		ChurchCalendarHelper cc = ChurchCalendarHelper.getInstance();

		boolean testMode = false;
		try {
			// An intent without extras makes getExtras return null; the exception is swallowed and
			// testMode stays false.
			testMode = intent.getExtras().getBoolean(Constants.PARAM_TEST);
		} catch (Exception e) {
			// do nothing
		}
		try {
            ChurchDate[] datesInfo = cc.getNextDates(ChurchCalendarHelper.getTodayDate());
			
            // Only the first returned date is used; when it is null, a ChurchDate built from this
            // service's context is used instead.
            ChurchDate cDate = datesInfo[0] != null ? datesInfo[0] : new ChurchDate(ChurchCalendarService.this);
			if (testMode || cc.isChurchDateNotificationAllowed(cDate, (ChurchCalendarApp) getApplication())) {
				sendNotification(this, intent, cDate);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Problem occures: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
		
		// Only regular runs schedule the next alarm from the saved preferences.
		if (!testMode) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			cc.initNextAlarm(prefs);
		}
    }

	/**
     * Sends a notification to the taskbar.
     */
	public static void sendNotification(Context ctx, Intent intent, ChurchDate cd) {
        NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		
    	Intent notificationIntent = new Intent(ctx, MainActivity.class);
		// A fresh action each time makes this intent differ from earlier ones, so together with
		// FLAG_CANCEL_CURRENT each notification gets its own PendingIntent.
		notificationIntent.setAction("" + System.currentTimeMillis());
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
    	
    	Bitmap bm = ChurchCalendarHelper.scaleToNotification(cd.getImg(), ctx);
    	Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    	
        NotificationCompat.Builder builder;
		String NOTIFICATION_CHANNEL_ID = "churchcalendar_channel_01";
		// Notification channels exist from API 26; creating one whose id already exists keeps the
		// existing channel's settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = "churchcalendar_channel";
			NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.setDescription("This is church calendar channel");
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.RED);
			notificationChannel.enableVibration(true);
			notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			notificationChannel.setShowBadge(false);
			nm.createNotificationChannel(notificationChannel);
		}
		builder = new NotificationCompat.Builder(ctx, NOTIFICATION_CHANNEL_ID);
		
        builder.setContentTitle(cd.getStrDate())
    	    	.setSound(soundUri)
    	    	.setContentText(cd.getTitle())
    	        .setSmallIcon(R.drawable.notify)
    	        .setLargeIcon(bm)
    	        .setWhen(Calendar.getInstance().getTimeInMillis())
				.setContentIntent(contentIntent)
    	        .setAutoCancel(true)
    	        .setStyle(new NotificationCompat.BigTextStyle().bigText(cd.getTitle()));

		builder.setTicker(cd.getTitle());
        // The fixed id from Constants.NOTIFICATION makes each new notification replace the
        // previous one.
        nm.notify(Constants.NOTIFICATION, builder.build());
    }
}
