/*
 * Builds the main screen from the calendar helper and saves the notification settings that drive
 * the alarm. onCreate asks the helper for today's date and the following ones, then fills the
 * today, next-day and holiday views. It keeps today's reading parts for the readings button and
 * loads the saved settings into the switches and time fields. The two key arrays and the two
 * view-id arrays pair up by index, and both onCreate and onSaveClick walk them the same way.
 * Saving writes the fields back, then cancels and re-creates the alarm, while the test button
 * starts the notification service at once.
 */
package com.talravia.churchcalendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talravia.churchcalendar.model.ChurchDate;

import java.util.HashMap;
import java.util.Map;

/**
 * Main screen: today, the next church day and holiday, the notification settings.
 * 
 */
public class MainActivity extends Activity {
	
	/**
	 * Paired by index with SWITCH_IDS, so both arrays must keep the same length and order. Five
	 * switches share only three time fields, so the strg and dvpra switches have no time of their
	 * own.
	 */
	private static final String[] SWITCHES = {Constants.SETTINGS_POM, Constants.SETTINGS_POST,
			Constants.SETTINGS_STRG, Constants.SETTINGS_PRA, Constants.SETTINGS_DVPRA};
	private static final int[] SWITCH_IDS = {R.id.chkPom, R.id.chkPost, R.id.chkStrg, R.id.chkPra, R.id.chkDvpra};
	private static final String[] TIMES = {Constants.SETTINGS_POM_TIME, Constants.SETTINGS_POST_TIME,
			Constants.SETTINGS_PRA_TIME};
	/**
	 * Paired by index with TIMES, in the same order as the time fields that
	 * NotificationSettingsTest fills.
	 */
	private static final int[] TIME_IDS = {R.id.pomTime, R.id.postTime, R.id.praTime};
	
	/**
	 * Starts empty, so the readings button still sends an array when loading today's date fails.
	 */
	private String[] todayBparts = new String[0];
	
	public ChurchCalendarApp getApp() {
		return (ChurchCalendarApp)getApplication();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getApp().setLocale("ru");
		setTitle(R.string.app_name);
		
		try {
			// Index 0 is today, index 1 the next church day (it may be null) and index 2 the next
			// holiday candidate, which is shown only when isHolidayOrSunday holds. Otherwise the
			// holiday views keep their layout text, which MainActivityTest expects to be empty.
			ChurchDate[] dates = ChurchCalendarHelper.getInstance().getNextDates(ChurchCalendarHelper.getTodayDate());
			ChurchDate today = dates[0];
			((ImageView)findViewById(R.id.todayImg)).setImageBitmap(today.getImg());
			setText(R.id.todayDate, getApp().getFullDateFormat().format(today.getDate()));
			setText(R.id.todayTitle, today.getTitle());
			setText(R.id.todayNames, getString(R.string.names, today.getNames()));
			if (dates[1] != null) {
				setText(R.id.nextDate, getString(R.string.next_day, getApp().getFullDateFormat().format(dates[1].getDate())));
				setText(R.id.nextTitle, dates[1].getTitle());
			}
			if (dates[2].isHolidayOrSunday()) {
				setText(R.id.holidayDate, getString(R.string.next_holiday, getApp().getFullDateFormat().format(dates[2].getDate())));
				setText(R.id.holidayTitle, dates[2].getTitle());
			}
			// Assigned only after every view is filled, so any earlier exception leaves the empty
			// array in place.
			todayBparts = today.getBparts();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Problem occures: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
		
		/*------- Fill notification settings -------------*/
		Map<String, String> settings = getApp().getSettings();
		// A key with no saved value gives null, and Boolean.parseBoolean(null) is false, so that
		// switch shows unchecked.
		for (int i = 0; i < SWITCHES.length; i++)
			((CheckBox)findViewById(SWITCH_IDS[i])).setChecked(Boolean.parseBoolean(settings.get(SWITCHES[i])));
		for (int i = 0; i < TIMES.length; i++)
			setText(TIME_IDS[i], settings.get(TIMES[i]));
		
		// Shown last, over the filled screen. MainActivityTest expects that once its toggle is
		// saved, a later start shows no dialog.
		if (getApp().isWelcomeDialogOn()) {
			new WelcomeDialog(this).show();
		}
	}
	
	private void setText(int id, String text) {
		((TextView)findViewById(id)).setText(text);
	}
	
	/**
	 * Opens the readings of the day and its Chetminei.
	 */
	public void onTextsClick(View v) {
		Intent intent = new Intent(this, TextActivity.class);
		intent.putExtra(Constants.BIBLE_PARTS, todayBparts);
		// The reading parts are the ones captured in onCreate, but the Chetminei titles are
		// fetched at click time.
		intent.putExtra(Constants.CHET_MINEY, ChurchCalendarHelper.getInstance().getCHMPartsByDate());
		startActivity(intent);
	}
	
	/**
	 * Saves the settings, then replaces the alarm so that it follows the new times.
	 */
	public void onSaveClick(View v) {
		// Built fresh from the views, so the stored values always match what is on screen.
		// Switches are stored as "true" or "false", the same form that onCreate parses back.
		Map<String, String> settings = new HashMap<String, String>();
		for (int i = 0; i < SWITCHES.length; i++)
			settings.put(SWITCHES[i], String.valueOf(((CheckBox)findViewById(SWITCH_IDS[i])).isChecked()));
		for (int i = 0; i < TIMES.length; i++)
			settings.put(TIMES[i], ((EditText)findViewById(TIME_IDS[i])).getText().toString());
		// Must come before initNextAlarm, which reads the preferences and so has to see the new
		// times.
		getApp().saveSettings(settings);
		
		// Cancelling first leaves exactly one alarm afterwards, which the tests check with a count
		// of 1.
		ChurchCalendarReceiver.cancelAlarm(this);
		ChurchCalendarHelper.getInstance().initNextAlarm(getApp().getPrefs());
	}
	
	public void onTestClick(View v) {
		// The true flag marks a test run. NotificationSettingsTest shows that such a run notifies
		// even with every switch off and schedules no alarm.
		ChurchCalendarReceiver.startNotificationService(this, true);
	}
}
