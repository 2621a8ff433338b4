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
}
