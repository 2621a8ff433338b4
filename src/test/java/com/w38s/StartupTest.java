package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mukesh.OtpView;
import com.rpulsaonline.app.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.AppStore;
import backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private StandInServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.boot();
    }

    @Test
    public void unverifiedAccountOpensVerifications() throws Exception {
        assertEquals(VerificationsActivity.class, AppRun.signIn("joko", "joko12345").getClass());
    }

    @Test
    public void tokenTheServerRefusesIsClearedAndLoginOpens() throws Exception {
        AppStore session = AppStore.getInstance(RuntimeEnvironment.getApplication());
        session.setUsername("budi");
        session.setToken("kedaluwarsa");
        AppRun.launch();
        assertEquals(LoginActivity.class, AppRun.next().getClass());
        assertEquals("", session.getToken());
    }

    private Activity pinGate(String savedPin, boolean serverCheck) throws Exception {
        AppRun.signIn("budi", "rahasia123");
        AppStore session = AppStore.getInstance(RuntimeEnvironment.getApplication());
        session.setPinApp(savedPin);
        session.getPrefs().edit().putBoolean("pref_use_pin_app", serverCheck).apply();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // leave what Home started behind
        }
        return openPinGate();
    }

    private static Activity openPinGate() throws Exception {
        Activity startup = AppRun.launch();
        AppRun.waitUntil(() -> startup.findViewById(R.id.pinLayout).isShown());
        return startup;
    }

    @Test
    public void startupWithASplashImageReachesHome() throws Exception {
        AppRun.signIn("budi", "rahasia123");
        backend.state.getJSONObject("pages").put("splash_screen",
                new JSONObject().put("image_url", "/gambar/splash.png").put("timeout", 1).put("expired", 0));
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // leave what Home started behind
        }
        StartupActivity startup = (StartupActivity) AppRun.launch();
        AppRun.waitUntil(() -> startup.navigated);
        System.gc(); // while the splash image loads, as a device may at any time
        assertEquals(HomeActivity.class, AppRun.next().getClass());
        assertTrue(startup.isFinishing());
    }

    @Test
    public void savedPinGateRefusesAWrongPinAndLoadsOnTheRightOne() throws Exception {
        Activity startup = pinGate("2468", false);
        OtpView otp = startup.findViewById(R.id.otp_view);
        otp.setText("1357");
        assertEquals(View.VISIBLE, startup.findViewById(R.id.error).getVisibility());
        otp.setText("2468");
        assertEquals(HomeActivity.class, AppRun.next().getClass());
    }

    @Test
    public void serverPinGateAsksValidatePin() throws Exception {
        Activity startup = pinGate("", true);
        OtpView otp = startup.findViewById(R.id.otp_view);
        otp.setText("000000");
        TextView error = startup.findViewById(R.id.error);
        AppRun.waitUntil(() -> "PIN yang Anda masukkan salah.".contentEquals(error.getText()));
        otp.setText("123456");
        assertEquals(HomeActivity.class, AppRun.next().getClass());
    }

    @Test
    public void forgotPinLeadsToLoginAndCloseLeavesTheApp() throws Exception {
        Activity startup = pinGate("2468", false);
        startup.findViewById(R.id.forgot_pin).performClick();
        Dialog dialog = AppRun.shownDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class, AppRun.next().getClass());

        openPinGate().findViewById(R.id.close).performClick();
        assertEquals(ExitActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
