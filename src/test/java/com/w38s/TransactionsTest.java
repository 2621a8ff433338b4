package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.rpulsaonline.app.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {
    private StandInServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.boot();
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
        order(backend, 1, "081234567890", "Sukses");
        order(backend, 2, "085612345678", "Menunggu Pembayaran");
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
    }
}
