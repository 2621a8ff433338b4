/*
 * Sets up every screen that extends it: the day/night mode from the saved theme choice, the
 * default font through ViewPump and Calligraphy, and an idle PIN lock. For screens outside the
 * excluded list, onCreate builds a receiver that opens PinActivity and adds an observer on the
 * whole-process lifecycle. When the app goes to the background, the observer records the time and
 * registers the receiver for LOCK_SCREEN. When the app returns after more than 300 seconds and a
 * PIN is stored, it broadcasts LOCK_SCREEN, which the receiver turns into PinActivity. Result
 * callbacks, permission callbacks and screen destruction all remove the receiver.
 */
package com.w38s;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.rpulsaonline.app.R;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Arrays;

import app.config.AppStore;
import helpers.CustomTypefaceSpan;

public abstract class BaseActivity extends AppCompatActivity {

    protected Context appContext;
    protected AppStore session;
    protected DefaultLifecycleObserver lifecycleObserver;
    BroadcastReceiver lockReceiver;
    BottomSheetDialog bottomSheet;
    long lastPausedTime = 0;

    /**
     * Compared by class name with the running screen in onCreate; a screen in this list gets no
     * lock receiver and no process observer, so it never opens the PIN screen on return.
     */
    String[] excludedActivities = {
        StartupActivity.class.getName(),
        LoginActivity.class.getName(),
        RegisterActivity.class.getName(),
        VerificationsActivity.class.getName(),
        PasswordActivity.class.getName(),
        ExitActivity.class.getName(),
        PinActivity.class.getName(),

        EmailVerificationActivity.class.getName(),
        PhoneVerificationActivity.class.getName(),
        KtpVerificationActivity.class.getName()
    };

    /**
     * Each non-excluded activity instance adds its own observer, with its own lastPausedTime, to
     * the single process lifecycle, so the background timing is measured per screen that is alive.
     */
    private void registerLifecycleObserver() {

        lifecycleObserver = new DefaultLifecycleObserver() {
            @Override
            public void onStart(LifecycleOwner owner) {

                DefaultLifecycleObserver.super.onStart(owner);

                // Zero means no background stop has been recorded for this screen, for example on
                // the first start right after onCreate, so nothing is checked.
                if(lastPausedTime == 0) return;

                long now = System.currentTimeMillis() / 1000;
                // Times are in whole seconds, so the lock fires only after more than five minutes
                // away: stopped at 1000 and started at 1301 locks, started at 1300 does not.
                if(now - lastPausedTime > 300) {
                    lastPausedTime = 0;

                    String pin = session.getPinApp();
                    // With no PIN stored, the receiver is removed instead of being fired, so the
                    // app resumes without a lock.
                    if(!pin.isEmpty()) {
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(
                            new android.content.Intent("LOCK_SCREEN")
                                .putExtra("pin", pin)
                                .putExtra("activity", appContext.getClass().getName()));
                    } else {
                        unregisterLockReceiver();
                    }
                } else
                    unregisterLockReceiver();
            }
            @Override
            public void onStop(LifecycleOwner owner) {

                DefaultLifecycleObserver.super.onStop(owner);

                // While this screen's bottom sheet is open, the stop is ignored: no time is
                // recorded and the receiver is not registered.
                if(bottomSheet != null && bottomSheet.isShowing()) return;

                lastPausedTime = System.currentTimeMillis() / 1000;
                // Unregistering first keeps the receiver registered once rather than once per
                // background stop.
                unregisterLockReceiver();
                LocalBroadcastManager.getInstance(appContext).registerReceiver(lockReceiver,
                    new IntentFilter("LOCK_SCREEN"));

            }
            @Override
            public void onDestroy(LifecycleOwner owner) {

                DefaultLifecycleObserver.super.onDestroy(owner);

                // Removes this observer from the process lifecycle so that a destroyed screen no
                // longer reacts to later starts and stops.
                if (lifecycleObserver != null) {
                    ProcessLifecycleOwner
                        .get().getLifecycle().removeObserver(lifecycleObserver);
                    unregisterLockReceiver();
                }

            }
        };
        ProcessLifecycleOwner
            .get().getLifecycle().addObserver(lifecycleObserver);

    }

    private Typeface cachedTypeface;

    public void applyTitleFont(MenuItem item) {
        // The span covers the whole title, from 0 to its length, so every character is drawn in
        // the bold title typeface.
        SpannableString title = new SpannableString(item.getTitle());
        title.setSpan(new CustomTypefaceSpan("", getTitleTypeface()), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(title);
    }

    public Typeface getTitleTypeface() {
        // The bold font is read from assets only on first use and then reused for every later
        // title on this screen.
        if (cachedTypeface == null) {
            cachedTypeface = Typeface.createFromAsset(getAssets(), getString(R.string.font_bold));
        }
        return cachedTypeface;
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // Wrapping the base context lets the interceptor installed in onCreate restyle views as
        // they are inflated.
        super.attachBaseContext(
            ViewPumpContextWrapper.wrap(newBase));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The lock receiver is dropped when a result comes back, so returning from another screen
        // or app does not trigger the PIN screen through this receiver.
        unregisterLockReceiver();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        boolean isDarkModeActive = (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        String themeType = getString(R.string.app_theme);

        // Acts only when the theme setting is 0 (follow the system) and the new night state
        // disagrees with the theme string. For example, the system switches to dark while the
        // string reads "light".
        if(session.getPrefs().getInt("app_theme_id", 0) == 0 && ((isDarkModeActive && !themeType.equals("dark")) || (!isDarkModeActive && !themeType.equals("light")))) {

            // The flag allows this restart only once; after it is set, later mismatches are
            // ignored here.
            if(!session.getPrefs()
                    .getBoolean("disabled_restart", false)) {

                session.getPrefs().edit()
                    .putBoolean("disabled_restart", true).apply();

                Intent intent = new Intent(appContext, StartupActivity.class);
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();

                // Ends the process after launching StartupActivity in a cleared task, so the app
                // comes back up fresh under the new night mode.
                Runtime.getRuntime().exit(0);

            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        appContext = this;
        session = AppStore.getInstance(this);

        boolean isDarkModeActive = (getApplicationContext().getResources().getConfiguration().uiMode &
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        int appThemeId = session.getPrefs().getInt("app_theme_id", 0);

        // Theme 1 always ends in light mode and theme 2 always ends in dark mode. Any other value
        // follows the system. For example, theme 1 with the system light falls to the last branch
        // and still gives MODE_NIGHT_NO.
        if(isDarkModeActive && appThemeId == 1)
            AppCompatDelegate.setDefaultNightMode(
                AppCompatDelegate.MODE_NIGHT_NO);
        else if(!isDarkModeActive && appThemeId == 2)
            AppCompatDelegate.setDefaultNightMode(
                AppCompatDelegate.MODE_NIGHT_YES);
        else
        AppCompatDelegate.setDefaultNightMode(
            (isDarkModeActive) ?
                AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

        // The night mode is applied before super.onCreate so the screen is created with the right
        // day or night resources.
        getDelegate().applyDayNight();
        super.onCreate(savedInstanceState);

        // Installed after super.onCreate but before subclasses call setContentView, so their
        // layouts are inflated with the default font.
        ViewPump.init(
            ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                    new CalligraphyConfig.Builder()
                        .setDefaultFontPath(getString(R.string.font))
                        .setFontAttrId(R.attr.fontPath).build())).build()
        );

        // appContext is this activity, so its runtime class name is matched against the excluded
        // list.
        if(!Arrays.asList(excludedActivities).contains(appContext.getClass().getName())) {

            lockReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // NEW_TASK is set because the start may come from the receiver's context
                    // rather than this activity. The PIN and the name of the screen that sent the
                    // broadcast are passed on to PinActivity.
                    startActivity(
                        new Intent(context, PinActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra("pin", intent.getStringExtra("pin"))
                            .putExtra("activity", intent.getStringExtra("activity")));

                }
            };

            registerLifecycleObserver();

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The process lifecycle never reaches ON_DESTROY: let the observer clean up with this screen
        if (lifecycleObserver != null)
            lifecycleObserver.onDestroy(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        unregisterLockReceiver();
    }

    public void unregisterLockReceiver() {

        // Excluded screens never create a receiver, so the null check makes this method a no-op
        // for them.
        if(lockReceiver != null)
            LocalBroadcastManager.getInstance(appContext)
                .unregisterReceiver(lockReceiver);

    }

}
