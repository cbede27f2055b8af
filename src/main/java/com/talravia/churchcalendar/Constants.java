/*
 * Shared keys, date formats and static helpers for the calendar: Easter computation, week
 * numbering of titles, string joining and splitting, JSON lookups with fallbacks, and reversible
 * Base64 names for parts. replaceWeekNum builds on addDays, parseDMCal and getWeeksBetween, and
 * takes an Easter date such as CALC_EASTER returns. The helpers keep no state beyond the static
 * constants, and every caller shares the same SimpleDateFormat instances.
 */
package com.talravia.churchcalendar;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.util.Base64;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class Constants {
	public static final String LOG_TAG = "ChurchCalendar";

	public static final String PARAM_TEST = "test";
	public static final String PARAM_JSON_SOURCE = "jsonSource";

	public static final int ALARM_INTERVAL = 10 * 1000;
	/**
	 * Evaluated once when the class loads, so it is three seconds after the elapsed-realtime
	 * reading at that moment, not at each use.
	 */
	public static final long ALARM_TRIGGER_AT_TIME = SystemClock
			.elapsedRealtime() + 3 * 1000;

	public static final int NOTIFICATION = 123;

	public static final String ALARM_INIT = "alarmInit";

	public static final String INTENT_NOTIFY = "com.talravia.anehealth.service.INTENT_NOTIFY";

	public static final String SETTINGS_PRA = "pra";
	public static final String SETTINGS_POST = "post";
	public static final String SETTINGS_POM = "pom";
	public static final String SETTINGS_ANG = "ang";
	public static final String SETTINGS_DVPRA = "dvpra";
	public static final String SETTINGS_BIRTH_TIME = "birthtime";

	public static final String SETTINGS_PRA_TIME = "pratime";
	public static final String SETTINGS_POST_TIME = "posttime";
	public static final String SETTINGS_POM_TIME = "pomtime";

	public static final String SETTINGS_STRG = "strg";
	public static final String BIBLE_PARTS = "bparts";
	public static final String CHET_MINEY = "chetminey";

	/**
	 * The day of month is not zero-padded here, while COMPACT_D_M pads it to two digits.
	 */
	public static final SimpleDateFormat COMPACT_SDF = new SimpleDateFormat(
			"yyyy-MM-d");
	public static final SimpleDateFormat COMPACT_D_M = new SimpleDateFormat(
			"dd.MM");
	public static final SimpleDateFormat COMPACT_TF = new SimpleDateFormat(
			"HH:mm");
	public static final SimpleDateFormat COMPACT_MTH = new SimpleDateFormat(
			"MMM");
	public static final SimpleDateFormat COMPACT_DAY_MTH = new SimpleDateFormat(
			"d-MM");

	public static final String DEFAULT_CRON_LINE = "0,20,40 * * ? * *";

	/**
	 * Indexed by Calendar.MONTH, which runs from 0 for January to 11 for December.
	 */
	public static String[] ENG_MONTH_CONSTANTS = { "jan", "feb", "mar", "apr",
			"may", "jun", "jul", "aug", "sep", "oct", "nov", "dec" };

	public static final String EASTER_DAY = "EASTER";

	/**
	 * Placeholder in titles that replaceWeekNum swaps for a week count.
	 */
	public static final String WEEK_NUM = "{WEEKNUM}";

	public static String getEngMonthSuffix(Calendar cal) {
		return ENG_MONTH_CONSTANTS[cal.get(Calendar.MONTH)];
	}

	/**
	 * Calculates Easter this returns midnight Easter morning
	 * 
	 * @param year
	 *            the year as an integer
	 * @return Calendar object set to Easter 00:00:00.0000 of the year given
	 */
	public static final Calendar CALC_EASTER(int year) {
		int m = 15;
		int n = 6;

		int a = year % 19;
		int b = year % 4;
		int c = year % 7;

		// d and e are the moon and weekday offsets of the Julian-calendar Easter rule; m=15 and
		// n=6 are that rule's fixed values.
		int d = (a * 19 + m) % 30;
		int e = (b * 2 + c * 4 + d * 6 + n) % 7;

		// note here either 22 + e and 9 + d + e are in march or d + e - 9 days
		// into april
		// this doesn't translate so well into pseudocode because of this

		int days = 22 + d + e;
		// so if days is 31 or less we take days to be 22 + d + e in march
		// otherwise taking march as 0 days = d + e - 9
		int month = Calendar.MARCH;
		// For example, d=25 and e=6 give days 53, so the date moves to April with 25+6-9=22.
		if (days > 31) {
			// easter is in April
			month = Calendar.APRIL;
			days = d + e - 9;
		}

		Calendar easter = new GregorianCalendar();
		easter.set(Calendar.YEAR, year);
		easter.set(Calendar.MONTH, month);
		easter.set(Calendar.DAY_OF_MONTH, days);
		easter.set(Calendar.HOUR_OF_DAY, 0);
		easter.set(Calendar.MINUTE, 0);
		easter.set(Calendar.SECOND, 0);
		easter.set(Calendar.MILLISECOND, 0);

		// Shifts the Julian-calendar result onto the Gregorian calendar, so day 22 of April in the
		// example above becomes day 5 of May.
		easter.add(Calendar.DAY_OF_MONTH, 13); // add 13 days
		return easter;
	}
	
	/**
	 * Puts the delimiter between elements, not after the last one: {"a","b"} with "," gives "a,b".
	 * Null or empty input gives an empty string.
	 */
	public static String join(String s[], String delimiter) {
		if (s == null || s.length <= 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length; i++) {
			sb.append(s[i]);
			if (i != s.length - 1) {
				sb.append(delimiter);
			}
		}
		return sb.toString();
	}
	
	public static String join(Collection<String> in, String delimiter) {
		if (in == null || in.size() <= 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (String s : in) {
			sb.append(s);
			// A Collection has no index, so the counter tracks position to skip the delimiter
			// after the last element in iteration order.
			if (i != in.size() - 1) {
				sb.append(delimiter);
			}
			i++;
		}
		return sb.toString();
	}
	
	/**
	 * String.split treats delimiter as a regular expression. Null or empty input returns null,
	 * trailing empty fields are dropped, and any other non-numeric field throws
	 * NumberFormatException. For example, "3,7" with "," gives {3, 7}.
	 */
	public static int[] splitAsNums(String s, String delimiter) {
		if (s == null || s.length() <= 0) {
			return null;
		}
		String[] spl = s.split(delimiter);
		int[] nums = new int[spl.length];
		for (int i = 0; i < spl.length; i++) {
			nums[i] = Integer.parseInt(spl[i]);
		}
		return nums;
	}
	
	/**
	 * Parses a dd.MM string and moves it into the current year at midnight, since the pattern
	 * carries no year.
	 */
	public static Calendar parseDMCal(String date) throws ParseException {
		Calendar cal = Calendar.getInstance();
		cal.setTime(Constants.COMPACT_D_M.parse(date));
		cal.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
	
	/**
	 * Returns a new Calendar at midnight of firstDate plus days and leaves firstDate untouched;
	 * DAY_OF_YEAR arithmetic rolls across year ends.
	 */
	public static Calendar addDays(Calendar firstDate, int days) {
		Calendar result = Calendar.getInstance();
		result.setTime(firstDate.getTime());
		result.set(Calendar.HOUR_OF_DAY, 0);
		result.set(Calendar.MINUTE, 0);
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);
		result.add(Calendar.DAY_OF_YEAR, days);
		return result;
	}
	
	/**
	 * Returns defVal when the key is missing, when obj is null, or when the lookup throws for any
	 * other reason.
	 */
	public static String getNullSafeString(JSONObject obj, String tag, String defVal) {
		try {
			return obj.getString(tag);
		} catch (Exception e) {
			return defVal;
		}
	}

	/**
	 * Returns null rather than throwing when the key is missing or does not hold an array.
	 */
	public static JSONArray getNullSafeArray(JSONObject obj, String tag) {
		try {
			return obj.getJSONArray(tag);
		} catch (Exception e) {
			return null;
		}
	}

	// Returns the distinct values present in both arrays
	public static String[] intersections(String first[], String second[]) {
		// The result follows HashSet order, not the order of either input.
		HashSet<String> s1 = new HashSet<String>();
		s1.addAll(Arrays.asList(first));
		s1.retainAll(Arrays.asList(second));
		return s1.toArray(new String[0]);
	}
	
	public static String replaceWeekNum(Calendar date, String title,
			Calendar easter) throws ParseException {
		// Weeks are counted from the start of the first window that holds date, with exclusive
		// ends: (easter-49, easter-9), (easter-1, easter+50), then (easter+49, 31 Dec this year).
		// Outside all windows the count is 1.
		if (title != null && title.indexOf(Constants.WEEK_NUM) >= 0) {
			int weekNum = 1;
			Calendar checkDate1 = Constants.addDays(easter, -49);
			if (date.before(Constants.addDays(easter, -9))
					&& date.after(checkDate1)) {
				weekNum = getWeeksBetween(checkDate1, date);
			} else {
				Calendar checkDate2 = Constants.addDays(easter, -1);
				if (date.before(Constants.addDays(easter, 50))
						&& date.after(checkDate2)) {
					weekNum = getWeeksBetween(checkDate2, date);
				} else {
					Calendar checkDate3 = Constants.addDays(easter, 49);
					// parseDMCal places 31 December in the current year, not in the year of date
					// or easter.
					if (date.before(Constants.parseDMCal("31.12"))
						&& date.after(checkDate3)) {
						weekNum = getWeeksBetween(checkDate3, date);
					}
				}
			}

			title = title.replace(Constants.WEEK_NUM,
					String.valueOf(weekNum));
		}
		return title;
	}

	/**
	 * Counts whole weeks by stepping from forward until it reaches or passes to, so a partial week
	 * counts as one: dates 8 days apart give 2, and equal dates give 0. It advances the passed
	 * from (or to, when reversed) in place, so callers pass copies such as those from addDays.
	 */
	public static int getWeeksBetween(Calendar from, Calendar to) {
		if (to.before(from)) {
			return -getWeeksBetween(to, from);
		} else {
			int cnt = 0;
			while (from.before(to)) {
				from.add(Calendar.WEEK_OF_YEAR, 1);
				cnt++;
			}
			return cnt;
		}
	}
	
	/**
	 * Encodes each part with encodeBPart, keeping order and size.
	 */
	public static final List<String> encodeBParts(List<String> parts) {
		List<String> encoded = new ArrayList<String>(parts.size());
		for (String part : parts) {
			encoded.add(encodeBPart(part));
		}
		return encoded;
	}
	
	public static final String encodeBPart(String part) {
		try {
			// Base64.DEFAULT appends a line break, hence trim. On failure the input is returned
			// unchanged.
			part = new String(Base64.encode(part.getBytes("UTF-8"), Base64.DEFAULT),
					"UTF-8").trim()
					+ ".txt";
		} catch (Exception e) {}
		return part;
	}
	/**
	 * Strips the extension after the last dot and Base64-decodes the rest, reversing encodeBPart.
	 * Input without a dot or with invalid Base64 comes back unchanged.
	 */
	public static final String decodeBPart(String src) {
		try {
			String part = src.substring(0, src.lastIndexOf('.'));
			part = new String(Base64.decode(part, Base64.DEFAULT), "UTF-8");
			return part;
		} catch (Exception e) {
			// do nothing
		}
		return src;
	}
	
	/**
	 * Chooses by the last two digits: a tens digit of 1 gives 10; otherwise a last digit of 1
	 * gives 1, a last digit of 2 to 4 gives 2, and anything else gives 10. So 21 gives 1, 23 gives
	 * 2, and 12 and 25 give 10.
	 */
	public static final int getDayAddition(int date) {
		int dec = date % 100 / 10;
		if (dec == 1) {
			return 10;
		}
		int end = date % 10;
		switch (end) {
			case 1: return 1;
			case 2:
			case 3:
			case 4: return 2;
			default: return 10;
		}
	}

	/**
	 * True for null, for an empty list, and for a list whose entries are all null or whitespace.
	 */
	public static final boolean isEmptyList(List<String> parts) {
		if (parts != null) {
			for (String part : parts) {
				if (part != null && !"".equals(part.trim())) {
					return false;
				}
			}
		}
		return true;
	}
}
