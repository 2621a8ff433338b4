package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.rpulsaonline.app.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    private StandInServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.boot();
    }

    /** Signs in and opens the order screen of a product from Home's category list. */
    private Activity orderScreen(String product) throws Exception {
        Activity home = AppRun.signIn("budi", "rahasia123");
        ((View) AppRun.find(home, product).getParent()).performClick();
        Activity order = AppRun.next();
        assertEquals(OrderActivityV2.class, order.getClass());
        return order;
    }

    /** The next screen the app starts, past the system's permission requests. */
    static Activity nextScreen() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        AppRun.waitUntil(() -> {
            while (app.peekNextStartedActivity() != null && app.peekNextStartedActivity().getComponent() == null) {
                app.getNextStartedActivity();
            }
            return app.peekNextStartedActivity() != null;
        });
        return AppRun.next();
    }

    /** The product cards of the provider tab now showing. */
    static RecyclerView productGrid(Activity order) throws Exception {
        ViewPager2 pager = order.findViewById(R.id.pager);
        AppRun.waitUntil(() -> pager.isShown() && gridOf(pager) != null && gridOf(pager).getChildCount() > 0);
        return gridOf(pager);
    }

    private static RecyclerView gridOf(ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i);
            if (v instanceof RecyclerView && v.getId() == R.id.recyclerView) return (RecyclerView) v;
            if (v instanceof ViewGroup) {
                RecyclerView r = gridOf((ViewGroup) v);
                if (r != null) return r;
            }
        }
        return null;
    }

    @Test
    public void buyingPulsaChargesTheBalanceAndEndsInTheTransactionDetails() throws Exception {
        Activity order = orderScreen("Pulsa");
        ((TextView) order.findViewById(R.id.phoneNumber)).setText("081234567890");
        RecyclerView grid = productGrid(order);
        AppRun.click(grid, "Telkomsel 10.000");
        Dialog quantity = AppRun.shownDialog();
        ((TextView) quantity.findViewById(R.id.quantity)).setText("2");
        quantity.findViewById(R.id.next).performClick();
        AppRun.waitUntil(() -> AppRun.shownDialog() != null && AppRun.shownDialog().findViewById(R.id.buttonBuy) != null);
        AppRun.shownDialog().findViewById(R.id.buttonBuy).performClick();
        Activity details = nextScreen();
        assertEquals(TransactionDetailsActivity.class, details.getClass());
        assertEquals(150000 - 2 * 11500, backend.findAccount("budi").getLong("balance"));
        JSONObject t = backend.list("transactions").getJSONObject(0);
        assertEquals("081234567890", t.getString("phone"));
        assertEquals("balance", t.getJSONObject("payment").getString("id"));
    }

    /** The shown bottom sheet or dialog that has a view of that id. */
    static Dialog sheetWith(int id) throws Exception {
        AppRun.waitUntil(() -> AppRun.shownDialog() != null && AppRun.shownDialog().findViewById(id) != null
                && AppRun.shownDialog().findViewById(id).isShown());
        return AppRun.shownDialog();
    }

    private Activity pulsaFor(String number) throws Exception {
        Activity order = orderScreen("Pulsa");
        ((TextView) order.findViewById(R.id.phoneNumber)).setText(number);
        return order;
    }

    @Test
    public void anOrderTheBalanceCannotCoverIsRefused() throws Exception {
        backend.findAccount("budi").put("balance", 5000);
        Activity order = pulsaFor("081234567890");
        AppRun.click(productGrid(order), "Telkomsel 10.000");
        Dialog quantity = sheetWith(R.id.quantity);
        ((TextView) quantity.findViewById(R.id.quantity)).setText("1");
        quantity.findViewById(R.id.next).performClick();
        sheetWith(R.id.buttonBuy).findViewById(R.id.buttonBuy).performClick();
        AppRun.waitUntil(() -> AppRun.shownDialog() != null
                && AppRun.texts(AppRun.shownDialog().getWindow().getDecorView()).contains("Saldo Anda tidak mencukupi untuk transaksi ini."));
        assertEquals(5000, backend.findAccount("budi").getLong("balance"));
        assertEquals(0, backend.list("transactions").length());
    }

    @Test
    public void aCouponChosenInTheSheetGoesIntoTheOrderAndLowersThePrice() throws Exception {
        Activity order = pulsaFor("081234567890");
        AppRun.click(productGrid(order), "Telkomsel 10.000");
        Dialog quantity = sheetWith(R.id.quantity);
        ((TextView) quantity.findViewById(R.id.quantity)).setText("1");
        quantity.findViewById(R.id.next).performClick();
        sheetWith(R.id.coupon).findViewById(R.id.coupon).performClick();
        RecyclerView coupons = (RecyclerView) sheetWith(R.id.code).findViewById(R.id.recyclerView);
        AppRun.waitUntil(() -> coupons.getChildCount() == 2);
        assertTrue(AppRun.find(coupons.getChildAt(1), "Pakai") == null);
        AppRun.find(coupons.getChildAt(0), "Pakai").performClick();
        Dialog details = sheetWith(R.id.buttonBuy);
        assertEquals("HEMAT2000", ((TextView) details.findViewById(R.id.coupon)).getText().toString());
        details.findViewById(R.id.buttonBuy).performClick();
        assertEquals(TransactionDetailsActivity.class, nextScreen().getClass());
        assertEquals(150000 - 11500 + 2000, backend.findAccount("budi").getLong("balance"));
        assertEquals("HEMAT2000", backend.list("transactions").getJSONObject(0).getString("coupon_code"));
    }

    @Test
    public void aBillLookedUpFromAnOrderLinkIsPaidInASecondCheckout() throws Exception {
        Activity home = AppRun.signIn("budi", "rahasia123");
        app.config.AppStore.getInstance(home).openLink(backend.baseUrl() + "/in-app/order-page?product=pln&provider_ids=11%7CPascabayar");
        Activity order = nextScreen();
        ((TextView) order.findViewById(R.id.customerID)).setText("538712345678");
        ((TextView) order.findViewById(R.id.phoneNumber)).setText("081234567890");
        RecyclerView grid = productGrid(order);
        assertEquals("Pascabayar", AppRun.texts(order.findViewById(R.id.tabs)).get(0));
        AppRun.click(grid, "Cek Tagihan PLN");
        sheetWith(R.id.buttonBuy).findViewById(R.id.buttonBuy).performClick();
        AppRun.waitUntil(() -> AppRun.shownDialog() != null && AppRun.find(AppRun.shownDialog().getWindow().getDecorView(), "SUKARNO") != null);
        Dialog bill = AppRun.shownDialog();
        assertEquals("Bayar Tagihan PLN", ((TextView) bill.findViewById(R.id.voucher)).getText().toString());
        bill.findViewById(R.id.buttonBuy).performClick();
        assertEquals(TransactionDetailsActivity.class, nextScreen().getClass());
        assertEquals(150000 - 97500 - 2500, backend.findAccount("budi").getLong("balance"));
        assertTrue(backend.state.getJSONArray("bills").getJSONObject(0).getBoolean("paid"));
    }

    @Test
    public void anInquiryOffersProductChoicesAndBuysTheOneChosen() throws Exception {
        Activity order = pulsaFor("081234567890");
        AppRun.click(productGrid(order), "Cek Paket Telkomsel");
        sheetWith(R.id.buttonBuy).findViewById(R.id.buttonBuy).performClick();
        Dialog choices = sheetWith(R.id.sButton1);
        RecyclerView items = choices.findViewById(R.id.recyclerView);
        AppRun.click(items, "Telkomsel 10.000");
        choices.findViewById(R.id.sButton1).performClick();
        assertEquals(TransactionDetailsActivity.class, nextScreen().getClass());
        assertEquals(150000 - 11500, backend.findAccount("budi").getLong("balance"));
        assertEquals("S10", backend.list("transactions").getJSONObject(1).getJSONObject("voucher").getString("code"));
    }

    @Test
    public void aShippedProductTakesANewAddressThenACourierAndChargesItsCost() throws Exception {
        Activity order = pulsaFor("081234567890");
        AppRun.click(productGrid(order), "Kartu Perdana Telkomsel");
        sheetWith(R.id.empty).findViewById(R.id.button).performClick();
        Activity addresses = nextScreen();
        assertEquals(ShippingAddressActivity.class, addresses.getClass());
        Dialog form = sheetWith(R.id.saveAddress);
        ((TextView) form.findViewById(R.id.name)).setText("Budi");
        ((TextView) form.findViewById(R.id.phoneNumber)).setText("6281234567890");
        android.widget.AutoCompleteTextView province = form.findViewById(R.id.provinsi);
        province.setText("DKI Jakarta");
        province.performCompletion();
        province.getOnItemClickListener().onItemClick(null, null, 1, 1);
        android.widget.AutoCompleteTextView city = form.findViewById(R.id.kota);
        city.setText("Jakarta Selatan");
        city.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ((TextView) form.findViewById(R.id.kodePos)).setText("1211");
        ((TextView) form.findViewById(R.id.alamat)).setText("Jl. Melati 3");
        form.findViewById(R.id.saveAddress).performClick();
        assertTrue(((com.google.android.material.textfield.TextInputLayout) form.findViewById(R.id.kodePos).getParent().getParent()).getError() != null);
        ((TextView) form.findViewById(R.id.kodePos)).setText("12110");
        form.findViewById(R.id.saveAddress).performClick();
        assertEquals(ShippingAddressActivity.class, nextScreen().getClass());
        addresses.finish();

        AppRun.click(productGrid(order), "Kartu Perdana Telkomsel");
        Dialog quantity = sheetWith(R.id.quantity);
        ((TextView) quantity.findViewById(R.id.quantity)).setText("2");
        quantity.findViewById(R.id.next).performClick();
        AppRun.click((RecyclerView) sheetWith(R.id.close).findViewById(R.id.recyclerView), "Budi");
        AppRun.waitUntil(() -> AppRun.shownDialog() != null && AppRun.find(AppRun.shownDialog().getWindow().getDecorView(), "JNE REG") != null);
        AppRun.click((RecyclerView) AppRun.shownDialog().findViewById(R.id.recyclerView), "JNE REG");
        sheetWith(R.id.buttonBuy).findViewById(R.id.buttonBuy).performClick();
        assertEquals(TransactionDetailsActivity.class, nextScreen().getClass());
        JSONObject t = backend.list("transactions").getJSONObject(0);
        assertEquals(2 * 25000 + 2 * 9000, t.getLong("price"));
        assertEquals("081234567890", t.getJSONObject("shipping").getJSONObject("to").getString("phone"));
        assertEquals("Jakarta Selatan", t.getJSONObject("shipping").getJSONObject("to").getString("city"));
    }
}
