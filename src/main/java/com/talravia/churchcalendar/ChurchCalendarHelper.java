/*
 * Builds church days from calendar data shipped as raw JSON and zip resources, and serves the
 * texts tied to them. getNextDates reads the whole day-record array and merges every record that
 * applies to a date into one JSON object. It does this through dateAccumulator and dateMeets,
 * which take that year's Easter into account. It then scans up to seven days ahead for the next
 * commemoration or fast and for the next holiday, and the receiver times its alarm from that
 * result through buildRunTime. The helper is a process-wide singleton created by init. Other
 * methods return name days, daily readings counted from Easter, and reading texts from zip
 * resources.
 */
package com.talravia.churchcalendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.talravia.churchcalendar.model.ChurchDate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChurchCalendarHelper {

    /**
     * Context given to the first init call; every resource lookup made through the instance uses
     * it.
     */
    private Context ctx;

    /**
     * Only the first call creates the instance; later calls ignore their context.
     */
    public static final void init(Context ctx) {
        if (instance == null) {
            instance = new ChurchCalendarHelper(ctx);
        }
    }
    private ChurchCalendarHelper(Context ctx) {
        this.ctx = ctx;
    }

    private static ChurchCalendarHelper instance;

    /**
     * Returns three entries. [0] is the day of from, with name days attached. [1] is the nearest
     * commemoration or fast within seven days that comes before the next holiday, or any when
     * no holiday falls in those days, else null. [2] is the nearest holiday within seven days, or
     * a ChurchDate built from null.
     */
    public final synchronized ChurchDate[] getNextDates(Calendar from) throws Exception {

        ChurchDate[] result = new ChurchDate[]{null, null, null};

        int id = getResourceId("calendar_layers", "raw", ctx.getPackageName());
        String daysInJson;

        // The whole resource is read into memory and decoded as a UTF-8 JSON array of day records.
        InputStream fi = ctx.getResources().openRawResource(id);
        byte[] buffer = new byte[fi.available()];
        fi.read(buffer);
        fi.close();

        daysInJson = new String(buffer, "UTF-8");

        JSONArray daysArray = new JSONArray(daysInJson);

        // this is our main base for today day
        JSONObject mainBase = dateAccumulator(from, daysArray);

        int offset = 1; // in days
        // Both searches start the day after from, so from itself is never reported as the next
        // date.
        from = Constants.addDays(from, offset);
        // next nearest church day
        ChurchDate pomPostRet = findClose(from, daysArray, new String[]{
                "pom", "splo", "post", "strg", "syr"
        }, new String[]{
                "pra", "praDv", "easter"
        });
        ChurchDate praRet = findClose(from, daysArray, new String[]{
                "pra", "praDv", "easter"
        }, new String[]{
        });

        result[0] = new ChurchDate(mainBase, ctx);
        result[0].setNames(getImeninyByDate(result[0].getDate(), ctx));
        // Example: a commemoration in 2 days and a holiday in 5 days keeps the commemoration; a
        // holiday in 1 day and a commemoration in 3 days gives null.
        result[1] = pomPostRet != null && (praRet == null || pomPostRet.before(praRet)) ? pomPostRet : null;
        // When no holiday falls within the week, a ChurchDate built from null is returned, so
        // index 2 is never null.
        result[2] = praRet != null ? praRet : new ChurchDate(null, ctx);

        return result;
    }

    /**
     * Checks from and the next six days and returns the first day whose merged types share at
     * least one entry with includeDayTypes and none with excludeDayTypes. It returns null after
     * seven misses. An empty exclude list never rejects a day, and a plain "norm" day never
     * matches.
     */
    private ChurchDate findClose(Calendar from, JSONArray daysArray, String[] includeDayTypes, String[] excludeDayTypes) throws JSONException, ParseException {
        JSONObject iterator = null;

        // A fresh Calendar is used, so the shifting in the loop works on its own copy of from's
        // instant.
        Calendar shiftableFrom = Calendar.getInstance();
        shiftableFrom.setTime(from.getTime());
        for (int j = 0; j < 7; j++) {
            iterator = dateAccumulator(shiftableFrom, daysArray);
            // Merged types are joined with underscores by dateAccumulator, so they are split the
            // same way here.
            String[] dayTypes = Constants.getNullSafeString(iterator, "type", "").split("_");
            if (Constants.intersections(includeDayTypes, dayTypes).length > 0 &&
                    Constants.intersections(excludeDayTypes, dayTypes).length == 0) {
                break;
            }
            shiftableFrom = Constants.addDays(shiftableFrom, 1);
            // Cleared after each miss, so a miss on the seventh day returns null rather than that
            // day's record.
            iterator = null;
        }

        return iterator != null ? new ChurchDate(iterator, ctx) : null;
    }

    /**
     * Scans every record and merges the ones dateMeets accepts for current. Titles are
     * concatenated in array order, types are combined under the precedence rules below, and bparts
     * are combined into one set. The last non-null img wins. Easter is computed for current's
     * year, so Easter-relative records follow that year's date.
     */
    private JSONObject dateAccumulator(Calendar current, JSONArray daysArray) throws JSONException, ParseException {

        JSONObject result = new JSONObject();

        Calendar easter = Constants.CALC_EASTER(current.get(Calendar.YEAR));

        StringBuffer title = new StringBuffer();
        Set<String> types = new HashSet<String>();
        Set<String> bparts = new HashSet<String>();
        String img = null;

        for (int i = 0; i < daysArray.length(); i++) {
            JSONObject iterator = daysArray.getJSONObject(i);
            if (dateMeets(current, iterator, easter)) {
                // accumulate data to fill our result
                String tmpTitle = Constants.replaceWeekNum(current, Constants.getNullSafeString(iterator, "title", null), easter);
                if (tmpTitle != null) {
                    title.append(tmpTitle);
                }

                String typesString = Constants.getNullSafeString(iterator, "type", null);
                if (typesString != null) {
                    // Types inside one record are comma separated, while the merged result is
                    // joined with underscores.
                    String[] typesTmp = typesString.split(",");
                    for (String type : typesTmp) {
                        // Precedence depends on arrival order. strg drops an earlier post and
                        // blocks a later one, and praDv does the same to pra. splo drops only the
                        // post and strg seen so far. Example: records "post" then "splo" give
                        // {splo}, but "splo" then "post" give {splo, post}.
                        if (types.contains("strg") && "post".equals(type)) {
                            continue;
                        }
                        if ("strg".equals(type)) { // strg supersedes post
                            types.remove("post");
                        }
                        if (types.contains("praDv") && "pra".equals(type)) {
                            continue;
                        }
                        if ("praDv".equals(type)) { // praDv supersedes pra
                            types.remove("pra");
                        }
                        if ("splo".equals(type)) {
                            types.remove("post");
                            types.remove("strg");
                        }
                        types.add(type);
                    }
                }
                JSONArray bpartsArray = Constants.getNullSafeArray(iterator, "bparts");
                if (bpartsArray != null) {
                    for (int k = 0, len = bpartsArray.length(); k < len; k++) {
                        bparts.add(bpartsArray.get(k).toString());
                    }
                }

                String imgTemp = Constants.getNullSafeString(iterator, "img", null);
                if (imgTemp != null) {
                    img = imgTemp;
                }
            }
        }
        result.put("day", Constants.COMPACT_SDF.format(current.getTime()));
        result.put("title", title.toString());
        // A day that no record gives a type becomes norm, so the type string is never empty.
        if (types.isEmpty()) types.add("norm");
        result.put("type", Constants.join(types, "_"));
        // The key is left out when empty, and the order of the joined parts follows the HashSet,
        // not the records.
        if (bparts.size() > 0) {
            result.put("bparts", Constants.join(bparts, ","));
        }
        // With org.json, putting a null value removes the key, so days without an image have no
        // img entry.
        result.put("img", img);
        return result;
    }

    /**
     * Decides whether a record applies to current. day is EASTER, a day-month date, or absent,
     * which means current itself. rangeFrom and rangeTo are either numeric day offsets from that
     * resolved day, of which only the first number is used, or EASTER or a day-month date. weekDay
     * restricts matches to one Calendar.DAY_OF_WEEK value.
     */
    private boolean dateMeets(Calendar current, JSONObject object, Calendar easter) throws JSONException, ParseException {
        String dayString = Constants.getNullSafeString(object, "day", null);
        String rangeToString = Constants.getNullSafeString(object, "rangeTo", null);
        int[] rangeToDelta = null;
        Calendar rangeToCal = null;
        try {
            // A value that fails numeric parsing falls into the catch and is read as EASTER or a
            // day-month date instead.
            rangeToDelta = Constants.splitAsNums(rangeToString, ",");
        } catch (NumberFormatException nfe) {
            rangeToCal = ("EASTER".equals(rangeToString)) ? easter : (rangeToString != null ? Constants.parseDMCal(rangeToString) : null);
        }
        String rangeFromString = Constants.getNullSafeString(object, "rangeFrom", null);
        int[] rangeFromDelta = null;
        Calendar rangeFromCal = null;
        try {
            rangeFromDelta = Constants.splitAsNums(rangeFromString, ",");
        } catch (NumberFormatException nfe) {
            rangeFromCal = ("EASTER".equals(rangeFromString)) ? easter : (rangeFromString != null ? Constants.parseDMCal(rangeFromString) : null);
        }
        int[] weekDayNums = Constants.splitAsNums(Constants.getNullSafeString(object, "weekDay", null), ",");

        Calendar result;
        if (dayString == null) {
            result = current;
        } else {
            if ("EASTER".equals(dayString)) {
                result = easter;
            } else {
                result = Constants.parseDMCal(dayString);
            }
        }
        // ranges given as day offsets are relative to the resolved date
        if (rangeFromDelta != null) {
            // Example: day EASTER with rangeFrom -7 and rangeTo -1 spans the seven days before
            // Easter, both ends included.
            rangeFromCal = Constants.addDays(result, rangeFromDelta[0]);
        }
        if (rangeToDelta != null) {
            rangeToCal = Constants.addDays(result, rangeToDelta[0]);
        }

        // Calendar counts SUNDAY as 1, so a record with only weekDay 1 matches every Sunday, since
        // the resolved day is then current.
        int dayOfWeekNum = current.get(Calendar.DAY_OF_WEEK);

        // With no range, the resolved day must equal current. With one bound only, current must
        // equal that bound, so a one-sided range matches a single day. With both bounds, any day
        // in the inclusive span matches. Calendar.equals compares the exact instant and calendar
        // settings, so both sides must be at the same time of day.
        return ((weekDayNums == null || weekDayNums[0] == dayOfWeekNum) &&
                (rangeFromCal == null || rangeFromCal.before(current) || rangeFromCal.equals(current)) &&
                (rangeToCal == null || rangeToCal.after(current) || rangeToCal.equals(current)) &&
                ((rangeFromCal == null && rangeToCal == null && result.equals(current)) ||
                        (rangeFromCal != null && rangeToCal == null && rangeFromCal.equals(current)) ||
                        (rangeToCal != null && rangeFromCal == null && rangeToCal.equals(current)) ||
                        ((rangeFromCal != null && rangeToCal != null)))
        );
    }

    /**
     * Resolves a resource by name through the stored context.
     */
    public final int getResourceId(String pVariableName, String pResourcename, String pPackageName) {
        return getResourceId(pVariableName, pResourcename, pPackageName, ctx);
    }

    public void initNextAlarm(SharedPreferences prefs) {
        try {
            ChurchCalendarReceiver.setAlarm(ctx, prefs);
        } catch (Exception e) {
            Toast.makeText(ctx, "Problem occures: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public static final int getResourceId(String pVariableName, String pResourcename, String pPackageName, Context packageContext) {
        try {
            // getIdentifier returns 0 for an unknown name; -1 comes back only when the lookup
            // throws.
            return packageContext.getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Local midnight today, so day comparisons against parsed midnight dates line up.
     */
    public static final Calendar getTodayDate() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    public static final Calendar getJulianTodayDate() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Moves 13 days back to get today's date in the Julian calendar, which keys the chetminey
        // data.
        cal.add(Calendar.DAY_OF_YEAR, -13);
        return cal;
    }

    /**
     * Resizes the bitmap to the platform's large notification icon size, without filtering.
     */
    public static final Bitmap scaleToNotification(Bitmap src, Context packageContext) {
        Resources resources = packageContext.getResources();
        int height = (int) resources.getDimension(android.R.dimen.notification_large_icon_height);
        int width = (int) resources.getDimension(android.R.dimen.notification_large_icon_width);
        return Bitmap.createScaledBitmap(src, width, height, false);
    }

    /**
     * Picks the time setting by day kind: a holiday or Sunday uses pratime, a commemoration uses
     * pomtime and anything else uses posttime. It then puts that hour and minute on the church
     * date. Example: "06:30" gives 6 hours and 30 minutes.
     */
    public static Date buildRunTime(ChurchDate church, SharedPreferences prefs) {
        String timeSetting;
        if (church.isHolidayOrSunday()) {
            timeSetting = prefs.getString("pratime", "06:00");
        } else if (church.isCommemoration()) {
            timeSetting = prefs.getString("pomtime", "06:00");
        } else {
            timeSetting = prefs.getString("posttime", "06:00");
        }
        int hours = Integer.parseInt(timeSetting.substring(0, timeSetting.indexOf(':')));
        int minutes = Integer.parseInt(timeSetting.substring(timeSetting.indexOf(':') + 1));

        Calendar runDate = getTodayDate();
        // This overwrites the midnight from getTodayDate with the church date's own instant, so
        // seconds and milliseconds come from that date.
        runDate.setTime(church.getDate());
        runDate.set(Calendar.HOUR_OF_DAY, hours);
        runDate.set(Calendar.MINUTE, minutes);

        return runDate.getTime();
    }

    /**
     * The conditions fall through, so a day is allowed when any kind it has is enabled. Example: a
     * commemoration that is also a fast passes when either pom or post is on.
     */
    public boolean isChurchDateNotificationAllowed(ChurchDate churchDate, ChurchCalendarApp app) {
        boolean allow = false;
        if (churchDate.isCommemoration() && app.isAllowed("pom")) {
            allow = true;
        } else if (churchDate.isFasting() && app.isAllowed("post")) {
            allow = true;
        } else if (churchDate.isStrictFast() && app.isAllowed("strg")) {
            allow = true;
        } else if (churchDate.isHolidayOrSunday() && app.isAllowed("pra")) {
            allow = true;
        } else if (churchDate.isGreatHoliday() && app.isAllowed("dvpra")) {
            allow = true;
        }
        return allow;
    }

    public static ChurchCalendarHelper getInstance() {
        return instance;
    }

    /**
     * Looks up today's Julian day-month key in the chetminey array and returns its value split on
     * semicolons. It returns an empty array when no key matches or anything fails.
     */
    public final String[] getCHMPartsByDate() {
        try {
            Calendar cal = getJulianTodayDate();
            String todayKey = Constants.COMPACT_DAY_MTH.format(cal.getTime());
            int id = getResourceId("chetminey", "raw", ctx.getPackageName());
            String dayInJson;

            InputStream fi = ctx.getResources().openRawResource(id);
            byte[] buffer = new byte[fi.available()];
            fi.read(buffer);
            fi.close();

            dayInJson = new String(buffer, "UTF-8");

            JSONArray daysArray = new JSONArray(dayInJson);
            for (int i = 0; i < daysArray.length(); i++) {
                JSONObject iterator = daysArray.getJSONObject(i);
                if (todayKey.equals(iterator.get("key"))) {
                    return ((String) iterator.get("value")).split(";");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String[]{};
    }

    /**
     * Reads the zip entries whose names appear in names and puts each text at that name's index,
     * so the result follows the order of names. Names not found stay as empty strings. With a
     * duplicated name, only its first slot is filled. When parseFileNames is set, a blue
     * underlined HTML title decoded from the file name is prepended.
     */
    public static final List<String> loadParts(String zipName, List<String> names, boolean parseFileNames, Context ctx) {
        String[] result = new String[names.size()];
        for (int i = 0; i < names.size(); i++) {
            result[i] = "";
        }

        ZipInputStream zis = null;
        try {
            int id = getResourceId(zipName, "raw", ctx.getPackageName(), ctx);
            zis = new ZipInputStream(ctx.getResources().openRawResource(id));
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                if (names.contains(ze.getName())) {
                    String fileName = ze.getName();
                    int index = names.indexOf(fileName);
                    String title = !parseFileNames ? null : Constants.decodeBPart(fileName);

                    StringBuffer fileContent = new StringBuffer();
                    if (title != null) {
                        fileContent.append("<u><font color='blue'>").append(title).append("</font></u> ");
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try {
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // loop reads exactly one entry.
                        int r = zis.read();
                        while (r != -1) {
                            baos.write(r);
                            r = zis.read();
                        }
                        // -- reading finished
                        zis.closeEntry();
                        fileContent.append(new String(baos.toByteArray(), "UTF-8"));
                    } finally {
                        baos.close();
                    }

                    result[index] = fileContent.toString();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Errors on close are ignored, including the case where the stream was never
                // opened.
                zis.close();
            } catch (Exception e) {
            }
        }
        return Arrays.asList(result);
    }

    /**
     * Counts days since Easter. After Easter it is days since this year's Easter; before it, 365
     * or 366 minus the days until this year's Easter. Example: Easter 20 April, today 10 April,
     * non-leap year gives 365 - 10 = 355. The days are rounded, since a summer time switch between
     * the two midnights leaves an hour more or less.
     */
    public final String[] getBPartsByToday() {
        try {
            Calendar now = getTodayDate();
            int year = now.get(Calendar.YEAR);
            Calendar easter = Constants.CALC_EASTER(year);
            int dayOfEaster;
            if (easter.after(now)) {
                dayOfEaster = (int) Math.round((easter.getTimeInMillis() - now.getTimeInMillis()) / 86400000d);
                if (((GregorianCalendar) GregorianCalendar.getInstance()).isLeapYear(year)) {
                    dayOfEaster = 366 - dayOfEaster;
                } else {
                    dayOfEaster = 365 - dayOfEaster;
                }
            } else {
                dayOfEaster = (int) Math.round((now.getTimeInMillis() - easter.getTimeInMillis()) / 86400000d);
            }

            // alldays holds one array of reading names per day, indexed by the day count computed
            // above.
            int id = getResourceId("alldays", "raw", ctx.getPackageName());
            String bpartsInJSON;

            InputStream fi = ctx.getResources().openRawResource(id);
            byte[] buffer = new byte[fi.available()];
            fi.read(buffer);
            fi.close();

            bpartsInJSON = new String(buffer, "UTF-8");

            JSONArray bparts = new JSONArray(bpartsInJSON);

            // shift the day count to a zero-based index
            JSONArray days = bparts.getJSONArray(dayOfEaster > 0 ? dayOfEaster - 1 : 0);

            List<String> result = new ArrayList<String>();
            for (int i = 0; i < days.length(); i++) {
                result.add(days.getString(i));
            }
            return result.toArray(new String[result.size()]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String[]{};
    }

    public static final String getImeninyByDate(Date realDate, Context ctx) {
        try {
            Calendar dateCal = Calendar.getInstance();
            dateCal.setTime(realDate);

            int year = dateCal.get(Calendar.YEAR);
            int month = dateCal.get(Calendar.MONTH);
            int day = dateCal.get(Calendar.DAY_OF_MONTH);

            // Calendar months start at 0, hence the +1 to pick files imeniny_1 to imeniny_12.
            int id = getResourceId("imeniny_" + (month + 1), "raw", ctx.getPackageName(), ctx);
            String imeninyByDay;

            InputStream fi = ctx.getResources().openRawResource(id);
            byte[] buffer = new byte[fi.available()];
            fi.read(buffer);
            fi.close();

            imeninyByDay = new String(buffer, "UTF-8");

            JSONArray imeninyMonth = new JSONArray(imeninyByDay);

            String result = imeninyMonth.getString(day - 1);
            // Month 2 is March, so on 1 March of a non-leap year a fixed text is prefixed to that
            // day's names.
            if (!((GregorianCalendar) GregorianCalendar.getInstance()).isLeapYear(year) && month == 2 && day == 1) {
                result = "\ufffd\ufffd\ufffd\ufffd, \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd, " + result;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, including a missing resource or day, yields an empty string.
        return "";
    }
}
