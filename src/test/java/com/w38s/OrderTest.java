package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.rpulsaonline.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    private StandInServer backend;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.boot();
    }

    /** Signs in and opens the order screen of a product from Home's category list. */
    private Activity orderScreen(String product) throws Exception {
        home = AppRun.signIn("budi", "rahasia123");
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

    /** Has the order screens ask for the location before an order goes out, and go on without it when refused. */
    private static void askLocationOnOrder() throws Exception {
        JSONObject order = new JSONObject().put("id", "order").put("enable", true).put("required", false);
        JSONObject location = new JSONObject().put("request", "Izinkan akses lokasi.").put("rejected", "")
                .put("options", new JSONObject().put("pages", new JSONArray().put(order)));
        JSONObject messages = new JSONObject().put("permissions", new JSONObject().put("location", location));
        app.config.AppStore.getInstance(RuntimeEnvironment.getApplication()).getPrefs().edit()
                .putString("app_config", new JSONObject().put("custom_messages", messages).toString()).apply();
    }

    /** Refuses the location the screen asked for, once nothing has been ordered yet. */
    private void refuseLocation(Activity screen) throws Exception {
        assertEquals(0, backend.list("transactions").length());
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void buyingPulsaChargesTheBalanceAndEndsInTheTransactionDetails() throws Exception {
        askLocationOnOrder();
        Activity order = orderScreen("Pulsa");
        ((TextView) order.findViewById(R.id.phoneNumber)).setText("081234567890");
        RecyclerView grid = productGrid(order);
        AppRun.click(grid, "Telkomsel 10.000");
        Dialog quantity = AppRun.shownDialog();
        ((TextView) quantity.findViewById(R.id.quantity)).setText("2");
        quantity.findViewById(R.id.next).performClick();
        AppRun.waitUntil(() -> AppRun.shownDialog() != null && AppRun.shownDialog().findViewById(R.id.buttonBuy) != null);
        AppRun.shownDialog().findViewById(R.id.buttonBuy).performClick();
        refuseLocation(order);
        Activity details = nextScreen();
        assertEquals(TransactionDetailsActivity.class, details.getClass());
        assertEquals(150000 - 2 * 11500, backend.findAccount("budi").getLong("balance"));
        JSONObject t = backend.list("transactions").getJSONObject(0);
        assertEquals("081234567890", t.getString("phone"));
        assertEquals("balance", t.getJSONObject("payment").getString("id"));
        order.sendBroadcast(new Intent("com.w38s.TOKEN_RECEIVER").setPackage(order.getPackageName()).putExtra("token", "t1"));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, backend.list("transactions").length());

        ((View) AppRun.find(home, "Pulsa").getParent()).performClick();
        Activity again = nextScreen();
        RecyclerView last = again.findViewById(R.id.lastNumbers).findViewById(R.id.recyclerView);
        AppRun.waitUntil(() -> last.isShown() && last.getChildCount() == 1);
        last.getChildAt(0).findViewById(R.id.icon).performClick();
        AppRun.waitUntil(() -> last.getAdapter().getItemCount() == 0 && AppRun.find(again, "Batal") != null);
        AppRun.find(again, "Batal").performClick();
        AppRun.waitUntil(() -> last.findViewHolderForAdapterPosition(0) != null);
        last.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("081234567890", ((TextView) again.findViewById(R.id.phoneNumber)).getText().toString());
        assertEquals("Telkomsel", AppRun.texts(again.findViewById(R.id.tabs)).get(0));

        ActivityController<OrderActivityV2> screen = Robolectric.buildActivity(OrderActivityV2.class, again.getIntent()).setup();
        ((TextView) screen.get().findViewById(R.id.phoneNumber)).setText("081234567890");
        productGrid(screen.get());
        assertTrue(AppRun.texts(productGrid(screen.recreate().get())).contains("Telkomsel 10.000"));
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
        assertEquals(List.of("Kupon tersedia"), AppRun.texts(sheetWith(R.id.code).findViewById(R.id.title)));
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
        home = AppRun.signIn("budi", "rahasia123");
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

    /** Types the start of a name, as a user would, and taps the one suggestion the field then offers. */
    private static void pick(android.widget.AutoCompleteTextView field, String typed) throws Exception {
        field.requestFocus();
        field.setText(typed);
        AppRun.waitUntil(() -> field.getAdapter().getCount() == 1);
        field.showDropDown();
        java.lang.reflect.Field popup = android.widget.AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        android.widget.ListView list = ((android.widget.ListPopupWindow) popup.get(field)).getListView();
        AppRun.waitUntil(() -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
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
        pick(province, "DKI");
        android.widget.AutoCompleteTextView city = form.findViewById(R.id.kota);
        pick(city, "Sel");
        assertEquals("Jakarta Selatan", city.getText().toString());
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
        assertEquals("2-3 hari", ((TextView) sheetWith(R.id.buttonBuy).findViewById(R.id.etd)).getText().toString());
        sheetWith(R.id.buttonBuy).findViewById(R.id.buttonBuy).performClick();
        assertEquals(TransactionDetailsActivity.class, nextScreen().getClass());
        JSONObject t = backend.list("transactions").getJSONObject(0);
        assertEquals(2 * 25000 + 2 * 9000, t.getLong("price"));
        assertEquals("081234567890", t.getJSONObject("shipping").getJSONObject("to").getString("phone"));
        assertEquals("Jakarta Selatan", t.getJSONObject("shipping").getJSONObject("to").getString("city"));
    }

    private static RoboCursor cursor(List<String> columns, Object[]... rows) {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(columns);
        cursor.setResults(rows);
        return cursor;
    }

    @Test
    public void theSystemContactPickerFillsTheNumberInItsLocalForm() throws Exception {
        Activity order = orderScreen("Pulsa");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(order.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                cursor(Arrays.asList("data1", "display_name", "photo_uri"), new Object[]{"+62 812-3456-7890", "Ani", null}));
        order.findViewById(R.id.c2).performClick();
        Intent pick = shadowOf(order).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(order).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7")));
        assertEquals("081234567890", ((TextView) order.findViewById(R.id.phoneNumber)).getText().toString());
        assertEquals("Telkomsel", AppRun.texts(order.findViewById(R.id.tabs)).get(0));
    }

    @Test
    public void theAppsOwnContactListIsSearchedAndFillsTheNumber() throws Exception {
        backend.state.getJSONObject("config").put("custom_contact_list", true);
        Activity order = orderScreen("Pulsa");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(order.getContentResolver()).setCursor(ContactsContract.Contacts.CONTENT_URI,
                cursor(Arrays.asList("_id", "display_name", "photo_uri", "has_phone_number"), new Object[]{"2", "Budi", null, 1}));
        shadowOf(order.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                cursor(Collections.singletonList("data1"), new Object[]{"+62 856-1111-2222"}));
        order.findViewById(R.id.c2).performClick();
        Dialog list = sheetWith(R.id.search);
        RecyclerView contacts = list.findViewById(R.id.recyclerView);
        AppRun.waitUntil(() -> contacts.getChildCount() == 1);
        ((TextView) list.findViewById(R.id.search)).setText("ani");
        AppRun.waitUntil(() -> contacts.getChildCount() == 0);
        ((TextView) list.findViewById(R.id.search)).setText("bud");
        AppRun.waitUntil(() -> contacts.getChildCount() == 1);
        AppRun.click(contacts, "Budi");
        assertEquals("085611112222", ((TextView) order.findViewById(R.id.phoneNumber)).getText().toString());
        assertEquals("Indosat", AppRun.texts(order.findViewById(R.id.tabs)).get(0));
    }

    @Test
    public void aBarcodeScannedAfterTheCameraPermissionFillsTheField() throws Exception {
        Activity order = orderScreen("Token PLN");
        order.findViewById(R.id.s1).performClick();
        AppRun.waitUntil(() -> AppRun.shownDialog() != null && AppRun.texts(AppRun.shownDialog().getWindow().getDecorView()).contains("Permintaan Izin"));
        ((androidx.appcompat.app.AlertDialog) AppRun.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        order.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ViewGroup frame = (ViewGroup) sheetWith(R.id.content_frame).findViewById(R.id.content_frame);
        Field field = scanner.BarcodeScannerView.class.getDeclaredField("camera");
        field.setAccessible(true);
        AppRun.waitUntil(() -> {
            try {
                return field.get(frame.getChildAt(0)) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        Camera camera = (Camera) field.get(frame.getChildAt(0));
        SurfaceView surface = (SurfaceView) ((ViewGroup) frame.getChildAt(0)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode("538712345678", BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] frameBytes = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) frameBytes[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
        }
        shadowOf(camera).invokePreviewCallback(frameBytes);
        assertEquals("538712345678", ((TextView) order.findViewById(R.id.customerID)).getText().toString());
    }

    @Test
    public void shippingAddressesAreDeletedWithUndoOrAllAtOnceAndStopAtFifty() throws Exception {
        Activity order = pulsaFor("081234567890");
        SQLiteDatabase db = new util.DatabaseHelper(order).getWritableDatabase();
        for (String name : new String[]{"Ani", "Budi"}) {
            ContentValues v = new ContentValues();
            v.put("name", name);
            v.put("phone", "081234567890");
            v.put("province_id", 32);
            v.put("province", "Jawa Barat");
            v.put("city_id", 3273);
            v.put("city", "Kota Bandung");
            v.put("postal_code", "40111");
            v.put("address", "Jl. Asia Afrika");
            db.insert("shipping_address", null, v);
        }
        AppRun.click(productGrid(order), "Kartu Perdana Telkomsel");
        Dialog quantity = sheetWith(R.id.quantity);
        ((TextView) quantity.findViewById(R.id.quantity)).setText("1");
        quantity.findViewById(R.id.next).performClick();
        sheetWith(R.id.close).findViewById(R.id.button).performClick();
        Activity addresses = nextScreen();
        sheetWith(R.id.saveAddress).dismiss();
        RecyclerView list = addresses.findViewById(R.id.recyclerView);
        AppRun.waitUntil(() -> list.getChildCount() == 2);

        ItemTouchHelper.Callback swipe = ProductTest.swipeCallback(list);
        swipe.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        AppRun.waitUntil(() -> AppRun.find(addresses, "Batal") != null);
        AppRun.find(addresses, "Batal").performClick();
        AppRun.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        swipe.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        AppRun.waitUntil(() -> DatabaseUtils.queryNumEntries(db, "shipping_address") == 1);
        assertEquals("Ani", DatabaseUtils.stringForQuery(db, "select name from shipping_address", null));

        addresses.findViewById(R.id.fab).performClick();
        Dialog form = sheetWith(R.id.saveAddress);
        ((TextView) form.findViewById(R.id.name)).setText("Sari");
        ((TextView) form.findViewById(R.id.phoneNumber)).setText("081298765432");
        pick(form.findViewById(R.id.provinsi), "DKI");
        pick(form.findViewById(R.id.kota), "Sel");
        pick(form.findViewById(R.id.provinsi), "Jawa");
        ((TextView) form.findViewById(R.id.kota)).setText("Kota Bandung");
        ((TextView) form.findViewById(R.id.kodePos)).setText("40111");
        ((TextView) form.findViewById(R.id.alamat)).setText("Jl. Braga 1");
        form.findViewById(R.id.saveAddress).performClick();
        assertTrue(((com.google.android.material.textfield.TextInputLayout) form.findViewById(R.id.kota).getParent().getParent()).getError() != null);
        pick(form.findViewById(R.id.kota), "Kota");
        ((TextView) form.findViewById(R.id.kodePos)).setText("40111");
        form.findViewById(R.id.saveAddress).performClick();
        assertTrue(!form.isShowing());
        assertEquals("3273", DatabaseUtils.stringForQuery(db, "select city_id from shipping_address where name = 'Sari'", null));
        AppRun.waitUntil(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("Ani", "Sari"), Arrays.asList(
                ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.shippingReceiver)).getText().toString(),
                ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.shippingReceiver)).getText().toString()));

        for (int i = 0; i < 49; i++) db.execSQL("insert into shipping_address (name, phone, province_id, province, city_id, city, postal_code, address)"
                + " select name, phone, province_id, province, city_id, city, postal_code, address from shipping_address limit 1");
        addresses.findViewById(R.id.fab).performClick();
        assertEquals(null, AppRun.shownDialog());

        ProductTest.menuItem(addresses, R.string.delete_all).invoke();
        ((androidx.appcompat.app.AlertDialog) AppRun.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil(() -> DatabaseUtils.queryNumEntries(db, "shipping_address") == 0);
    }

    @Test
    public void theFirstOrderScreenStartedByItsIntentListsOnlyTheLinkedProvidersAndPaysABill() throws Exception {
        askLocationOnOrder();
        home = AppRun.signIn("budi", "rahasia123");
        Activity order = AppRun.start(new Intent(home, OrderActivity.class).putExtra("product_id", "pln").putExtra("provider_ids", "11|Pascabayar"));
        android.widget.AutoCompleteTextView providers = order.findViewById(R.id.provider);
        AppRun.waitUntil(() -> providers.getAdapter() != null && providers.getAdapter().getCount() == 1);
        assertEquals("PLN Pascabayar", providers.getAdapter().getItem(0));
        providers.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ((TextView) order.findViewById(R.id.customerID)).setText("538712345678");
        RecyclerView cards = order.findViewById(R.id.recyclerView);
        AppRun.waitUntil(() -> AppRun.find(cards, "Bayar Tagihan PLN") != null);
        int shown = cards.getAdapter().getItemCount();
        order.findViewById(R.id.btnSearch).performClick();
        TextView search = order.findViewById(R.id.search);
        search.setText("zzz");
        AppRun.waitUntil(() -> cards.getAdapter().getItemCount() == 0);
        search.setText("");
        AppRun.waitUntil(() -> cards.getAdapter().getItemCount() == shown);
        ((View) search.getParent().getParent()).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        AppRun.waitUntil(() -> order.findViewById(R.id.btnSearch).isShown() && !cards.isLayoutRequested());
        assertEquals(shown, cards.getAdapter().getItemCount());
        View card = (View) AppRun.find(cards, "Bayar Tagihan PLN").getParent();
        while (card.getParent() != cards) card = (View) card.getParent();
        for (int id : new int[]{R.id.buttonBuy, R.id.buttonBuy2, R.id.buttonBuy3}) {
            if (card.findViewById(id).isShown()) card.findViewById(id).performClick();
        }
        Dialog form = sheetWith(R.id.next);
        ((TextView) form.findViewById(R.id.phoneNumber)).setText("081234567890");
        form.findViewById(R.id.next).performClick();
        assertTrue(((com.google.android.material.textfield.TextInputLayout) form.findViewById(R.id.customerId).getParent().getParent()).getError() != null);
        ((TextView) form.findViewById(R.id.customerId)).setText("538712345678");
        form.findViewById(R.id.next).performClick();
        sheetWith(R.id.buttonBuy).findViewById(R.id.buttonBuy).performClick();
        refuseLocation(order);
        assertEquals(TransactionDetailsActivity.class, nextScreen().getClass());
        assertEquals(150000 - 97500 - 2500, backend.findAccount("budi").getLong("balance"));
        assertEquals("538712345678", backend.list("transactions").getJSONObject(0).getString("customer_id"));
    }

    @Test
    public void anotherPaymentMethodLeavesTheOrderWaitingForPayment() throws Exception {
        Activity order = pulsaFor("081234567890");
        AppRun.click(productGrid(order), "Telkomsel 10.000");
        Dialog quantity = sheetWith(R.id.quantity);
        ((TextView) quantity.findViewById(R.id.quantity)).setText("1");
        quantity.findViewById(R.id.next).performClick();
        Dialog details = sheetWith(R.id.selectedPaymentLayout);
        details.findViewById(R.id.selectedPaymentLayout).performClick();
        AppRun.waitUntil(() -> AppRun.shownDialog() != details);
        AppRun.click((RecyclerView) AppRun.shownDialog().findViewById(R.id.recyclerView), "Transfer Bank BCA");
        assertEquals("Transfer Bank BCA", ((TextView) details.findViewById(R.id.selectedPaymentName)).getText().toString());
        details.findViewById(R.id.buttonBuy).performClick();
        assertEquals(TransactionDetailsActivity.class, nextScreen().getClass());
        JSONObject t = backend.list("transactions").getJSONObject(0);
        assertEquals("wp", t.getString("status"));
        assertEquals("bca", t.getJSONObject("payment").getString("id"));
        assertEquals(150000, backend.findAccount("budi").getLong("balance"));
    }

    @Test
    public void theOrderDetailsCheckTheMeterNumbersOwner() throws Exception {
        Activity order = orderScreen("Token PLN");
        ((TextView) order.findViewById(R.id.customerID)).setText("14123456789");
        ((TextView) order.findViewById(R.id.phoneNumber)).setText("081234567890");
        AppRun.click(productGrid(order), "Token PLN 20.000");
        Dialog details = sheetWith(R.id.buttonBuy);
        AppRun.waitUntil(() -> details.findViewById(R.id.checkInfoView).isShown());
        assertEquals(Arrays.asList("Nama", "SITI AMINAH", "Tarif/Daya", "R1/1300VA"), AppRun.texts(details.findViewById(R.id.checkInfoView)));

        details.dismiss();
        ((TextView) order.findViewById(R.id.customerID)).setText("99999999999");
        AppRun.click(productGrid(order), "Token PLN 20.000");
        Dialog unknown = sheetWith(R.id.buttonBuy);
        AppRun.waitUntil(() -> !unknown.findViewById(R.id.checkInfoProgressBar).isShown());
        assertTrue(!unknown.findViewById(R.id.checkInfo).isShown());
    }

    @Test
    public void aNumberTypedWhenTheProductsCouldNotLoadFindsNoProvider() throws Exception {
        productGrid(pulsaFor("081234567890"));
        backend.stop();
        ((View) AppRun.find(home, "Token PLN").getParent()).performClick();
        Activity order = AppRun.next();
        AppRun.waitUntil(() -> AppRun.shownDialog() != null);
        ((TextView) order.findViewById(R.id.phoneNumber)).setText("081234567890");
        assertTrue(!order.findViewById(R.id.tabs).isShown());
    }

    @Test
    public void aDateFieldOfTheFirstOrderScreenTakesTheDatePicked() throws Exception {
        backend.state.getJSONArray("products").getJSONObject(1).getJSONObject("labels").put("customer_id", "Tanggal Lahir");
        home = AppRun.signIn("budi", "rahasia123");
        Activity order = AppRun.start(new Intent(home, OrderActivity.class).putExtra("product_id", "pln"));
        com.google.android.material.textfield.TextInputLayout field = (com.google.android.material.textfield.TextInputLayout) order.findViewById(R.id.customerID).getParent().getParent();
        AppRun.waitUntil(() -> field.getHint() != null && "Tanggal Lahir".contentEquals(field.getHint()));
        field.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        AppRun.waitUntil(() -> AppRun.shownDialog() != null);
        android.widget.CalendarView calendar = (android.widget.CalendarView) ((ViewGroup) AppRun.shownDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        Object delegate = field(android.widget.CalendarView.class, "mDelegate").get(calendar);
        Class<?> type = delegate.getClass();
        while (!hasField(type, "mOnDateChangeListener")) type = type.getSuperclass();
        Field listener = field(type, "mOnDateChangeListener");
        AppRun.waitUntil(() -> {
            try {
                return listener.get(delegate) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        ((android.widget.CalendarView.OnDateChangeListener) listener.get(delegate)).onSelectedDayChange(calendar, 1990, 0, 5);
        assertEquals("05/01/1990", ((TextView) order.findViewById(R.id.customerID)).getText().toString());
    }

    private static boolean hasField(Class<?> type, String name) {
        for (Field f : type.getDeclaredFields()) if (f.getName().equals(name)) return true;
        return false;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
