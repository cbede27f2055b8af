/*
 * Sets up the app process: it opens the default shared preferences, creates the calendar helper
 * singleton and then asks it to schedule the next notification alarm. The order matters, because
 * getInstance only returns a helper after init has run, and the alarm code reads these
 * preferences. Notification settings are stored as plain strings under short keys, with "true" and
 * "06:00" as defaults. A welcome-dialog flag is kept as a boolean. A long-date formatter starts in
 * Russian, and setLocale replaces it together with the process default locale.
 */
package com.talravia.churchcalendar;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ChurchCalendarApp extends Application {

    /**
     * Day without a leading zero, full month name, four-digit year; setLocale swaps this for a
     * formatter in the chosen locale.
     */
    private SimpleDateFormat fullDateFormat = new SimpleDateFormat("d MMMM yyyy", new Locale("ru"));
    private Map<Long, Bitmap> imageCache;
    private SharedPreferences prefs;

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public void onCreate() {
        super.onCreate();

        this.imageCache = new HashMap<Long, Bitmap>();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // init keeps an instance that already exists, so the context given here is only stored the
        // first time.
        ChurchCalendarHelper.init(this);
        ChurchCalendarHelper.getInstance().initNextAlarm(prefs);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public void setLocale(String localeName) {
        Locale locale = new Locale(localeName);
        Locale.setDefault(locale);
        // The formatter is rebuilt because a SimpleDateFormat keeps the locale it was created
        // with.
        setFullDateFormat(new SimpleDateFormat("d MMMM yyyy", locale));
        Configuration config = new Configuration();
        config.locale = locale;
        // Only resources loaded after this call see the new locale.
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    protected void apply(Editor editor) {
        // Every write in this class goes through here; apply updates the in-memory values at once
        // and writes to disk in the background.
        editor.apply();
    }

    /**
     * fromString decodes with the same flag, so the two round-trip.
     */
    private static String toString(Serializable o) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(o);
        oos.close();
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Flags are stored as strings too; isAllowed treats anything other than "true" (in any case)
     * as off.
     */
    public void saveSettings(Map<String, String> settings) {
        Editor e = prefs.edit();
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            e.putString(entry.getKey(), entry.getValue());
        }
        apply(e);
    }

    public Map<String, String> getSettings() {
        Map<String, String> settings = new HashMap<String, String>();
        // Every flag defaults to "true", so a notification kind is on until the user saves
        // otherwise.
        settings.put("pom", prefs.getString("pom", "true"));
        settings.put("post", prefs.getString("post", "true"));
        settings.put("strg", prefs.getString("strg", "true"));
        settings.put("pra", prefs.getString("pra", "true"));
        settings.put("dvpra", prefs.getString("dvpra", "true"));

        // Times use the H:mm or HH:mm form that buildRunTime splits at the colon.
        settings.put("pomtime", prefs.getString("pomtime", "06:00"));
        settings.put("posttime", prefs.getString("posttime", "06:00"));
        settings.put("pratime", prefs.getString("pratime", "06:00"));

        return settings;
    }

    public boolean isAllowed(String property) {
        return "true".equalsIgnoreCase(prefs.getString(property, "true"));
    }

    public String getValue(String property) {
        // This default is "6:00" rather than "06:00"; both parse to hour 6 when split at the
        // colon.
        return prefs.getString(property, "6:00");
    }


    public boolean isWelcomeDialogOn() {
        // Stored as a real boolean, unlike the string-valued settings, so it must be read with
        // getBoolean.
        return prefs.getBoolean("wdon", true);
    }

    public void setWelcomeDialogOn(boolean welcomeDialogOn) {
        Editor e = prefs.edit();
        e.putBoolean("wdon", welcomeDialogOn);
        apply(e);
    }

    private static Serializable fromString(String s) throws IOException,
            ClassNotFoundException {
        byte[] data = Base64.decode(s, Base64.DEFAULT);
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(
                data));
        Serializable o = (Serializable) ois.readObject();
        ois.close();
        return o;
    }

    public SimpleDateFormat getFullDateFormat() {
        return fullDateFormat;
    }

    public void setFullDateFormat(SimpleDateFormat fullDateFormat) {
        this.fullDateFormat = fullDateFormat;
    }


}
