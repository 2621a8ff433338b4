package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.rpulsaonline.app.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import app.config.AppStore;
import backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private StandInServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.boot();
    }

    /** Opens the account screen from Home's drawer and waits for the account to load. */
    static Activity accountScreen(Activity home) throws Exception {
        NavigationView nav = home.findViewById(R.id.nav_view);
        ((MenuBuilder) nav.getMenu()).performItemAction(nav.getMenu().findItem(R.id.navd_profile), 0);
        Activity account = AppRun.next();
        assertEquals(AccountActivity.class, account.getClass());
        AppRun.waitUntil(() -> ((Toolbar) account.findViewById(R.id.toolbar)).getMenu().size() == 3);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // leave Home's permission request behind
        }
        return account;
    }

    /** Chooses the item of that title from the account screen's toolbar menu. */
    static void chooseMenu(Activity activity, String title) {
        MenuBuilder menu = (MenuBuilder) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                menu.performItemAction(item, 0);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static boolean verified(Activity verifications, int card) {
        return !verifications.findViewById(card).hasOnClickListeners();
    }

    @Test
    public void loginByEmailKeepsTheSessionAndOpensHome() throws Exception {
        assertEquals(HomeActivity.class, AppRun.signIn("budi@example.com", "rahasia123").getClass());
        assertEquals("budi@example.com", AppStore.getInstance(RuntimeEnvironment.getApplication()).getUsername());
    }

    @Test
    public void phoneAndEmailVerificationLetStartupOpenHome() throws Exception {
        Activity verifications = AppRun.signIn("joko", "joko12345");
        AppRun.waitUntil(() -> verifications.findViewById(R.id.verificationLayout).isShown());
        String[] kinds = {"phone", "email"};
        int[] cards = {R.id.phoneNumberCard, R.id.emailCard};
        for (int i = 0; i < 2; i++) {
            verifications.findViewById(cards[i]).performClick();
            Activity screen = AppRun.next();
            assertEquals(i == 0 ? PhoneVerificationActivity.class : EmailVerificationActivity.class, screen.getClass());
            TextView data = screen.findViewById(R.id.data);
            assertEquals(i == 0 ? "081311112222" : "joko@example.com", data.getText().toString());
            if (i == 1) data.setText("joko.w@example.com");
            screen.findViewById(R.id.button).performClick();
            TextView code = screen.findViewById(R.id.code);
            AppRun.waitUntil(() -> code.isShown());
            code.setText("0");
            screen.findViewById(R.id.button).performClick();
            AppRun.waitUntil(() -> AppRun.shownDialog() != null
                    && AppRun.texts(AppRun.shownDialog().getWindow().getDecorView()).contains("Kode verifikasi salah."));
            AppRun.shownDialog().dismiss();
            code.setText(backend.pendingOtp.get("verify-" + kinds[i] + ":joko"));
            screen.findViewById(R.id.button).performClick();
            AppRun.waitUntil(screen::isFinishing);
        }
        assertEquals("joko.w@example.com", backend.findAccount("joko").getString("email"));

        Activity again = AppRun.start(AppStore.getInstance(verifications).resolveInAppIntent(null, "/akun/verifikasi"));
        AppRun.waitUntil(() -> again.findViewById(R.id.verificationLayout).isShown());
        assertTrue(verified(again, R.id.phoneNumberCard) && verified(again, R.id.emailCard) && !verified(again, R.id.ktpCard));
        again.onBackPressed();
        assertEquals(StartupActivity.class, AppRun.next().getClass());
        assertEquals(HomeActivity.class, AppRun.next().getClass());
    }

    @Test
    public void ktpVerificationSendsTheNikAndThePickedPhoto() throws Exception {
        Activity verifications = AppRun.signIn("joko", "joko12345");
        AppRun.waitUntil(() -> verifications.findViewById(R.id.verificationLayout).isShown());
        verifications.findViewById(R.id.ktpCard).performClick();
        Activity ktp = AppRun.next();
        assertEquals(KtpVerificationActivity.class, ktp.getClass());
        ((TextView) ktp.findViewById(R.id.nik)).setText("3273010101900001");
        ktp.findViewById(R.id.button).performClick();
        assertTrue(AppRun.texts(AppRun.shownDialog().getWindow().getDecorView()).contains("Pilih foto KTP terlebih dahulu"));
        AppRun.shownDialog().dismiss();

        ktp.findViewById(R.id.pick).performClick();
        Intent pick = shadowOf(ktp).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://media/external/images/1");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 25, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(ktp.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(ktp).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        ktp.findViewById(R.id.button).performClick();
        AppRun.waitUntil(ktp::isFinishing);
        JSONObject joko = backend.findAccount("joko");
        assertEquals("3273010101900001", joko.getString("nik"));
        assertTrue(joko.getBoolean("ktp_verified"));
        assertFalse(joko.getBoolean("verified"));
    }

    @Test
    public void accountScreenShowsTheAccountMenuAndProfile() throws Exception {
        Activity account = accountScreen(AppRun.signIn("budi", "rahasia123"));
        assertEquals("Budi Santoso", ((TextView) account.findViewById(R.id.header)).getText().toString());
        AppRun.waitUntil(() -> account.findViewById(R.id.balance) != null);
        assertEquals("Rp 150.000", ((TextView) account.findViewById(R.id.balance)).getText().toString());
        assertEquals("1 Notifikasi belum dibaca", ((TextView) account.findViewById(R.id.notification)).getText().toString());
        androidx.recyclerview.widget.RecyclerView menu = account.findViewById(R.id.recyclerView);
        assertEquals(3, menu.getAdapter().getItemCount());
        assertEquals("081234567890", ((TextView) account.findViewById(R.id.phoneNumber)).getText().toString());
    }

    /** The colour a vector icon is tinted with, null for none. */
    private static Integer tint(Drawable icon) throws Exception {
        Field tint = icon.getConstantState().getClass().getDeclaredField("mTint");
        tint.setAccessible(true);
        ColorStateList colors = (ColorStateList) tint.get(icon.getConstantState());
        return colors == null ? null : colors.getDefaultColor();
    }

    @Test
    public void editProfileSendsTheEditedPhoneAndTheRegionChosen() throws Exception {
        Activity account = accountScreen(AppRun.signIn("budi", "rahasia123"));
        Menu actions = ((Toolbar) account.findViewById(R.id.toolbar)).getMenu();
        assertEquals(tint(actions.getItem(1).getIcon()), tint(actions.getItem(0).getIcon()));
        chooseMenu(account, account.getString(R.string.edit_profile));
        Activity edit = AppRun.next();
        assertEquals(EditProfileActivity.class, edit.getClass());
        ((TextView) edit.findViewById(R.id.nomorHP)).setText("081299990000");
        ((TextView) edit.findViewById(R.id.jenisKelamin)).setText(edit.getString(R.string.male));
        ((TextView) edit.findViewById(R.id.negara)).setText("Indonesia");
        AutoCompleteTextView province = edit.findViewById(R.id.provinsi);
        AppRun.waitUntil(() -> province.getAdapter() != null);
        assertEquals("Jawa Barat", province.getAdapter().getItem(0));
        province.setText("Jawa Barat");
        AutoCompleteTextView city = edit.findViewById(R.id.kota);
        AppRun.waitUntil(() -> city.getAdapter() != null);
        city.setText((String) city.getAdapter().getItem(0));
        ((TextView) edit.findViewById(R.id.kodePos)).setText("40111");
        ((TextView) edit.findViewById(R.id.alamat)).setText("Jl. Merdeka No. 1");
        edit.findViewById(R.id.button).performClick();
        assertEquals(AccountActivity.class, AppRun.next().getClass());
        JSONObject budi = backend.findAccount("budi");
        assertEquals("081299990000", budi.getString("phone"));
        assertEquals("Jl. Merdeka No. 1, Kota Bandung, Jawa Barat 40111 - Indonesia", budi.getString("address"));
    }

    @Test
    public void logoutClearsTheSessionAndOpensLogin() throws Exception {
        Activity account = accountScreen(AppRun.signIn("budi", "rahasia123"));
        AppStore session = AppStore.getInstance(account);
        session.setPinApp("2468");
        util.DatabaseHelper db = new util.DatabaseHelper(account);
        db.getWritableDatabase().execSQL("INSERT INTO shipping_address (name) VALUES ('Rumah')");
        chooseMenu(account, account.getString(R.string.exit));
        ((AlertDialog) AppRun.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class, AppRun.next().getClass());
        assertEquals("", session.getToken());
        assertEquals("", session.getPinApp());
        assertNull(session.getPrefs().getString("user_name", null));
        try (Cursor rows = db.getReadableDatabase().rawQuery("SELECT * FROM shipping_address", null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
