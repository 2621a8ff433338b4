package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.rpulsaonline.app.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.config.AppStore;
import backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DepositTest {
    private StandInServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.boot();
    }

    /** Signs budi in, and answers Home's own start-up requests (the notification permission) as a user leaving them. */
    static Activity home() throws Exception {
        Activity home = AppRun.signIn("budi", "rahasia123");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        return home;
    }

    /** The shown view whose text is exactly that text, or null. */
    static View withText(View view, String text) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the text as a user does: on the nearest clickable view that holds it. */
    static void tap(Activity activity, String text) throws InterruptedException {
        tap(activity.getWindow().getDecorView(), text);
    }

    static void tap(View root, String text) throws InterruptedException {
        AppRun.waitUntil(() -> withText(root, text) != null);
        View view = withText(root, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    /** Scrolls the list to its end as a user does, which asks for its next page. */
    static void scrollToEnd(NestedScrollView view) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        view.scrollTo(0, view.getChildAt(0).getMeasuredHeight() - view.getMeasuredHeight());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String dialogText() throws InterruptedException {
        AppRun.waitUntil(() -> AppRun.shownDialog() != null);
        return String.join("\n", AppRun.texts(AppRun.shownDialog().getWindow().getDecorView()));
    }

    static Activity openLink(Activity from, String link) throws Exception {
        AppStore.getInstance(from).openLink(link);
        return AppRun.next();
    }

    private static DepositActivity loaded(Activity activity) throws InterruptedException {
        DepositActivity deposit = (DepositActivity) activity;
        AppRun.waitUntil(() -> deposit.depositTerms != null && !deposit.loading);
        return deposit;
    }

    private static void submit(DepositActivity deposit, String amount, String payment) {
        ((TextView) deposit.findViewById(R.id.amount)).setText(amount);
        AutoCompleteTextView paymentInput = deposit.findViewById(R.id.payment);
        int position = deposit.paymentNames.indexOf(payment);
        paymentInput.setText(payment, false);
        paymentInput.getOnItemClickListener().onItemClick(null, null, position, position);
        deposit.findViewById(R.id.button).performClick();
    }

    @Test
    public void depositFromHomesTopMenuOpensItsDetailsWhereConfirmingCreditsTheBalance() throws Exception {
        Activity home = home();
        tap(home, "Deposit");
        DepositActivity deposit = loaded(AppRun.next());
        assertEquals(List.of("Transfer Bank BCA", "QRIS"), deposit.paymentNames);
        AppRun.waitUntil(() -> deposit.balanceItem != null);
        assertEquals("Rp 150.000", deposit.balanceItem.getTitle().toString());

        submit(deposit, "50000", "QRIS");
        Activity details = AppRun.next();
        assertEquals(DepositDetailsActivity.class, details.getClass());
        AppRun.waitUntil(() -> details.findViewById(R.id.buttons).isShown());
        List<String> shown = AppRun.texts(details.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("QRIS") && shown.contains("Rp 50.000"));

        details.findViewById(R.id.confirm).performClick();
        ((AlertDialog) AppRun.shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil(() -> !AppStore.getInstance(details).getPrefs().getString("last_confirm_payment", "").isEmpty());
        assertTrue(String.valueOf(backend.state.optJSONArray("deposits")).contains("\"SUKSES\""));
        assertEquals(200000, backend.findAccount("budi").getLong("balance"));
        assertEquals("", AppStore.getInstance(details).getPrefs().getString("last_send_feedback", ""));
    }

    @Test
    public void amountsOutsideTheTermsAreRefusedByTheScreenAndByTheServer() throws Exception {
        Activity home = home();
        DepositActivity deposit = loaded(openLink(home, "/akun/deposit"));
        String[][] cases = {{"5000", "Transfer Bank BCA", "Jumlah deposit minimal"},
                {"10500", "Transfer Bank BCA", "Jumlah deposit harus kelipatan"},
                {"2000000", "QRIS", "Deposit melalui QRIS minimal"}};
        for (String[] c : cases) {
            submit(deposit, c[0], c[1]);
            assertTrue(c[0], dialogText().contains(c[2]));
            AppRun.shownDialog().dismiss();
        }
        backend.state.getJSONObject("deposit_terms").put("allow_deposit", false);
        submit(deposit, "50000", "Transfer Bank BCA");
        AppRun.waitUntil(() -> AppRun.shownDialog() != null && AppRun.texts(AppRun.shownDialog().getWindow().getDecorView()).contains("Deposit sedang ditutup."));
        assertEquals(0, backend.list("deposits").length());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void termsWithNoMultipleTakeAnyAmountInRange() throws Exception {
        backend.state.getJSONObject("deposit_terms").put("multiple", 0);
        Activity home = home();
        submit(loaded(openLink(home, "/akun/deposit")), "10500", "Transfer Bank BCA");
        assertEquals(DepositDetailsActivity.class, AppRun.next().getClass());
        assertEquals(10500, backend.list("deposits").getJSONObject(0).getLong("amount"));
    }

    @Test
    public void theHistoryPagesAndACardOpensItsDetailsWhereCancellingReopensTheDepositScreen() throws Exception {
        for (int id = 1; id <= 12; id++) {
            backend.list("deposits").put(new JSONObject().put("id", id).put("username", "budi").put("amount", 1000 * id)
                    .put("amount_str", StandInServer.money(1000 * id)).put("payment", "Transfer Bank BCA")
                    .put("status", id == 1 ? "UNPAID" : "SUKSES").put("date", StandInServer.now()));
        }
        Activity home = home();
        home.findViewById(R.id.navb_saldo).performClick();
        Activity balance = AppRun.next();
        assertEquals(BalanceActivity.class, balance.getClass());
        balance.findViewById(R.id.send).performClick();
        DepositActivity deposit = loaded(AppRun.next());
        RecyclerView history = deposit.findViewById(R.id.recyclerView);
        AppRun.waitUntil(() -> history.getAdapter().getItemCount() == 10);
        scrollToEnd(deposit.findViewById(R.id.nestedScrollView));
        AppRun.waitUntil(() -> history.getAdapter().getItemCount() == 12);
        tap(deposit, "Rp 1.000");

        Activity details = AppRun.next();
        assertEquals(1, details.getIntent().getIntExtra("id", 0));
        AppRun.waitUntil(() -> details.findViewById(R.id.buttons).isShown());
        details.findViewById(R.id.cancel).performClick();
        ((AlertDialog) AppRun.shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity reopened = AppRun.next();
        assertEquals(DepositActivity.class, reopened.getClass());
        assertTrue(details.isFinishing());
        assertEquals("BATAL", backend.list("deposits").getJSONObject(0).getString("status"));
        assertEquals(150000, backend.findAccount("budi").getLong("balance"));
    }

    @Test
    public void aDepositUrlOpensTheWebViewInstead() throws Exception {
        String url = "https://pay.example/deposit";
        backend.state.getJSONObject("config").put("deposit_url", url);
        Activity home = home();
        tap(home, "Deposit");
        AppRun.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra("url"));
    }
}
