package com.talravia.churchcalendar;

import java.lang.reflect.Field;

/**
 * Robolectric starts this in place of the manifest's ChurchCalendarApp (the "Test" prefix). The
 * helper keeps the first context of the JVM, so the one that an earlier test's Application made is
 * dropped first: ChurchCalendarApp.onCreate then binds the helper to this test's Application.
 */
public class TestChurchCalendarApp extends ChurchCalendarApp {

    @Override
    public void onCreate() {
        try {
            Field instance = ChurchCalendarHelper.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
