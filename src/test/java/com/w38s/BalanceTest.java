package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.rpulsaonline.app.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BalanceTest {
    private StandInServer backend;
    private JSONObject budi;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.boot();
        budi = backend.findAccount("budi");
        backend.mutate(budi, 50000, "Deposit #7 via QRIS").put("date", "2024-01-05 10:00:00");
        backend.mutate(budi, -20000, "Beli pulsa 081234567890");
    }

    /** The texts of the tab's page, once it has loaded. */
    private static List<String> page(Activity balance, int tab) throws InterruptedException {
        ((TabLayout) balance.findViewById(R.id.tabs)).getTabAt(tab).select();
        AppRun.waitUntil(() -> {
            Fragment page = ((FragmentActivity) balance).getSupportFragmentManager().findFragmentByTag("f" + tab);
            return page != null && page.getView() != null && !page.getView().findViewById(R.id.progressBar).isShown();
        });
        return AppRun.texts(((FragmentActivity) balance).getSupportFragmentManager().findFragmentByTag("f" + tab).getView());
    }

    private static Dialog sendSheet() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        AppRun.waitUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.user) != null));
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(R.id.user) != null).reduce((a, b) -> b).get();
    }

    private static void send(Dialog sheet, String receiver, String amount, String password) {
        ((TextView) sheet.findViewById(R.id.user)).setText(receiver);
        ((TextView) sheet.findViewById(R.id.amount)).setText(amount);
        ((TextView) sheet.findViewById(R.id.note)).setText("arisan");
        ((TextView) sheet.findViewById(R.id.password)).setText(password);
        sheet.findViewById(R.id.button).performClick();
    }

    @Test
    public void drawersBalanceListsAllDebitAndCreditMutations() throws Exception {
        Activity home = DepositTest.home();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.navd_balance, 0);
        Activity balance = AppRun.next();
        assertEquals(BalanceActivity.class, balance.getClass());

        List<String> all = page(balance, 0);
        assertTrue(all.toString(), all.containsAll(List.of("Beli pulsa 081234567890", "-Rp 20.000", "Rp 180.000", "Deposit #7 via QRIS", "+Rp 50.000")));
        assertTrue(all.indexOf("Beli pulsa 081234567890") < all.indexOf("Deposit #7 via QRIS"));
        List<String> debit = page(balance, 1);
        assertTrue(debit.contains("Beli pulsa 081234567890") && !debit.contains("Deposit #7 via QRIS"));
        List<String> credit = page(balance, 2);
        assertTrue(credit.contains("Deposit #7 via QRIS") && !credit.contains("Beli pulsa 081234567890"));
    }

    @Test
    public void theDateFilterReopensTheHistoryWithTheMutationsOfThoseDays() throws Exception {
        Activity balance = DepositTest.openLink(DepositTest.home(), "/akun/riwayat-saldo");
        AppRun.waitUntil(() -> balance.findViewById(R.id.badge) != null);
        View filter = balance.findViewById(R.id.badge);
        assertFalse(filter.isShown());
        ((View) filter.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = AppRun.shownDialog();
        ((TextView) dialog.findViewById(R.id.sDate1)).setText("01-01-2024");
        ((TextView) dialog.findViewById(R.id.sDate2)).setText("31-01-2024");
        dialog.findViewById(R.id.sButton1).performClick();

        Activity filtered = AppRun.next();
        assertEquals("01-01-2024", filtered.getIntent().getStringExtra("s_from_date"));
        List<String> all = page(filtered, 0);
        assertTrue(all.toString(), all.contains("Deposit #7 via QRIS") && !all.contains("Beli pulsa 081234567890"));
        AppRun.waitUntil(() -> filtered.findViewById(R.id.badge) != null && filtered.findViewById(R.id.badge).isShown());
    }

    @Test
    public void transferLinkOpensTheSendSheetThatMovesBalanceToTheReceiver() throws Exception {
        Activity balance = DepositTest.openLink(DepositTest.home(), "/akun/transfer-saldo");
        send(sendSheet(), "sari", "25000", "rahasia123");
        Activity reopened = AppRun.next();
        assertEquals(BalanceActivity.class, reopened.getClass());
        assertTrue(balance.isFinishing());
        assertEquals(155000, budi.getLong("balance"));
        assertEquals(75000, backend.findAccount("sari").getLong("balance"));
        assertTrue(page(reopened, 0).contains("Kirim saldo ke sari (arisan)"));
    }

    @Test
    public void sendingIsRefusedForAnUnknownReceiverTooLittleBalanceOrAWrongPassword() throws Exception {
        Activity balance = DepositTest.openLink(DepositTest.home(), "/akun/riwayat-saldo");
        balance.findViewById(R.id.balance).performClick();
        Dialog sheet = sendSheet();
        String[][] cases = {{"tidakada", "10000", "rahasia123", "Penerima tidakada tidak ditemukan."},
                {"sari", "500000", "rahasia123", "Saldo Anda tidak mencukupi."},
                {"sari", "10000", "salah1234", "Password yang Anda masukkan salah."}};
        for (String[] c : cases) {
            send(sheet, c[0], c[1], c[2]);
            AppRun.waitUntil(() -> AppRun.shownDialog() != null && AppRun.texts(AppRun.shownDialog().getWindow().getDecorView()).contains(c[3]));
            AppRun.shownDialog().dismiss();
        }
        assertEquals(180000, budi.getLong("balance"));
        assertEquals(50000, backend.findAccount("sari").getLong("balance"));
    }
}
