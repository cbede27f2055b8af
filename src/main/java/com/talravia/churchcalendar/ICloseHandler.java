/*
 * Declares a single callback, onCloseClick, that takes an Android View.
 */
package com.talravia.churchcalendar;

import android.view.View;

public interface ICloseHandler {
	void onCloseClick(View v);
}
