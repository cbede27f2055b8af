/*
 * Holds one calendar day, read from a JSON object with day, title, type, bparts and img fields, or
 * built as a fallback for today when no object is given. The underscore-separated type string
 * drives the holiday and fasting checks, each of which is a plain substring test. Every instance
 * ends with a bitmap, falling back to the main icon.
 */
package com.talravia.churchcalendar.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.talravia.churchcalendar.ChurchCalendarHelper;
import com.talravia.churchcalendar.Constants;
import com.talravia.churchcalendar.R;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class ChurchDate {
	
	private Date date;
	private String dateStr;
	private String title;
	private String typesStr;
	private String[] types;
	private Bitmap img;
	private String[] bparts;
	private String names;
	
	public ChurchDate(Context ctx) {
		this(null, ctx);
	}
	
	/**
	 * Any exception while reading is printed and swallowed, so fields not reached before the
	 * failure stay null; the image fallback below still runs.
	 */
	public ChurchDate(JSONObject day, Context ctx) {
		String imgName;
		
		if (day != null) {
			try {
				dateStr = day.getString("day");
				date = Constants.COMPACT_SDF.parse(dateStr);
				title = day.getString("title");
				typesStr = day.getString("type");
				
				// delete final 'today'
				if (typesStr.endsWith("today"))
					typesStr = typesStr.substring(0, typesStr.length() - "today".length()).trim();
							
				// A trailing "today" is removed before splitting, e.g. "sun_today" becomes "sun_",
				// and split drops the trailing empty piece, giving ["sun"].
				types = typesStr.split("_");
				
				// A missing bparts value yields an empty array, e.g. "a,b" gives ["a","b"].
				String bpartStr = Constants.getNullSafeString(day, "bparts", null);
				if (bpartStr != null) {
					bparts = bpartStr.split(","); 
				} else {
					bparts = new String[0];
				}
				imgName = day.getString("img");
				// The drawable is looked up by the file name without its extension, e.g.
				// "icon.png" gives "icon".
				if (imgName != null && imgName.length() > 0) {
					img = ((BitmapDrawable)ctx.getResources().getDrawable(
							ChurchCalendarHelper.getResourceId(imgName.substring(0, imgName.lastIndexOf('.')), "drawable",
									ctx.getPackageName(), ctx))).getBitmap();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Without JSON, Wednesdays and Fridays get type "post" and a matching title; other
			// days get no types.
			Calendar today = ChurchCalendarHelper.getTodayDate();
			date = today.getTime();
			dateStr = Constants.COMPACT_SDF.format(date);
			
			boolean isPost = (today.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY ||
					today.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY);
			typesStr = isPost ? "post" : "";
			types = isPost ? new String[]{"post"} : new String[]{};
			title = isPost ? ctx.getResources().getString(R.string.no_today_text_post) :
				ctx.getResources().getString(R.string.no_today_text);
			bparts = new String[0];
		}
		
		// Covers no img value, the fallback path and a failed read.
		if (img == null)
			img = ((BitmapDrawable)ctx.getResources().getDrawable(R.drawable.main_icon)).getBitmap();
	}

	public boolean before(ChurchDate when) {
		return date.before(when.date);
	}

	public Date getDate() {
		return date;
	}
	
	public String getStrDate() {
		return dateStr;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String[] getTypes() {
		return types;
	}
	
	public Bitmap getImg() {
		return img;
	}
	
	/**
	 * Compares against the stored string after any "today" suffix was removed.
	 */
	public boolean hasSameTypes(String typesStr) {
		return this.typesStr.equals(typesStr);
	}
	
	/**
	 * Substring tests match a code anywhere in the string, e.g. "pra_sun" counts through both
	 * "pra" and "sun".
	 */
	public boolean isHolidayOrSunday() {
		return typesStr.contains("pra") || typesStr.contains("easter") || typesStr.contains("sun");
	}
	
	/**
	 * Checks both "dv" and "Dv" because contains is case-sensitive.
	 */
	public boolean isGreatHoliday() {
		return typesStr.contains("dv") || typesStr.contains("Dv") || typesStr.contains("easter");
	}
	
	public boolean isFasting() {
		return typesStr.contains("post") || typesStr.contains("strg") || typesStr.contains("splo");
	}
	
	/**
	 * Its codes are a subset of isFasting's, so a strict fast is also fasting.
	 */
	public boolean isStrictFast() {
		return typesStr.contains("strg") || typesStr.contains("splo");
	}
	
	public boolean isCommemoration() {
		return typesStr.contains("pom");
	}
	
	public String[] getBparts() {
		return bparts;
	}

	public void setBparts(String[] bparts) {
		this.bparts = bparts;
	}
	
	public String getNames() {
		return names;
	}
	
	public void setNames(String names) {
		this.names = names;
	}
}
