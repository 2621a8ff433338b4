package com.w38s;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command (mvn test -Dtest=StartApp): starts the stand-in backend, launches the app's LAUNCHER
 * activity under Robolectric, prints what the screen then shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
        Dialog dialog = AppRun.shownDialog();
        if (dialog != null) {
            System.out.println("dialog " + dialog.getClass().getSimpleName() + ": "
                    + AppRun.texts(dialog.getWindow().getDecorView()));
        }
    }
}
