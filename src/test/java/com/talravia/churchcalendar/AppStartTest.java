/*
 * Checks that starting the application alone, with no activity, leaves exactly one RTC_WAKEUP
 * alarm set for 06:00 on the next church day. The expected time is worked out from the same
 * getNextDates call the app uses: index 1 if present, otherwise index 2.
 */
package com.talravia.churchcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.talravia.churchcalendar.model.ChurchDate;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startSchedulesOneWakeUpAlarmAtSixOnTheNextChurchDay() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // TestChurchCalendarApp extends ChurchCalendarApp, so this holds for the test application
        // too.
        assertTrue(app instanceof ChurchCalendarApp);
        assertNotNull(ChurchCalendarHelper.getInstance());

        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).getType());

        ChurchDate[] dates = ChurchCalendarHelper.getInstance().getNextDates(ChurchCalendarHelper.getTodayDate());
        Calendar expected = Calendar.getInstance();
        expected.setTime((dates[1] != null ? dates[1] : dates[2]).getDate());
        // Only the hour is overwritten; the date, minutes and seconds come from the stored date
        // itself.
        expected.set(Calendar.HOUR_OF_DAY, 6);
        assertEquals(expected.getTimeInMillis(), alarms.get(0).getTriggerAtMs());
    }
}
