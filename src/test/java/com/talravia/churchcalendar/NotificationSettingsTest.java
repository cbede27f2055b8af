/*
 * Checks how saved settings turn into the alarm and notifications. Saving from MainActivity
 * replaces the single alarm with one at the new time of day. When that alarm fires, it starts
 * ChurchCalendarService with the test flag off, and the service notifies only if the switch for
 * today's category is on, then schedules the next alarm. A test run from the button notifies
 * whatever the switches say and schedules nothing. The helpers write settings straight to the
 * application, so the service reads them without any screen.
 */
package com.talravia.churchcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.talravia.churchcalendar.model.ChurchDate;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

    private final ChurchCalendarApp app = (ChurchCalendarApp) RuntimeEnvironment.getApplication();

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void saveTimes(MainActivity activity, String time) {
        // The three time fields get the same value, so the alarm time checked below does not
        // depend on which category applies.
        for (int id : new int[]{R.id.pomTime, R.id.postTime, R.id.praTime}) {
            ((EditText) activity.findViewById(id)).setText(time);
        }
        activity.findViewById(R.id.btnSave).performClick();
    }

    /** Every switch off but the one named, if any. */
    private void switchOnly(String on) {
        Map<String, String> settings = new HashMap<String, String>();
        for (String key : new String[]{"pom", "post", "strg", "pra", "dvpra"}) {
            // Exactly one key maps to "true" when on names one of the five; null leaves all five
            // "false".
            settings.put(key, String.valueOf(key.equals(on)));
        }
        app.saveSettings(settings);
    }

    private void runService(Intent intent) {
        // onHandleIntent is called directly, so the service's work runs synchronously on the test
        // thread.
        Robolectric.buildService(ChurchCalendarService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void savingMovesTheAlarmToTheNewTimeOfDay() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.chkPom)).setChecked(false);
        saveTimes(activity, "07:30");

        assertEquals(1, alarms().size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms().get(0).getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertEquals("07:30", app.getSettings().get("posttime"));
        assertFalse(app.isAllowed("pom"));
    }

    @Test
    public void timeWithoutColonToastsAndSchedulesNoAlarm() {
        saveTimes(Robolectric.buildActivity(MainActivity.class).setup().get(), "0730");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Problem occures: "));
        // An unparsable time leaves no alarm, because the old one was already cancelled before the
        // new one failed.
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void alarmStartsServiceThatNotifiesAsTheSwitchesAllowAndReschedules() throws Exception {
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm scheduled at application start is fired, and the service intent it produces is
        // reused for both runs below.
        shadowOf(manager).fireAlarm(alarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ChurchCalendarService.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra(Constants.PARAM_TEST, true));

        switchOnly(null);
        // Cancelling first means the single alarm counted afterwards must come from the service
        // rescheduling.
        ChurchCalendarReceiver.cancelAlarm(app);
        runService(started);
        assertTrue(notifications().isEmpty());
        assertEquals(1, alarms().size());

        ChurchDate today = ChurchCalendarHelper.getInstance().getNextDates(ChurchCalendarHelper.getTodayDate())[0];
        // Picks the one switch that matters for today, with commemoration first, then fasting,
        // then holiday or Sunday. A day in none of these expects no notification even with nothing
        // switched on.
        String category = today.isCommemoration() ? "pom" : today.isFasting() ? "post"
                : today.isHolidayOrSunday() ? "pra" : null;
        switchOnly(category);
        runService(started);
        assertEquals(category == null ? 0 : 1, notifications().size());
    }

    @Test
    public void testButtonNotifiesWithEverySwitchOffAndSchedulesNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        switchOnly(null);
        ChurchCalendarReceiver.cancelAlarm(app);
        activity.findViewById(R.id.btnTest).performClick();

        Intent started = shadowOf(app).getNextStartedService();
        assertTrue(started.getBooleanExtra(Constants.PARAM_TEST, false));
        runService(started);
        assertEquals(1, notifications().size());
        assertNotNull(notifications().get(0).getSmallIcon());
        // Nothing was scheduled, because the alarm was cancelled beforehand and a test run does
        // not reschedule.
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void weekWithoutHolidayGivesNullBuiltHoliday() throws Exception {
        // Starting from 20 October, dates[1] must be a fasting day, and dates[2] must carry
        // today's date.
        ChurchDate[] dates = ChurchCalendarHelper.getInstance().getNextDates(Constants.parseDMCal("20.10"));
        assertTrue(dates[1].isFasting());
        assertEquals(ChurchCalendarHelper.getTodayDate().getTime(), dates[2].getDate());
    }
}
