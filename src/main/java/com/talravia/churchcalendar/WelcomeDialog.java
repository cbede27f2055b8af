/*
 * Shows a title-less welcome dialog whose close button, back key and cancel all go through
 * onCloseClicked. Both onCloseClicked and onAdClicked first store the negation of the welcomeCheck
 * toggle through the application's setWelcomeDialogOn and then dismiss. The ad button also opens a
 * store page with an ACTION_VIEW intent started from the application context, showing a toast if
 * no activity can handle it.
 */
package com.talravia.churchcalendar;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ToggleButton;

/**
 * Welcome dialog window.
 *
 */
public class WelcomeDialog extends Dialog implements View.OnClickListener,
		DialogInterface.OnKeyListener, DialogInterface.OnCancelListener {
	
	private ChurchCalendarApp app;
	private Button mCloseBtn;
	private ImageButton mAdBtn;
	
	/**
	 * Delegates with cancelable false and no cancel listener.
	 */
	public WelcomeDialog(MainActivity activity) {
		this(activity, false, null);
	}
	
	public WelcomeDialog(MainActivity activity, int theme) {
		super(activity, theme);
		// Only this themed constructor calls setCancelable(false) itself; the other takes
		// cancelability as an argument.
		setCancelable(false);
		app = activity.getApp();
	}
	
	public WelcomeDialog(MainActivity activity, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(activity, cancelable, cancelListener);
		app = activity.getApp();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the dialog throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.welcomewin);
		
        mCloseBtn = findViewById(R.id.btnCancel);
        mCloseBtn.setOnClickListener(this);
        mAdBtn = findViewById(R.id.btnAd);
        mAdBtn.setOnClickListener(this);
        setOnKeyListener(this);
        setOnCancelListener(this);
	}
	
	/**
	 * Returns true for every key, so all key events are consumed here and the dialog's default
	 * back handling never runs.
	 */
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// close dialog
    		onCloseClicked(mCloseBtn);
        }
    	
    	return true;
    }
	
	/**
	 * Passes mCloseBtn because onCloseClicked ignores its view argument.
	 */
	public void onCancel(DialogInterface dialog) {
		// close dialog
		onCloseClicked(mCloseBtn);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnCancel:
				// close dialog
				onCloseClicked(v);
				break;
	
			case R.id.btnAd:
				onAdClicked(v);
				break;
				
			default:
				break;
		}
	}
	
	public void onCloseClicked(View v) {
		ToggleButton welcomeCheck = findViewById(R.id.welcomeCheck);
		// A checked toggle stores false, an unchecked one stores true.
		app.setWelcomeDialogOn(!welcomeCheck.isChecked());
		dismiss();
	}
	
	public void onAdClicked(View v) {
		ToggleButton welcomeCheck = findViewById(R.id.welcomeCheck);
		app.setWelcomeDialogOn(!welcomeCheck.isChecked());
		
		Uri uriUrl = Uri.parse("https://play.google.com/store/apps/details?id=com.example.gospels");
		Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
		// The intent is started from the application context rather than an activity, which
		// requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			app.startActivity(intent);
		} catch (ActivityNotFoundException exc) {
			Toast.makeText(app, app.getResources().getString(R.string.ad_check_failed), Toast.LENGTH_LONG).show();
		} finally {
			// Dismisses whether the store page opened or only the toast was shown.
			dismiss();
		}
	}
}
