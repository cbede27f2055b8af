/*
 * Checks the calendar data and the readings screen against the live helper singleton. It uses this
 * year's fixed days and moving days counted from Easter, and it reaches the private type
 * accumulator through reflection. The TextActivity tests swap the AsyncTask executor to control
 * when loading runs, then idle the main looper so the results reach the views.
 */
package com.talravia.churchcalendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import com.talravia.churchcalendar.model.ChurchDate;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CalendarDataTest {

    private static Set<String> set(String... values) {
        return new HashSet<String>(Arrays.asList(values));
    }

    private static ChurchDate day(Calendar date) throws Exception {
        // Index 0 of getNextDates is the day that was asked for, so this looks up any single date.
        return ChurchCalendarHelper.getInstance().getNextDates(date)[0];
    }

    private static Set<String> types(ChurchDate day) {
        return set(day.getTypes());
    }

    @Test
    public void fixedDaysOfThisYear() throws Exception {
        // Easter of the current year anchors the moving days: Easter+7 is Thomas Sunday and
        // Easter-40 falls in Great Lent.
        Calendar easter = Constants.CALC_EASTER(ChurchCalendarHelper.getTodayDate().get(Calendar.YEAR));

        ChurchDate christmas = day(Constants.parseDMCal("07.01"));
        assertTrue(christmas.getTitle().contains("Рождество Христово"));
        assertTrue(types(christmas).containsAll(set("praDv", "splo")));
        // Christmas carries praDv and splo but not plain pra, matching the accumulator rule that
        // praDv absorbs pra.
        assertFalse(types(christmas).contains("pra"));
        assertEquals(set("Гал 4:4-7", "Мф 2:1-12"), set(christmas.getBparts()));

        ChurchDate pascha = day(easter);
        assertTrue(types(pascha).contains("easter"));
        // Pins the colour of pixel (24, 24) of the Easter image, so the image must be at least 25
        // by 25 pixels.
        assertEquals(0xFFB71C1C, pascha.getImg().getPixel(24, 24));

        ChurchDate lent = day(Constants.addDays(easter, -40));
        assertEquals(set("post"), types(lent));
        assertEquals("Великий пост. ", lent.getTitle());

        // Finds the first Wednesday on or after 15 October, a weekday fast with no larger feast in
        // the data this test expects.
        Calendar wednesday = Constants.parseDMCal("15.10");
        while (wednesday.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY) {
            wednesday = Constants.addDays(wednesday, 1);
        }
        assertEquals(set("post"), types(day(wednesday)));
        assertFalse(day(wednesday).getTitle().trim().isEmpty());

        ChurchDate thomasSunday = day(Constants.addDays(easter, 7));
        assertTrue(thomasSunday.getTitle().startsWith("Неделя 2 по Пасхе. "));
        assertTrue(types(thomasSunday).contains("sun"));

        assertEquals("Василий", day(Constants.parseDMCal("14.01")).getNames());
    }

    private static Set<String> accumulate(String... types) throws Exception {
        JSONArray entries = new JSONArray();
        for (String type : types) {
            entries.put(new JSONObject().put("type", type));
        }
        // The accumulator is private, so it is opened through reflection. Its result joins the
        // kept types with underscores, and they are split back into a set here.
        Method accumulator = ChurchCalendarHelper.class.getDeclaredMethod("dateAccumulator", Calendar.class, JSONArray.class);
        accumulator.setAccessible(true);
        JSONObject day = (JSONObject) accumulator.invoke(ChurchCalendarHelper.getInstance(), ChurchCalendarHelper.getTodayDate(), entries);
        return set(day.getString("type").split("_"));
    }

    @Test
    public void typeRulesOfTheAccumulator() throws Exception {
        // These cases fix the merge rules. strg replaces post in either order, and praDv replaces
        // pra in either order. A splo arriving after post and strg leaves only splo, but a post
        // arriving after splo is kept beside it. No entries at all give norm.
        assertEquals(set("strg"), accumulate("post", "strg"));
        assertEquals(set("strg"), accumulate("strg", "post"));
        assertEquals(set("praDv"), accumulate("pra", "praDv"));
        assertEquals(set("praDv"), accumulate("praDv", "pra"));
        assertEquals(set("splo"), accumulate("post", "strg", "splo"));
        assertEquals(set("splo", "post"), accumulate("splo", "post"));
        assertEquals(set("norm"), accumulate());
    }

    private static TextActivity readings(Intent intent) {
        // Running each background task inline makes loading finish during setup, before the main
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TextActivity activity = Robolectric.buildActivity(TextActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static CharSequence text(TextActivity activity) {
        return ((TextView) activity.findViewById(R.id.mainText)).getText();
    }

    @Test
    public void readingsScreenShowsPartsAndUnderlinedChetmineiTitles() {
        String[] titles = ChurchCalendarHelper.getInstance().getCHMPartsByDate();
        assertTrue(titles.length > 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextActivity.class)
                .putExtra(Constants.BIBLE_PARTS, new String[]{"Ин 1:1-17"})
                .putExtra(Constants.CHET_MINEY, titles);
        TextActivity activity = readings(intent);
        Spanned text = (Spanned) text(activity);

        assertTrue(text.toString().contains("В начале было Слово"));
        for (String title : titles) {
            int at = text.toString().indexOf(title);
            // Each Chetminei title must begin exactly one underline span at the point where the
            // title starts in the text.
            UnderlineSpan[] spans = text.getSpans(at, at + title.length(), UnderlineSpan.class);
            assertTrue(title, at >= 0 && spans.length == 1 && text.getSpanStart(spans[0]) == at);
        }

        activity.findViewById(R.id.btnClose).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void readingsScreenResumedOrRecreatedWhileLoadingDismissesEveryProgressDialog() {
        List<Runnable> loads = new ArrayList<Runnable>();
        // Loads are queued instead of run, so the pause, resume and recreate below all happen
        // while loading is still pending.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<TextActivity> controller = Robolectric.buildActivity(TextActivity.class).setup();
        controller.pause().resume().recreate();
        for (int i = 0; i < loads.size(); i++) {
            loads.get(i).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Three progress dialogs are expected across the lifecycle steps, and each must be
        // dismissed once its queued load finishes, even those of the destroyed instance.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void readingsScreenWithoutExtrasShowsTheDaysDefaultReadings() {
        // With no extras, TextActivity falls back to the helper's parts for today, so each of
        // those parts must appear in the text.
        String text = text(readings(new Intent(RuntimeEnvironment.getApplication(), TextActivity.class))).toString();
        String[] parts = ChurchCalendarHelper.getInstance().getBPartsByToday();
        assertTrue(parts.length > 0);
        for (String part : parts) {
            assertTrue(part + " in " + text, text.contains(part));
        }
    }

    @Test
    public void defaultReadingsCountWholeDaysAcrossASummerTimeStart() {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(new SimpleTimeZone(0, "UTC"));
            Calendar today = ChurchCalendarHelper.getTodayDate();
            Calendar first = Constants.CALC_EASTER(today.get(Calendar.YEAR));
            // The earlier of Easter and today is the start of the day count, whichever side of
            // Easter today falls on.
            first = first.before(today) ? first : today;
            Calendar next = Constants.addDays(first, 1);
            // Summer time starts the day after the earlier of today and Easter, and ends on it.
            TimeZone.setDefault(new SimpleTimeZone(0, "summer", next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH), 0, 0,
                    first.get(Calendar.MONTH), first.get(Calendar.DAY_OF_MONTH), 0, 0));
            // These parts are computed while the zone shifts between the start date and today. If
            // today were 10 days after Easter, the span would be 10 days minus one hour, that is
            // 239 hours, and truncating it to whole days would give 9.
            String[] parts = ChurchCalendarHelper.getInstance().getBPartsByToday();
            // A fixed zone with the same current offset but no transitions. Its result must equal
            // the one computed under summer time.
            TimeZone.setDefault(new SimpleTimeZone(TimeZone.getDefault().getOffset(System.currentTimeMillis()), "fixed"));
            assertArrayEquals(ChurchCalendarHelper.getInstance().getBPartsByToday(), parts);
        } finally {
            // The default zone is global to the JVM, so it is restored even when an assertion
            // fails.
            TimeZone.setDefault(zone);
        }
    }
}
