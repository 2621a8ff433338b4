package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.rpulsaonline.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import app.config.AppStore;
import backend.StandInServer;
import util.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class ProductTest {
    private StandInServer backend;
    private Activity home;
    private static SQLiteDatabase database;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.boot();
        database = null;
    }

    /** Home's "Produk Populer" section, once its cards show. */
    private static RecyclerView popular(Activity home) throws Exception {
        AppRun.waitUntil(() -> AppRun.find(home, "Telkomsel 10.000") != null);
        return (RecyclerView) AppRun.find(home, "Produk Populer").getRootView().findViewById(R.id.frameLayout).findViewById(R.id.recyclerView);
    }

    private Activity detailsOfTelkomsel() throws Exception {
        home = AppRun.signIn("budi", "rahasia123");
        AppRun.click(popular(home), "Telkomsel 10.000");
        Activity details = OrderTest.nextScreen();
        assertEquals(ProductDetailsActivity.class, details.getClass());
        return details;
    }

    private static SQLiteDatabase favorites(Activity activity) {
        if (database == null) database = new DatabaseHelper(activity).getReadableDatabase();
        return database;
    }

    @Test
    public void detailsShowThePriceTheSalesAndReviewsSheetsPageByPageAndLeadToTheOrderScreen() throws Exception {
        JSONObject s10 = backend.state.getJSONArray("vouchers").getJSONObject(0);
        for (int i = 0; i < 12; i++) {
            backend.recordTransaction(backend.findAccount(i % 2 == 0 ? "budi" : "sari"), s10, "08129999000" + (i % 10), "", 1, "balance", 11500, "ok");
        }
        Activity details = detailsOfTelkomsel();
        AppRun.waitUntil(() -> "12".equals(((TextView) details.findViewById(R.id.sold)).getText().toString()));
        assertEquals("Rp 11.500", ((TextView) details.findViewById(R.id.price)).getText().toString());
        assertEquals("2", ((TextView) details.findViewById(R.id.review)).getText().toString());
        assertTrue(details.findViewById(R.id.carouselView).isShown());
        assertTrue(details.findViewById(R.id.description).isShown());

        details.findViewById(R.id.layoutSold).performClick();
        RecyclerView sales = OrderTest.sheetWith(R.id.nestedScrollView).findViewById(R.id.recyclerView);
        AppRun.waitUntil(() -> sales.getAdapter().getItemCount() == 10);
        androidx.core.widget.NestedScrollView scroll = AppRun.shownDialog().findViewById(R.id.nestedScrollView);
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight());
        AppRun.waitUntil(() -> sales.getAdapter().getItemCount() == 12);
        assertTrue(AppRun.texts(sales).contains("0812****0001"));
        AppRun.shownDialog().dismiss();

        details.findViewById(R.id.layoutReview).performClick();
        RecyclerView reviews = OrderTest.sheetWith(R.id.nestedScrollView).findViewById(R.id.recyclerView);
        AppRun.waitUntil(() -> AppRun.texts(reviews).contains("Pulsa langsung masuk."));
        AppRun.shownDialog().dismiss();

        ((View) details.findViewById(R.id.labelProviderName).getParent()).performClick();
        Activity order = OrderTest.nextScreen();
        assertEquals(OrderActivityV2.class, order.getClass());
        assertEquals("Telkomsel", AppRun.texts(order.findViewById(R.id.tabs)).get(0));
    }

    @Test
    public void aProductLinkOpensItsDetailsByIdAndBuyLeadsToCheckout() throws Exception {
        Activity home = AppRun.signIn("budi", "rahasia123");
        AppStore.getInstance(home).openLink(backend.baseUrl() + "/produk/pln/pln-prabayar/token-pln-20000-4");
        Activity details = OrderTest.nextScreen();
        AppRun.waitUntil(() -> "Rp 21.500".equals(((TextView) details.findViewById(R.id.price)).getText().toString()));
        assertEquals("Token PLN 20.000", ((TextView) details.findViewById(R.id.voucher)).getText().toString());
        details.findViewById(R.id.buttonBuy).performClick();
        assertTrue(OrderTest.sheetWith(R.id.customerId).findViewById(R.id.customerId).isShown());
    }

    @Test
    public void favouritesAreMarkedInDetailsAndByLongPressThenBrowsedDeletedWithUndoAndCleared() throws Exception {
        Activity details = detailsOfTelkomsel();
        AppRun.waitUntil(() -> ((TextView) details.findViewById(R.id.sold)).getText().length() > 0);
        details.findViewById(R.id.buttonFavorite).performClick();
        assertEquals(1, DatabaseUtils.queryNumEntries(favorites(details), "favorites", "voucher_id=1", null));
        details.findViewById(R.id.buttonFavorite).performClick();
        assertEquals(0, DatabaseUtils.queryNumEntries(favorites(details), "favorites"));
        details.findViewById(R.id.buttonFavorite).performClick();

        ((View) details.findViewById(R.id.productName).getParent()).performClick();
        Activity order = OrderTest.nextScreen();
        ((TextView) order.findViewById(R.id.phoneNumber)).setText("081234567890");
        RecyclerView grid = OrderTest.productGrid(order);
        AppRun.waitUntil(() -> AppRun.find(grid, "Kartu Perdana Telkomsel") != null);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (AppRun.find(grid.getChildAt(i), "Kartu Perdana Telkomsel") != null) grid.getChildAt(i).performLongClick();
        }
        assertEquals(1, DatabaseUtils.queryNumEntries(favorites(order), "favorites", "voucher_id=5", null));

        home.findViewById(R.id.navb_favorite).performClick();
        Activity list = OrderTest.nextScreen();
        assertEquals(FavoritesActivity.class, list.getClass());
        RecyclerView cards = list.findViewById(R.id.recyclerView);
        AppRun.waitUntil(() -> cards.getAdapter().getItemCount() == 2);
        ItemTouchHelper.Callback swipe = swipeCallback(cards);
        swipe.onSwiped(cards.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        AppRun.waitUntil(() -> AppRun.find(list, "Batal") != null);
        AppRun.find(list, "Batal").performClick();
        AppRun.waitUntil(() -> cards.getAdapter().getItemCount() == 2);
        assertEquals(2, DatabaseUtils.queryNumEntries(favorites(list), "favorites"));

        AppRun.click(cards, "Telkomsel 10.000");
        assertEquals(ProductDetailsActivity.class, OrderTest.nextScreen().getClass());
        View card = null;
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (AppRun.find(cards.getChildAt(i), "Telkomsel 10.000") != null) card = cards.getChildAt(i);
        }
        for (int id : new int[]{R.id.buttonBuy, R.id.buttonBuy2, R.id.buttonBuy3}) {
            if (card.findViewById(id).isShown()) card.findViewById(id).performClick();
        }
        OrderTest.sheetWith(R.id.quantity).dismiss();

        boolean images = AppStore.getInstance(list).shouldShowProductImage();
        menuItem(list, images ? R.string.hide_images : R.string.show_images).invoke();
        assertEquals(images ? 1 : 2, ((androidx.recyclerview.widget.GridLayoutManager) cards.getLayoutManager()).getSpanCount());
        menuItem(list, R.string.delete_all).invoke();
        ((androidx.appcompat.app.AlertDialog) AppRun.shownDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil(() -> DatabaseUtils.queryNumEntries(favorites(list), "favorites") == 0);
        assertEquals(FavoritesActivity.class, OrderTest.nextScreen().getClass());
    }

    @Test
    public void viewMoreListsTheSectionsProductsPageByPageAndTogglesImages() throws Exception {
        JSONArray vouchers = backend.state.getJSONArray("vouchers");
        JSONArray ids = new JSONArray();
        for (int i = 1; i <= 12; i++) {
            vouchers.put(new JSONObject(vouchers.getJSONObject(0).toString()).put("id", 100 + i).put("name", "Paket " + i));
            ids.put(100 + i);
        }
        backend.state.getJSONArray("main_page").getJSONObject(2).put("data", ids);
        home = AppRun.signIn("budi", "rahasia123");
        AppRun.waitUntil(() -> AppRun.find(home, "Paket 1") != null);
        RecyclerView section = (RecyclerView) AppRun.find(home, "Produk Populer").getRootView().findViewById(R.id.frameLayout).findViewById(R.id.recyclerView);
        section.scrollToPosition(9);
        AppRun.waitUntil(() -> section.findViewHolderForAdapterPosition(9) != null);
        section.findViewHolderForAdapterPosition(9).itemView.findViewById(R.id.viewMore).performClick();
        Activity more = OrderTest.nextScreen();
        assertEquals(ProductChoicesActivity.class, more.getClass());
        RecyclerView list = more.findViewById(R.id.recyclerView);
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 10);
        androidx.core.widget.NestedScrollView scroll = more.findViewById(R.id.nestedScrollView);
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight());
        AppRun.waitUntil(() -> list.getAdapter().getItemCount() == 12);

        boolean images = AppStore.getInstance(more).shouldShowProductImage();
        menuItem(more, images ? R.string.hide_images : R.string.show_images).invoke();
        assertEquals(!images, AppStore.getInstance(more).shouldShowProductImage());
        assertEquals(images ? 1 : 2, ((androidx.recyclerview.widget.GridLayoutManager) list.getLayoutManager()).getSpanCount());

        backend.stop();
        Activity offline = AppRun.start(more.getIntent());
        AppRun.waitUntil(() -> AppRun.shownDialog() != null);
        assertTrue(!offline.findViewById(R.id.shimmer).isShown());
    }

    @Test
    public void buyFromAHomeSectionAsksTheNumberWhichTheContactPickerFills() throws Exception {
        home = AppRun.signIn("budi", "rahasia123");
        RecyclerView section = popular(home);
        AppRun.waitUntil(() -> AppRun.find(section, "Indosat 10.000") != null);
        View card = AppRun.find(section, "Indosat 10.000");
        while (card.getParent() != section) card = (View) card.getParent();
        card.findViewById(R.id.buttonBuy).performClick();
        Dialog quantity = OrderTest.sheetWith(R.id.quantity);
        ((TextView) quantity.findViewById(R.id.quantity)).setText("1");
        quantity.findViewById(R.id.next).performClick();

        Dialog form = OrderTest.sheetWith(R.id.next);
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        org.robolectric.fakes.RoboCursor contact = new org.robolectric.fakes.RoboCursor();
        contact.setColumnNames(java.util.Arrays.asList("data1", "display_name", "photo_uri"));
        contact.setResults(new Object[][]{{"6285611112222", "Ani", null}});
        org.robolectric.Shadows.shadowOf(home.getContentResolver()).setCursor(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contact);
        ((View) form.findViewById(R.id.phoneNumber).getParent().getParent()).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        android.content.Intent pick = org.robolectric.Shadows.shadowOf(home).getNextStartedActivityForResult().intent;
        org.robolectric.Shadows.shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new android.content.Intent()
                .setData(android.net.Uri.withAppendedPath(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "3")));
        assertEquals("085611112222", ((TextView) form.findViewById(R.id.phoneNumber)).getText().toString());
        form.findViewById(R.id.next).performClick();

        OrderTest.sheetWith(R.id.buttonBuy).findViewById(R.id.buttonBuy).performClick();
        assertEquals(TransactionDetailsActivity.class, OrderTest.nextScreen().getClass());
        assertEquals("085611112222", backend.list("transactions").getJSONObject(0).getString("phone"));
        assertEquals(150000 - 11300, backend.findAccount("budi").getLong("balance"));
    }

    /** The toolbar menu's item of that title. */
    static MenuItemImpl menuItem(Activity activity, int title) throws Exception {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        AppRun.waitUntil(() -> menu.size() > 0);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) return (MenuItemImpl) menu.getItem(i);
        }
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    static ItemTouchHelper.Callback swipeCallback(RecyclerView list) throws Exception {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                return (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i));
            }
        }
        throw new AssertionError("no swipe on the list");
    }
}
