package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.mukesh.OtpView;
import com.rpulsaonline.app.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.LinkedHashSet;

import app.config.AppStore;
import app.home.dialogs.PinDialog;
import backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private StandInServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.boot();
    }

    /** Signs in as budi and opens Settings from the account screen's menu, once the server's items are shown. */
    static PreferenceFragmentCompat settings() throws Exception {
        Activity account = AccountJobsTest.accountScreen(AppRun.signIn("budi", "rahasia123"));
        AccountJobsTest.chooseMenu(account, account.getString(R.string.settings));
        Activity settings = AppRun.next();
        assertEquals(SettingsActivity.class, settings.getClass());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((FragmentActivity) settings)
                .getSupportFragmentManager().findFragmentById(R.id.container);
        AppRun.waitUntil(() -> fragment.findPreference("custom_set_auto_print") != null);
        return fragment;
    }

    static Preference titled(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            Preference found = p instanceof PreferenceGroup ? titled((PreferenceGroup) p, title) : null;
            if (found != null) return found;
            if (title.contentEquals(p.getTitle())) return p;
        }
        return null;
    }

    @Test
    public void printSettingsAreSaved() throws Exception {
        AppStore session = AppStore.getInstance(RuntimeEnvironment.getApplication());
        session.getPrefs().edit().putString("print_size", "80mm").apply();
        PreferenceFragmentCompat settings = settings();
        assertEquals("80mm", settings.findPreference("print_size").getSummary().toString());

        EditTextPreference header = settings.findPreference("print_header");
        if (header.callChangeListener("Toko Budi")) header.setText("Toko Budi");
        assertEquals("Toko Budi", session.getPrefs().getString("print_header", ""));
        assertEquals("Toko Budi", header.getSummary().toString());
        titled(settings.getPreferenceScreen(), settings.getString(R.string.print_logo)).performClick();
        Intent pick = shadowOf(settings.requireActivity()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        android.net.Uri logo = android.net.Uri.parse("content://media/external/images/7");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(64, 32, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(settings.requireActivity().getContentResolver()).registerInputStream(logo, new java.io.ByteArrayInputStream(png.toByteArray()));
        shadowOf(settings.requireActivity()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(logo));
        assertTrue(session.getPrefs().getBoolean("print_use_logo", false));
        assertEquals(320, session.getLogo(0).getWidth());
    }

    @Test
    public void turningThePhoneOrChoosingAThemeKeepsAccountAndSettingsWorking() throws Exception {
        Activity account = AccountJobsTest.accountScreen(AppRun.signIn("budi", "rahasia123"));
        AccountJobsTest.chooseMenu(account, account.getString(R.string.settings));
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = turned.screenHeightDp + 1;
        controller.configurationChange(turned);
        assertSame(settings, controller.get().getSupportFragmentManager().findFragmentById(R.id.container));

        settings.findPreference("app_theme_name").callChangeListener(settings.getString(R.string.dark));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(settings, controller.get().getSupportFragmentManager().findFragmentById(R.id.container));
        assertTrue(settings.isAdded());
        assertEquals(2, AppStore.getInstance(account).getPrefs().getInt("app_theme_id", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        PreferenceFragmentCompat restored = (PreferenceFragmentCompat) controller.recreate().get().getSupportFragmentManager().findFragmentById(R.id.container);
        AppRun.waitUntil(() -> restored.findPreference("pref_otp") != null);
    }

    @Test
    public void settingsTheServerCannotAnswerShowTheAppsOwnSections() throws Exception {
        Activity home = AppRun.signIn("budi", "rahasia123");
        backend.stop();
        AppStore.getInstance(home).openLink("/in-app/settings");
        Activity settings = AppRun.next();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((FragmentActivity) settings)
                .getSupportFragmentManager().findFragmentById(R.id.container);
        AppRun.waitUntil(() -> fragment.findPreference("print_size") != null);
        assertEquals(settings.getString(R.string.change_password), titled(fragment.getPreferenceScreen(), settings.getString(R.string.password)).getSummary().toString());
    }

    @Test
    public void securityChangesAreSentToUpdateSecurity() throws Exception {
        PreferenceFragmentCompat settings = settings();
        JSONObject budi = backend.findAccount("budi");
        settings.findPreference("pref_otp").callChangeListener("sms");
        AppRun.waitUntil(() -> "sms".equals(budi.optString("otp")));
        settings.findPreference("pref_login_notify").callChangeListener(true);
        AppRun.waitUntil(() -> budi.optBoolean("login_notify"));
        settings.findPreference("pref_order_verify").callChangeListener(true);
        AppRun.waitUntil(() -> budi.optBoolean("order_verify_password"));
        assertEquals("sms", budi.getString("otp"));
    }

    @Test
    public void serverSettingsAreSetAndPinGuardedOnesAskThePinFirst() throws Exception {
        PreferenceFragmentCompat settings = settings();
        JSONObject saved = backend.findAccount("budi").getJSONObject("settings");
        settings.findPreference("custom_set_default_payment").callChangeListener("bank");
        AppRun.waitUntil(() -> saved.has("default_payment"));
        assertEquals("bank", saved.getString("default_payment"));
        settings.findPreference("custom_set_auto_print").callChangeListener(true);
        AppRun.waitUntil(() -> saved.has("auto_print"));

        settings.findPreference("custom_set_notify_channels").callChangeListener(new LinkedHashSet<>(Arrays.asList("email", "push")));
        PinDialog pin = (PinDialog) AppRun.shownDialog();
        ((OtpView) pin.findViewById(R.id.otp_view)).setText("000000");
        AppRun.waitUntil(() -> ShadowToast.showedToast("PIN yang Anda masukkan salah."));
        assertFalse(saved.has("notify_channels"));

        settings.findPreference("custom_set_notify_channels").callChangeListener(new LinkedHashSet<>(Arrays.asList("email", "push")));
        ((OtpView) AppRun.shownDialog().findViewById(R.id.otp_view)).setText("123456");
        AppRun.waitUntil(() -> saved.has("notify_channels"));
        assertEquals("email,push", saved.getString("notify_channels"));
        assertTrue(saved.getString("auto_print").equals("true"));
    }
}
