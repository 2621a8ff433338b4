package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.mukesh.OtpView;
import com.rpulsaonline.app.R;
import com.w38s.settings.EditPinActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.config.AppStore;
import backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    private StandInServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.boot();
    }

    private static Activity open(PreferenceFragmentCompat settings, String title) throws Exception {
        SettingsTest.titled(settings.getPreferenceScreen(), title).performClick();
        return AppRun.next();
    }

    private static void enter(Activity screen, String pin) {
        ((OtpView) screen.findViewById(R.id.otp_view)).setText(pin);
        screen.findViewById(R.id.button).performClick();
    }

    private static String error(Activity screen, int field) {
        return String.valueOf(((TextInputLayout) screen.findViewById(field).getParent().getParent()).getError());
    }

    private static void type(Activity screen, String first, String second, String current) {
        ((TextView) screen.findViewById(R.id.password1)).setText(first);
        ((TextView) screen.findViewById(R.id.password2)).setText(second);
        ((TextView) screen.findViewById(R.id.password3)).setText(current);
        screen.findViewById(R.id.button).performClick();
    }

    @Test
    public void appPinSetInSettingsLocksTheAppAfterFiveMinutesInTheBackground() throws Exception {
        PreferenceFragmentCompat settings = SettingsTest.settings();
        Activity pinApp = open(settings, settings.getString(R.string.pin_app));
        assertEquals(PinAppActivity.class, pinApp.getClass());
        enter(pinApp, "2468");
        assertFalse(pinApp.isFinishing());
        enter(pinApp, "246810");
        assertTrue(pinApp.isFinishing());
        assertEquals("246810", AppStore.getInstance(pinApp).getPinApp());

        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        ((BaseActivity) settings.requireActivity()).lastPausedTime -= 301;
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        Activity lock = AppRun.next();
        assertEquals(PinActivity.class, lock.getClass());
        OtpView otp = lock.findViewById(R.id.otp_view);
        otp.setText("135790");
        assertEquals(View.VISIBLE, lock.findViewById(R.id.error).getVisibility());
        AppRun.waitUntil(() -> otp.getText().length() == 0);
        assertFalse(lock.isFinishing());
        otp.setText("246810");
        AppRun.waitUntil(lock::isFinishing);
    }

    @Test
    public void aClosedScreenNoLongerLocksTheApp() throws Exception {
        AppStore.getInstance(RuntimeEnvironment.getApplication()).setPinApp("246810");
        ActivityController<FaqActivity> faq = Robolectric.buildActivity(FaqActivity.class).setup();
        faq.pause().stop().destroy();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // leave what the screen started behind
        }
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        faq.get().lastPausedTime -= 301;
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void lockScreenForgotLeadsToLoginCloseLeavesAndNoPinClosesIt() throws Exception {
        Intent lock = new Intent(RuntimeEnvironment.getApplication(), PinActivity.class);
        assertTrue(AppRun.start(lock).isFinishing());
        Activity pin = AppRun.start(lock.putExtra("pin", "246810"));
        pin.findViewById(R.id.forgot_pin).performClick();
        ((AlertDialog) AppRun.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class, AppRun.next().getClass());
        pin.findViewById(R.id.close).performClick();
        assertEquals(ExitActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverPinSwitchTurnsOnStartupsServerCheckedGate() throws Exception {
        PreferenceFragmentCompat settings = SettingsTest.settings();
        Activity pinApp = open(settings, settings.getString(R.string.pin_app));
        ((CompoundButton) pinApp.findViewById(R.id.serverPin)).performClick();
        Activity startup = AppRun.launch();
        AppRun.waitUntil(() -> startup.findViewById(R.id.pinLayout).isShown());
        assertTrue(startup.findViewById(R.id.message).isShown());
        ((OtpView) startup.findViewById(R.id.otp_view)).setText("123456");
        assertEquals(HomeActivity.class, AppRun.next().getClass());
    }

    @Test
    public void changePasswordKeepsItsChecksAndChangesItOnTheServer() throws Exception {
        PreferenceFragmentCompat settings = SettingsTest.settings();
        Activity screen = open(settings, settings.getString(R.string.password));
        assertEquals(com.w38s.settings.PasswordActivity.class, screen.getClass());
        type(screen, "abc", "abc", "rahasia123");
        assertEquals(screen.getString(R.string.password_length_helper), error(screen, R.id.password1));
        type(screen, "baru12345", "baru1234", "rahasia123");
        assertEquals(screen.getString(R.string.error_confirm_password), error(screen, R.id.password2));
        type(screen, "rahasia123", "rahasia123", "rahasia123");
        assertEquals(screen.getString(R.string.error_password_same), error(screen, R.id.password1));
        assertEquals("rahasia123", backend.findAccount("budi").getString("password"));
        type(screen, "baru12345", "baru12345", "salah1234");
        AppRun.waitUntil(() -> AppRun.shownDialog() != null
                && AppRun.texts(AppRun.shownDialog().getWindow().getDecorView()).contains("Password saat ini salah."));
        AppRun.shownDialog().dismiss();
        type(screen, "baru12345", "baru12345", "rahasia123");
        AppRun.waitUntil(screen::isFinishing);
        assertEquals("baru12345", backend.findAccount("budi").getString("password"));
    }

    @Test
    public void forgotPasswordLinkMailsAndComesBackAndDemoIsRefused() throws Exception {
        PreferenceFragmentCompat settings = SettingsTest.settings();
        Activity screen = open(settings, settings.getString(R.string.password));
        screen.findViewById(R.id.forgotPassword).performClick();
        Activity reset = AppRun.next();
        assertEquals(PasswordActivity.class, reset.getClass());
        ((TextView) reset.findViewById(R.id.username)).setText("budi");
        reset.findViewById(R.id.button).performClick();
        AppRun.waitUntil(reset::isFinishing);
        assertEquals("budi@example.com", backend.state.getJSONArray("outbox").getJSONObject(0).getString("to"));

        AppStore.getInstance(screen).setUsername("demo");
        type(screen, "baru12345", "baru12345", "rahasia123");
        assertEquals(screen.getString(R.string.demo_account_forbidden), String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void transactionPinChangesWithTheOldPinAndEditPinWithAnOtp() throws Exception {
        PreferenceFragmentCompat settings = SettingsTest.settings();
        Activity trx = open(settings, settings.getString(R.string.pin_trx));
        assertEquals(PinTrxActivity.class, trx.getClass());
        enter(trx, "111111");
        enter(trx, "654321");
        AppRun.waitUntil(() -> AppRun.shownDialog() != null
                && AppRun.texts(AppRun.shownDialog().getWindow().getDecorView()).contains("PIN lama salah."));
        AppRun.shownDialog().dismiss();
        enter(trx, "123456");
        enter(trx, "654321");
        AppRun.waitUntil(trx::isFinishing);
        assertEquals("654321", backend.findAccount("budi").getString("pin"));

        Activity edit = open(settings, "Ubah PIN");
        assertEquals(EditPinActivity.class, edit.getClass());
        enter(edit, "112233");
        AppRun.waitUntil(() -> AppRun.shownDialog() != null && AppRun.shownDialog().findViewById(R.id.otp_view) != null);
        assertTrue(AppRun.texts(AppRun.shownDialog().getWindow().getDecorView()).contains("Kode OTP telah dikirim ke budi@example.com."));
        ((OtpView) AppRun.shownDialog().findViewById(R.id.otp_view)).setText(backend.pendingOtp.get("change-pin:budi"));
        AppRun.waitUntil(edit::isFinishing);
        assertEquals("112233", backend.findAccount("budi").getString("pin"));
    }
}
