package com.w38s;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (mvn test -Dtest=StartApp): starts the stand-in backend, launches the app's LAUNCHER
 * activity under Robolectric and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        System.out.println("stand-in backend: " + AppRun.boot().baseUrl());
        Activity activity = AppRun.launch();
        try {
            for (int i = 0; i < 5; i++) {
                activity = AppRun.next();
            }
        } catch (AssertionError settled) {
            // no further screen was started
        }
        System.out.println("activity: " + activity.getClass().getName());
        System.out.println("texts: " + AppRun.texts(activity.getWindow().getDecorView()));
        Dialog dialog = AppRun.shownDialog();
        if (dialog != null) {
            System.out.println("dialog " + dialog.getClass().getSimpleName() + ": "
                    + AppRun.texts(dialog.getWindow().getDecorView()));
        }
    }
}
