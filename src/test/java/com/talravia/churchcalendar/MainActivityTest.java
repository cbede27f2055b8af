/*
 * Drives MainActivity through Robolectric and checks the date views, the readings button's intent
 * and the welcome dialog. Each start() builds a new activity on the same application, so a setting
 * saved by one start is seen by the next. That is how the welcome-dialog tests prove the dialog is
 * not shown again: only one dialog is recorded across two starts.
 */
package com.talravia.churchcalendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talravia.churchcalendar.model.ChurchDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTodayAndTheNextHoliday() throws Exception {
        MainActivity activity = start();
        ChurchDate[] dates = ChurchCalendarHelper.getInstance().getNextDates(ChurchCalendarHelper.getTodayDate());

        // Compared with today's date from the helper, not with dates[0], so the today view must
        // show the current day.
        String today = activity.getApp().getFullDateFormat().format(ChurchCalendarHelper.getTodayDate().getTime());
        assertEquals(today, text(activity, R.id.todayDate));
        if (dates[2].isHolidayOrSunday()) {
            assertEquals(dates[2].getTitle(), text(activity, R.id.holidayTitle));
            assertTrue(text(activity, R.id.holidayDate).endsWith(activity.getApp().getFullDateFormat().format(dates[2].getDate())));
        } else {
            // When the next candidate is not a holiday or Sunday, the activity leaves these views
            // untouched, so they keep the layout's empty text.
            assertEquals("", text(activity, R.id.holidayDate));
            assertEquals("", text(activity, R.id.holidayTitle));
        }
    }

    @Test
    public void readingsButtonStartsTextActivityWithTheDaysParts() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.btnTexts).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextActivity.class.getName(), started.getComponent().getClassName());
        ChurchDate today = ChurchCalendarHelper.getInstance().getNextDates(ChurchCalendarHelper.getTodayDate())[0];
        // The parts sent are today's from getNextDates, the same array MainActivity stored in
        // onCreate.
        assertArrayEquals(today.getBparts(), started.getStringArrayExtra(Constants.BIBLE_PARTS));
        String[] chetminey = started.getStringArrayExtra(Constants.CHET_MINEY);
        assertTrue(chetminey.length > 0);
        assertArrayEquals(ChurchCalendarHelper.getInstance().getCHMPartsByDate(), chetminey);
    }

    @Test
    public void welcomeDialogClosedWithToggleCheckedDoesNotShowAgain() {
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WelcomeDialog);
        assertTrue(dialog.isShowing());
        ((ToggleButton) dialog.findViewById(R.id.welcomeCheck)).setChecked(true);
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());

        start();
        // Still one, because the second start found the saved toggle and showed no new dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backClosesWelcomeDialogAndSavesItsToggle() {
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ToggleButton) dialog.findViewById(R.id.welcomeCheck)).setChecked(true);
        // Only a key-up event is sent, yet the dialog must close and save the toggle just as the
        // cancel button does.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());

        start();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void adButtonViewsStoreLinkOrToastsWhenNothingOpensIt() {
        ChurchCalendarApp app = (ChurchCalendarApp) RuntimeEnvironment.getApplication();
        start();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAd).performClick();
        // The first click opens the store page through ACTION_VIEW on the application context.
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.gospels", view.getDataString());

        // With activity checking on, Robolectric resolves no handler for the view intent, so the
        // click must fall back to the ad_check_failed toast.
        shadowOf(app).checkActivities(true);
        start();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAd).performClick();
        assertEquals(app.getString(R.string.ad_check_failed), ShadowToast.getTextOfLatestToast());
    }
}
