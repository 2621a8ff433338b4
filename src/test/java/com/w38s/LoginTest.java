package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.mukesh.OtpView;
import com.rpulsaonline.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.config.AppStore;
import backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StandInServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.boot();
    }

    private Activity loginScreen() throws Exception {
        Activity login = AppRun.next();
        assertEquals(LoginActivity.class, login.getClass());
        return login;
    }

    private static void submit(Activity login, String username, String password) {
        ((TextView) login.findViewById(R.id.username)).setText(username);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.button).performClick();
    }

    @Test
    public void startWithoutLoginShowsTheLoginForm() throws Exception {
        AppRun.launch();
        Activity login = loginScreen();
        assertTrue(login.findViewById(R.id.username).isShown());
        assertTrue(login.findViewById(R.id.password).isShown());
    }

    @Test
    public void rightPasswordSavesTheLoginAndStartupOpensHome() throws Exception {
        AppRun.launch();
        submit(loginScreen(), "budi", "rahasia123");
        Activity startup = AppRun.next();
        assertEquals(StartupActivity.class, startup.getClass());
        AppStore session = AppStore.getInstance(startup);
        assertEquals("budi", session.getUsername());
        assertEquals(backend.tokens.get("budi"), session.getToken());

        Activity home = AppRun.next();
        assertEquals(HomeActivity.class, home.getClass());
        assertEquals("Budi Santoso", session.getPrefs().getString("user_name", ""));
        assertEquals("pulsa", session.getProducts().isEmpty() ? "" : ((app.config.MenuItem2) session.getProducts().get(0)).getId());
    }

    @Test
    public void loginThatRequiresTheLocationAsksForItAndARefusalKeepsTheUserOut() throws Exception {
        JSONObject location = new JSONObject().put("request", "Izinkan lokasi untuk masuk.").put("rejected", "Izin lokasi wajib untuk masuk.")
                .put("options", new JSONObject().put("pages", new JSONArray().put(new JSONObject().put("id", "login").put("enable", true).put("required", true))));
        AppStore.getInstance(RuntimeEnvironment.getApplication()).getPrefs().edit().putString("app_config", new JSONObject()
                .put("custom_messages", new JSONObject().put("permissions", new JSONObject().put("location", location))).toString()).apply();
        AppRun.launch();
        Activity login = loginScreen();
        submit(login, "budi", "rahasia123");
        ShadowActivity.PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AppRun.waitUntil(() -> AppRun.shownDialog() != null
                && AppRun.texts(AppRun.shownDialog().getWindow().getDecorView()).contains("Izin lokasi wajib untuk masuk."));
        assertEquals("", AppStore.getInstance(login).getToken());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndShortFieldsTheFormsError() throws Exception {
        AppRun.launch();
        Activity login = loginScreen();
        submit(login, "bu", "");
        assertTrue(((TextInputLayout) login.findViewById(R.id.username).getParent().getParent()).isErrorEnabled());
        assertTrue(((TextInputLayout) login.findViewById(R.id.password).getParent().getParent()).isErrorEnabled());

        submit(login, "budi", "salah123");
        AppRun.waitUntil(() -> AppRun.shownDialog() != null
                && AppRun.texts(AppRun.shownDialog().getWindow().getDecorView()).contains("Username atau password salah."));
        assertEquals("", AppStore.getInstance(login).getToken());
    }

    @Test
    public void unreachableServerShowsTheConnectionError() throws Exception {
        AppRun.launch();
        Activity login = loginScreen();
        backend.stop();
        submit(login, "budi", "rahasia123");
        AppRun.waitUntil(() -> AppRun.shownDialog() != null
                && AppRun.texts(AppRun.shownDialog().getWindow().getDecorView()).contains("Connection refused"));
        assertEquals("", AppStore.getInstance(login).getToken());
    }

    @Test
    public void otpAccountLogsInWithTheCodeSentInThePasswordsPlace() throws Exception {
        AppRun.launch();
        submit(loginScreen(), "sari", "sari12345");
        AppRun.waitUntil(() -> AppRun.shownDialog() != null && AppRun.shownDialog().findViewById(R.id.otp_view) != null);
        OtpView otp = AppRun.shownDialog().findViewById(R.id.otp_view);
        assertTrue(otp.isShown());
        otp.setText(backend.pendingOtp.get("sari"));
        Activity startup = AppRun.next();
        assertEquals(StartupActivity.class, startup.getClass());
        assertEquals(backend.tokens.get("sari"), AppStore.getInstance(startup).getToken());
    }

    @Test
    public void registerCreatesTheAccountThenLogsItIn() throws Exception {
        AppRun.launch();
        loginScreen().findViewById(R.id.btn_register).performClick();
        Activity register = AppRun.next();
        assertEquals(RegisterActivity.class, register.getClass());
        ((TextView) register.findViewById(R.id.username)).setText("dewi");
        ((TextView) register.findViewById(R.id.email)).setText("dewi@example.com");
        ((TextView) register.findViewById(R.id.phoneNumber)).setText("081355556666");
        ((TextView) register.findViewById(R.id.password)).setText("dewi12345");
        ((TextView) register.findViewById(R.id.pin)).setText("4321");
        ((CompoundButton) register.findViewById(R.id.tosCheckBox)).setChecked(true);
        register.findViewById(R.id.button).performClick();

        Activity login = AppRun.next();
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals("4321", backend.findAccount("dewi").getString("pin"));
        assertEquals(StartupActivity.class, AppRun.next().getClass());
        assertEquals(backend.tokens.get("dewi"), AppStore.getInstance(login).getToken());
    }

    @Test
    public void forgotPasswordMailsAKnownUserAndRefusesAnUnknownOne() throws Exception {
        AppRun.launch();
        loginScreen().findViewById(R.id.pwdButton).performClick();
        Activity reset = AppRun.next();
        assertEquals(PasswordActivity.class, reset.getClass());
        ((TextView) reset.findViewById(R.id.username)).setText("tidakada");
        reset.findViewById(R.id.button).performClick();
        AppRun.waitUntil(() -> AppRun.shownDialog() != null
                && AppRun.texts(AppRun.shownDialog().getWindow().getDecorView()).contains("Akun tidakada tidak ditemukan."));

        ((TextView) reset.findViewById(R.id.username)).setText("budi");
        reset.findViewById(R.id.button).performClick();
        assertEquals(LoginActivity.class, AppRun.next().getClass());
        assertEquals("budi@example.com", backend.state.getJSONArray("outbox").getJSONObject(0).getString("to"));
    }
}
