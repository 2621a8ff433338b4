package com.w38s;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.rpulsaonline.app.R;
import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.config.AppStore;
import backend.StandInServer;

/** Runs the app as a device would: the stand-in backend, the content providers, the launcher intent. */
public final class AppRun {
    public static final String PACKAGE = "com.rpulsaonline.app";

    private AppRun() {
    }

    public static StandInServer boot() throws Exception {
        StandInServer backend = new StandInServer().start(0);
        System.setProperty("w38s.base_url", backend.baseUrl());
        Field instance = AppStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field picasso = Picasso.class.getDeclaredField("singleton"); // its threads ended with the previous test
        picasso.setAccessible(true);
        picasso.set(null, null);
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(PACKAGE, PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        return backend;
    }

    public static Activity launch() throws Exception {
        return start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PACKAGE));
    }

    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lets the main looper and the app's background requests run until done holds, for ten seconds at most. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        for (int i = 0; System.nanoTime() < end && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i < 400 ? 50 : 0));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits for the app to start its next screen, and starts it. */
    public static Activity next() throws Exception {
        waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Starts the app, signs in through the login form and returns the screen that Startup then opens. */
    public static Activity signIn(String username, String password) throws Exception {
        launch();
        Activity login = next();
        ((TextView) login.findViewById(R.id.username)).setText(username);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.button).performClick();
        next();
        return next();
    }

    public static Dialog shownDialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() ? latest : null;
    }

    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** The shown view whose text is exactly text, searched from the activity's window and its shown dialog. */
    public static TextView find(Activity activity, String text) {
        TextView found = find(activity.getWindow().getDecorView(), text);
        return found != null || shownDialog() == null ? found : find(shownDialog().getWindow().getDecorView(), text);
    }

    public static TextView find(View view, String text) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Types typed into the field, then taps the row of the drop-down it shows that reads item, as a user picks a suggestion. */
    public static void pick(AutoCompleteTextView field, String typed, String item) throws InterruptedException {
        boolean[] filtered = {false};
        field.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                filtered[0] = true;
            }

            @Override
            public void onInvalidated() {
                filtered[0] = true;
            }
        });
        field.setText(typed);
        waitUntil(() -> filtered[0]);
        field.showDropDown();
        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        shadowOf(list).populateItems();
        int position = shadowOf(list).findIndexOfItemContainingText(item);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** Clicks the child of the list that shows text (the list's row, not the text itself), once it shows. */
    public static void click(ViewGroup list, String text) throws InterruptedException {
        waitUntil(() -> row(list, text) != null);
        row(list, text).performClick();
    }

    private static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }
}
