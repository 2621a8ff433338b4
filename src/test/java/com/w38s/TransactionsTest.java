package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.widget.CompoundButton;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.rpulsaonline.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.config.AppStore;
import app.config.Transaction;
import backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {
    private StandInServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.boot();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Records an order of budi the way the `order` request does. */
    static JSONObject order(StandInServer backend, int voucherId, String phone, String status) throws Exception {
        JSONObject voucher = null;
        for (int i = 0; i < backend.state.getJSONArray("vouchers").length(); i++) {
            if (backend.state.getJSONArray("vouchers").getJSONObject(i).getInt("id") == voucherId) {
                voucher = backend.state.getJSONArray("vouchers").getJSONObject(i);
            }
        }
        return backend.recordTransaction(backend.findAccount("budi"), voucher, phone, "", 1, "balance", voucher.getLong("price"), status);
    }

    /** The rows of a tab (0 all, 1 success, 2 in process, 3 waiting, 4 cancelled) once its first page is in. */
    static RecyclerView tab(Activity transactions, int position) throws Exception {
        ((ViewPager2) transactions.findViewById(R.id.pager)).setCurrentItem(position, false);
        AppRun.waitUntil(() -> {
            Fragment f = ((FragmentActivity) transactions).getSupportFragmentManager().findFragmentByTag("f" + position);
            return f != null && f.getView() != null && f.getView().findViewById(R.id.shimmer).getVisibility() == View.GONE;
        });
        return ((FragmentActivity) transactions).getSupportFragmentManager().findFragmentByTag("f" + position)
                .getView().findViewById(R.id.recyclerView);
    }

    static List<String> rows(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(String.join(" ", AppRun.texts(list.getChildAt(i))));
        return out;
    }

    /** Signs in, opens Transactions from the drawer and waits for its first tab's rows. */
    static Activity openTransactions() throws Exception {
        Activity home = AppRun.signIn("budi", "rahasia123");
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.navd_transaction, 0);
        Activity transactions = AppRun.next();
        assertTrue(transactions instanceof TransactionsActivity);
        return transactions;
    }

    @Test
    public void drawerListsTheOrdersAndARowOpensItsDetails() throws Exception {
        order(backend, 1, "081234567890", "ok");
        order(backend, 2, "085612345678", "wp");
        Activity transactions = openTransactions();
        RecyclerView list = tab(transactions, 0);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(rows(list).toString(), rows(list).get(1).contains("Telkomsel 10.000") && rows(list).get(1).contains("081234567890"));

        list.getChildAt(1).performClick();
        Activity details = AppRun.next();
        assertTrue(details instanceof TransactionDetailsActivity);
        AppRun.waitUntil(() -> details.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        String detailTexts = String.join("|", AppRun.texts(details.getWindow().getDecorView()));
        assertTrue(detailTexts, detailTexts.contains("081234567890") && detailTexts.contains("Sukses"));

        Activity turned = Robolectric.buildActivity(TransactionsActivity.class, transactions.getIntent()).setup().recreate().get();
        assertEquals(rows(list), rows(tab(turned, 0)));
    }

    @Test
    public void bottomNavigationTabsAskTheirStatusAndPageOnScroll() throws Exception {
        for (int i = 0; i < 12; i++) order(backend, 1, "08120000" + (1000 + i), "ok");
        order(backend, 2, "085600001111", "ip");
        order(backend, 2, "085600002222", "cl");
        Activity home = AppRun.signIn("budi", "rahasia123");
        home.findViewById(R.id.navb_transaksi).performClick();
        Activity transactions = AppRun.next();
        assertTrue(transactions instanceof TransactionsActivity);

        RecyclerView success = tab(transactions, 1);
        assertEquals(10, success.getAdapter().getItemCount());
        success.scrollToPosition(9);
        AppRun.waitUntil(() -> success.getAdapter().getItemCount() == 12);
        assertTrue(rows(success).toString(), rows(success).stream().allMatch(r -> r.contains("0812")));
        assertEquals("[085600001111]", phones(tab(transactions, 2)));
        assertEquals("[]", phones(tab(transactions, 3)));
        assertEquals("[085600002222]", phones(tab(transactions, 4)));
    }

    static String phones(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (String row : rows(list)) out.add(row.replaceAll(".*?(08[0-9]+).*", "$1"));
        return out.toString();
    }

    @Test
    public void searchFiltersByProductDatesAndNumber() throws Exception {
        order(backend, 1, "081211112222", "ok").put("date", "2024-01-05 10:00:00");
        order(backend, 1, "081233334444", "ok");
        order(backend, plnVoucher(), "081255556666", "ok").put("date", "2024-01-20 08:00:00");
        order(backend, plnVoucher(), "081277778888", "ok");
        Activity home = AppRun.signIn("budi", "rahasia123");
        AppStore.getInstance(home).openLink("/akun/riwayat-transaksi");
        Activity transactions = AppRun.next();
        assertEquals(4, tab(transactions, 0).getAdapter().getItemCount());

        Dialog search = openSearch(transactions);
        AutoCompleteTextView product = search.findViewById(R.id.sProduk);
        AppRun.pick(product, "Tok", "Token PLN");
        ((TextView) search.findViewById(R.id.sDate1)).setText("01-01-2024");
        ((TextView) search.findViewById(R.id.sDate2)).setText("31-01-2024");
        search.findViewById(R.id.sButton1).performClick();
        Activity filtered = AppRun.next();
        assertEquals("[081255556666]", phones(tab(filtered, 0)));

        search = openSearch(filtered);
        product = search.findViewById(R.id.sProduk);
        AppRun.pick(product, "Sem", "Semua");
        ((TextView) search.findViewById(R.id.sDate1)).setText("");
        ((TextView) search.findViewById(R.id.sDate2)).setText("");
        ((TextView) search.findViewById(R.id.sNomor)).setText("3333");
        search.findViewById(R.id.sButton1).performClick();
        assertEquals("[081233334444]", phones(tab(AppRun.next(), 0)));
    }

    private int plnVoucher() throws Exception {
        for (int i = 0; i < backend.state.getJSONArray("vouchers").length(); i++) {
            JSONObject v = backend.state.getJSONArray("vouchers").getJSONObject(i);
            if (v.getString("product_id").equals("pln")) return v.getInt("id");
        }
        throw new AssertionError("no pln voucher");
    }

    private static Dialog openSearch(Activity transactions) throws Exception {
        ((Toolbar) transactions.findViewById(R.id.toolbar)).getMenu().getItem(0).getActionView().performClick();
        AppRun.waitUntil(() -> AppRun.shownDialog() != null
                && ((AutoCompleteTextView) AppRun.shownDialog().findViewById(R.id.sProduk)).getAdapter() != null);
        return AppRun.shownDialog();
    }

    /** Opens the details of a transaction from the first tab, as a user taps its row. */
    static TransactionDetailsActivity details(Activity transactions, JSONObject order) throws Exception {
        RecyclerView list = tab(transactions, 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.texts(list.getChildAt(i)).contains(order.getString("phone"))) list.getChildAt(i).performClick();
        }
        TransactionDetailsActivity details = (TransactionDetailsActivity) AppRun.next();
        AppRun.waitUntil(() -> details.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        return details;
    }

    static Dialog sheetShowing(int viewId) throws Exception {
        AppRun.waitUntil(() -> AppRun.shownDialog() != null && AppRun.shownDialog().findViewById(viewId) != null
                && AppRun.shownDialog().findViewById(viewId).isShown());
        return AppRun.shownDialog();
    }

    private static void clickDialogButton(int which) throws Exception {
        ((AlertDialog) AppRun.shownDialog()).getButton(which).performClick();
    }

    @Test
    public void detailsCopyAValueAndComplain() throws Exception {
        JSONObject order = order(backend, 2, "085612345678", "ok").put("billing_details", new JSONArray("[['Nama','Budi Santoso']]"));
        Activity transactions = openTransactions();
        TransactionDetailsActivity details = details(transactions, order);
        RecyclerView items = details.findViewById(R.id.recyclerView);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (AppRun.texts(items.getChildAt(i)).contains("Nomor HP")) items.getChildAt(i).findViewById(R.id.text2).performClick();
        }
        ClipboardManager clipboard = (ClipboardManager) details.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("085612345678", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        details.findViewById(R.id.complain).performClick();
        Intent complain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ContactUsActivity.class.getName(), complain.getComponent().getClassName());
        assertEquals(order.getInt("id"), ((Transaction) complain.getSerializableExtra("transaction")).getTransactionId());
        Parcel parcel = Parcel.obtain();
        complain.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Transaction sent = (Transaction) Intent.CREATOR.createFromParcel(parcel).getSerializableExtra("transaction");
        assertEquals("Budi Santoso", sent.getBillingDetails().getJSONArray(0).getString(1));
    }

    @Test
    public void confirmAndCancelAWaitingTransaction() throws Exception {
        JSONObject confirmed = order(backend, 1, "081211110000", "wp");
        JSONObject cancelled = order(backend, 1, "081222220000", "wp");
        Activity transactions = openTransactions();
        TransactionDetailsActivity details = details(transactions, confirmed);
        details.findViewById(R.id.confirm).performClick();
        Dialog ask = AppRun.shownDialog();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppRun.waitUntil(() -> !ask.isShowing());
        assertEquals("ip", confirmed.getString("status"));
        assertTrue(AppStore.getInstance(details).getPrefs().contains("last_confirm_payment"));

        details = details(transactions, cancelled);
        details.findViewById(R.id.cancel).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRun.next() instanceof TransactionsActivity);
        assertEquals("cl", cancelled.getString("status"));
    }

    @Test
    public void aConfirmTheServerRefusesShowsItsMessageAndKeepsTheDialog() throws Exception {
        JSONObject order = order(backend, 1, "081211110000", "wp");
        Activity transactions = openTransactions();
        TransactionDetailsActivity details = details(transactions, order);
        order.put("status", "ok");
        details.findViewById(R.id.confirm).performClick();
        Dialog ask = AppRun.shownDialog();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppRun.waitUntil(() -> AppRun.shownDialog() != ask && AppRun.shownDialog() != null
                && AppRun.texts(AppRun.shownDialog().getWindow().getDecorView()).contains("Transaksi ini tidak menunggu pembayaran."));
        assertTrue(ask.isShowing());
        assertEquals("ok", order.getString("status"));
    }

    @Test
    public void sellingPriceIsSavedThenTheListOpens() throws Exception {
        JSONObject order = order(backend, 1, "081211110000", "ok");
        Activity transactions = openTransactions();
        TransactionDetailsActivity details = details(transactions, order);
        details.findViewById(R.id.sellingPrice).performClick();
        Dialog dialog = AppRun.shownDialog();
        ((TextView) dialog.findViewById(R.id.price)).setText("Rp 15.000");
        ((CompoundButton) dialog.findViewById(R.id.paid)).setChecked(true);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppRun.next() instanceof TransactionsActivity);
        assertEquals(15000, order.getLong("harga_jual"));
        assertEquals("lunas", order.getString("harga_jual_status"));
    }

    @Test
    public void aSuccessfulTransactionTakesOneTestimonial() throws Exception {
        JSONObject order = order(backend, 1, "081211110000", "ok");
        Activity transactions = openTransactions();
        TransactionDetailsActivity details = details(transactions, order);
        View button = details.findViewById(R.id.testimonial);
        assertEquals(View.VISIBLE, button.getVisibility());
        int before = backend.state.getJSONArray("testimonials").length();

        button.performClick();
        ((TextView) AppRun.shownDialog().findViewById(R.id.message)).setText("ok");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppRun.waitUntil(() -> "Testimoni minimal 5 karakter.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.VISIBLE, button.getVisibility());

        button.performClick();
        ((TextView) AppRun.shownDialog().findViewById(R.id.message)).setText("Pulsa masuk dalam semenit.");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppRun.waitUntil(() -> button.getVisibility() == View.GONE);
        assertEquals(before + 1, backend.state.getJSONArray("testimonials").length());
        assertEquals("Pulsa masuk dalam semenit.", backend.state.getJSONArray("testimonials").getJSONObject(0).getString("message"));

        assertEquals(View.GONE, details(transactions, order).findViewById(R.id.testimonial).getVisibility());
    }

    @Test
    public void buyAgainOrdersTheSameVoucherForTheSameNumberAndShowsTheNewOrder() throws Exception {
        JSONObject first = order(backend, 2, "085612345678", "ok");
        TransactionDetailsActivity details = details(openTransactions(), first);
        details.findViewById(R.id.buy).performClick();
        Dialog quantity = sheetShowing(R.id.quantity);
        ((TextView) quantity.findViewById(R.id.quantity)).setText("1");
        quantity.findViewById(R.id.next).performClick();
        Dialog form = sheetShowing(R.id.phoneNumber);
        TextView phone = form.findViewById(R.id.phoneNumber);
        assertEquals("085612345678", phone.getText().toString());
        form.findViewById(R.id.next).performClick();
        sheetShowing(R.id.buttonBuy).findViewById(R.id.buttonBuy).performClick();
        Activity shown = AppRun.next();
        assertTrue(details.isFinishing());
        JSONObject second = backend.list("transactions").getJSONObject(1);
        assertEquals("085612345678", second.getString("phone"));
        assertEquals(2, second.getJSONObject("voucher").getInt("id"));
        assertEquals(second.getInt("id"), shown.getIntent().getIntExtra("id", 0));
        assertTrue(shown.getIntent().hasExtra("data"));
        assertTrue(AppRun.texts(shown.getWindow().getDecorView()).contains(String.valueOf(second.getInt("id"))));
    }

}
