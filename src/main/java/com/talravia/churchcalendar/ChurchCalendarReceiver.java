/*
 * Schedules and handles the single wake-up alarm that drives notifications. setAlarm gets the
 * upcoming dates from today, takes the nearest commemoration or fast, or else the next holiday,
 * and sets an RTC_WAKEUP alarm at its configured time. When the alarm fires, onReceive starts
 * ChurchCalendarService with the test flag off.
 */
package com.talravia.churchcalendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talravia.churchcalendar.model.ChurchDate;

import java.util.Date;

public class ChurchCalendarReceiver extends BroadcastReceiver {
    public ChurchCalendarReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        startNotificationService(context, false);
    }

    public static void startNotificationService(Context context, boolean test) {
        Intent intent = new Intent(context, ChurchCalendarService.class);
        // The service reads this flag; only callers other than onReceive can pass true.
        intent.putExtra(Constants.PARAM_TEST, test);
        context.startService(intent);
    }

    public static ChurchDate[] setAlarm(Context context, SharedPreferences prefs) throws Exception {

        ChurchDate[] toShow = ChurchCalendarHelper.getInstance().getNextDates(ChurchCalendarHelper.getTodayDate());

        Date runDate = ChurchCalendarHelper.buildRunTime(toShow[1] != null ? toShow[1] : toShow[2], prefs);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0, the same intent and FLAG_CANCEL_CURRENT make each call replace the
        // previous alarm, and let cancelAlarm match it.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, ChurchCalendarReceiver.class),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mgr.set(AlarmManager.RTC_WAKEUP, runDate.getTime(), pi);

        return toShow;
    }

    public static void cancelAlarm(Context context) {
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, ChurchCalendarReceiver.class),
                PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(pi);
    }
}
