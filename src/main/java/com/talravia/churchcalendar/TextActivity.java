package com.talravia.churchcalendar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity to show Mineys and Epistle/Gospel.
 * 
 */
public class TextActivity extends Activity implements ICloseHandler {
	
	private ProgressDialog mDialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        ChurchCalendarApp app = (ChurchCalendarApp)getApplication();
		app.setLocale("ru");
		setTitle(R.string.app_name);
    }
	
	/**
	 * Shows the no_text string for an empty list, which is also what a failed load returns.
	 * Otherwise all parts are joined into one HTML text.
	 */
	private void buildMineyAndBibleTexts(List<String> parts) {
		TextView mainText = findViewById(R.id.mainText);
		if (parts.isEmpty()) {
			mainText.setText(R.string.no_text);
		} else {
			mainText.setText(Html.fromHtml(combineBibleParts(parts)));
		}
	}
	
	@Override
	protected void onDestroy() {
		// A load still running would otherwise dismiss this dialog after its window is gone.
		if (mDialog != null)
			mDialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		/*------- Load all text parts -------------*/
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            new AsyncLoadText().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        else
        	new AsyncLoadText().execute("");
	}
	
	/**
	 * Async task to load all MainText parts.
	 * 
	 */
	class AsyncLoadText extends AsyncTask<String, String, List<String>> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// A new dialog replaces the field on each run, so an earlier run's dialog is dismissed
			// first; onPostExecute dismisses the one in the field.
			if (TextActivity.this.mDialog != null)
				TextActivity.this.mDialog.dismiss();
			TextActivity.this.mDialog = new ProgressDialog(TextActivity.this);
			TextActivity.this.mDialog.setMessage(TextActivity.this.getString(R.string.loading_text));
			TextActivity.this.mDialog.setIndeterminate(false);
			TextActivity.this.mDialog.setCancelable(false);
	        TextActivity.this.mDialog.show();
		}

		@Override
		protected List<String> doInBackground(String... args) {
			// Bible parts go first, then Chetminei texts. If no bible parts were found, today's
			// default parts are added after them. Any exception stops loading and returns whatever
			// was collected.
			ChurchCalendarHelper helper = ChurchCalendarHelper.getInstance();
			List<String> result = new ArrayList<String>();
			try {
				boolean isMineyExists = false;
				List<String> mineyParts;
				List<String> bparts = new ArrayList<String>();
				List<String> chetminey = new ArrayList<String>();
				Bundle bundle = TextActivity.this.getIntent().getExtras();
				// Without extras both lists stay empty, so no Chetminei codes are searched.
				if (bundle != null) {
					/*------- Get bparts from bundle -------------*/
		    		bparts = Constants.encodeBParts(Arrays.asList(bundle.getStringArray("bparts")));
		    		
		    		/*------- Get chetminey from bundle -------------*/
		    		chetminey = Arrays.asList(bundle.getStringArray("chetminey"));
				}
				
				// Load Chetminei part
				List<String> chetminChmCodes = buildChmCodesToFind(chetminey);
				String mineyEnglishTitle = "chetminey_" + Constants.getEngMonthSuffix(ChurchCalendarHelper.getJulianTodayDate());
				mineyParts = ChurchCalendarHelper.loadParts(mineyEnglishTitle, chetminChmCodes, false, TextActivity.this);
				if (!Constants.isEmptyList(mineyParts)) {
					replaceChmTextTitle(chetminey, mineyParts);
					isMineyExists = true;
				}
				
				// Load bible parts
				List<String> bibleParts = ChurchCalendarHelper.loadParts("bparts", bparts, true, TextActivity.this);
				if (!Constants.isEmptyList(bibleParts))
					result.addAll(bibleParts);
				
				if (isMineyExists) {
					result.addAll(mineyParts);
				}
				
				if (Constants.isEmptyList(bibleParts)) {
					/*------- Fall back to bparts of the active day -------------*/
					String[] bDefParts = helper.getBPartsByToday();
					bibleParts = ChurchCalendarHelper.loadParts("bparts", Constants.encodeBParts(Arrays.asList(bDefParts)), true, TextActivity.this);
					if (!Constants.isEmptyList(bibleParts))
						result.addAll(bibleParts);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(List<String> parts) {
			buildMineyAndBibleTexts(parts);
			mDialog.dismiss();
		}
	}
	
	/**
	 * Build file names of the Chetminey texts to find.
	 * @param chmTitles Chetminey titles
	 * 
	 * @return list with chm codes
	 */
	private static final List<String> buildChmCodesToFind(List<String> chmTitles) {
		// Codes follow the order of the titles. A negative hashCode such as -5 gives
		// "<day>--5.txt".
		String day = Constants.COMPACT_DAY_MTH.format(ChurchCalendarHelper.getJulianTodayDate().getTime());
		List<String> result = new ArrayList<String>(chmTitles.size());
		for (int i = 0; i < chmTitles.size(); i++) 
			result.add(day + "-" + chmTitles.get(i).hashCode() + ".txt");
		
		return result;
	}
	
	/**
	 * Show the first occurrence of each title in its text underlined in blue.
	 * 
	 * @param titles titles list
	 * @param texts texts list
	 */
	private static void replaceChmTextTitle(List<String> titles, List<String> texts) {
		// texts must hold at least as many entries as titles, with the same index order.
		// The title is quoted, so replaceFirst takes it and its markup literally.
		for (int i = 0; i < titles.size(); i++) {
			String title = titles.get(i);
			String text = texts.get(i).replaceFirst(Pattern.quote(title), Matcher.quoteReplacement("<u><font color='blue'>" + title + "</font></u> "));
			texts.set(i, text);
		}
	}
	
	/**
	 * Combine all updated parts into one text.
	 * @param partsList
	 * 
	 * @return combined string
	 */
	private static final String combineBibleParts(List<String> partsList) {
		// fromHtml ignores plain newlines, so each becomes <br/>. Two more separate the parts:
		// "a\nb" gives "a<br/>b<br/><br/>".
		StringBuffer buf = new StringBuffer();
		
		for (String part : partsList) {
			buf.append(part.replaceAll("\n", "<br/>"));
			buf.append("<br/>");
			buf.append("<br/>");
		}
		
		return buf.toString();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	@Override
	public void onCloseClick(View v) {
		finish();
	}
}
