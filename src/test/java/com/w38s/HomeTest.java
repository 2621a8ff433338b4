package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.rpulsaonline.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;

import app.config.AppStore;
import backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private StandInServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.boot();
        JSONArray page = new JSONArray().put(new JSONObject("{id:banner,data:[{image:'/assets/banner1.png',url:'/testimonial'},"
                + "{image:'/assets/banner2.png',url:''}],config:{auto_play:false}}"));
        for (int i = 0; i < backend.state.getJSONArray("main_page").length(); i++) page.put(backend.state.getJSONArray("main_page").get(i));
        page.put(new JSONObject("{id:product,title:'Token Listrik',orientation:'vertical',data:[4]}"));
        page.put(new JSONObject("{id:webview,data:'/info-beranda'}"));
        page.put(new JSONObject("{id:category,title:'Layanan',data:{max_visible:3,span_count:4,circle_icon:true,colors:{category:'#C62828'}},"
                + "more:['Semua','/faq'],contents:[{title:'Blog',link:'/blog'},"
                + "{title:'Pulsa & Data',sub_category:[{title:'Telkomsel',link:'/in-app/menu-list-page/layanan'},{title:'Indosat',link:'/faq'}]},"
                + "{title:'Tagihan',popup_menu:[{title:'PLN',link:'/faq'}]},{title:'Testimoni',link:'/testimonial'}]}"));
        backend.state.put("main_page", page);
        backend.state.put("navigation_menu", new JSONArray("[{label:'Layanan Lain',url:'/in-app/menu-list-page/layanan'}]"));
    }

    static Activity home() throws Exception {
        Activity home = AppRun.signIn("budi", "rahasia123");
        AppRun.waitUntil(() -> shown(home).contains("Telkomsel 10.000")
                && "Budi Santoso".equals(((TextView) header(home).findViewById(R.id.navHeaderName)).getText().toString()));
        drain();
        return home;
    }

    static View header(Activity home) {
        return ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    static List<String> shown(Activity activity) {
        return AppRun.texts(activity.getWindow().getDecorView());
    }

    static void drain() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drop what was started before
        }
    }

    static Intent started() throws InterruptedException {
        AppRun.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String screen() throws InterruptedException {
        Intent intent = started();
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName().replace("com.w38s.", ".");
    }

    /** A request of the WebView for url: its page (the main frame) or a part of the page. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url)
                        : method.getName().equals("isForMainFrame") ? (Object) mainFrame : null);
    }

    static View find(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the clickable view that holds the text, as a finger on the text would. */
    static void tap(View root, String text) throws InterruptedException {
        AppRun.waitUntil(() -> find(root, text) != null);
        View view = find(root, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    static void tap(Activity activity, String text) throws InterruptedException {
        tap(activity.getWindow().getDecorView(), text);
    }

    @Test
    public void homeShowsSectionsTopMenuAndTheRefreshedAccount() throws Exception {
        Activity home = home();
        List<String> texts = shown(home);
        assertTrue(texts.toString(), texts.containsAll(List.of("Hai, Budi Santoso", "Rp 150.000", "Deposit", "Notifikasi", "1",
                "Selamat datang di R Pulsa Online", "Produk Populer", "Rp 11.500", "Token Listrik", "Token PLN 20.000", "Layanan", "Semua",
                "Blog", "Pulsa & Data", "Lainnya")));
        WebView section = home.findViewById(R.id.pages).findViewById(R.id.webView);
        assertTrue(shadowOf(section).getLastLoadedUrl(), shadowOf(section).getLastLoadedUrl().startsWith(backend.baseUrl()
                + "/api/v2/autologin?auth_username=budi&auth_token=" + AppStore.getInstance(home).getToken() + "&redirect="));
        WebViewClient client = shadowOf(section).getWebViewClient();
        client.onReceivedError(section, request(backend.baseUrl() + "/assets/foto.png", false), null);
        client.onReceivedHttpError(section, request(backend.baseUrl() + "/assets/app.js", false),
                new WebResourceResponse("text/javascript", "UTF-8", 404, "Not Found", null, null));
        assertTrue(section.isShown());
        assertEquals("budi@example.com", ((TextView) header(home).findViewById(R.id.navHeaderEmail)).getText().toString());
        assertEquals(Color.parseColor("#C62828"), ((TextView) find(home.getWindow().getDecorView(), "Blog")).getCurrentTextColor());

        Dialog privacy = AppRun.shownDialog();
        assertTrue(shown(privacy.getWindow().getDecorView()).contains("Tidak Setuju"));
        tap(privacy.getWindow().getDecorView(), "Setuju");
        assertFalse(privacy.isShowing());
        assertFalse(AppStore.getInstance(home).getPrefs().getBoolean("show_privacy_policy", true));

        View banner = home.findViewById(R.id.carouselView);
        AppRun.waitUntil(banner::isShown);
        banner.findViewById(R.id.materialCardView).performClick();
        assertEquals(".TestimonialActivity", screen());
    }

    static List<String> shown(View view) {
        return AppRun.texts(view);
    }

    @Test
    public void topMenuDrawerAndBottomNavigationOpenTheirScreens() throws Exception {
        Activity home = home();
        tap(home, "Rp 150.000");
        assertEquals(".BalanceActivity", screen());
        tap(home, "Deposit");
        assertEquals(".DepositActivity", screen());
        tap(home, "Notifikasi");
        assertEquals(".NotificationActivity", screen());

        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        int[] items = {R.id.navd_profile, R.id.navd_testimonial, R.id.navd_blog, R.id.navd_tos, R.id.navd_faq,
                R.id.navd_contact_us, R.id.navd_transaction, R.id.navd_balance, R.id.navd_notification};
        String[] screens = {".AccountActivity", ".TestimonialActivity", ".BlogActivity", ".TosActivity", ".FaqActivity",
                ".ContactUsActivity", ".TransactionsActivity", ".BalanceActivity", ".NotificationActivity"};
        for (int i = 0; i < items.length; i++) {
            drawer.performIdentifierAction(items[i], 0);
            assertEquals(screens[i], screen());
        }
        MenuItem custom = null;
        for (int i = 0; i < drawer.size(); i++) {
            if ("Layanan Lain".contentEquals(drawer.getItem(i).getTitle())) custom = drawer.getItem(i);
        }
        ((androidx.appcompat.view.menu.MenuBuilder) drawer).performItemAction(custom, 0);
        assertEquals(".MenuListPageActivity", screen());

        int[] bottom = {R.id.navb_transaksi, R.id.navb_favorite, R.id.navb_saldo, R.id.navb_akun};
        String[] bottomScreens = {".TransactionsActivity", ".FavoritesActivity", ".BalanceActivity", ".AccountActivity"};
        Menu bar = ((BottomNavigationView) home.findViewById(R.id.navigation_bottom)).getMenu();
        for (int i = 0; i < bottom.length; i++) {
            assertNotNull(bar.findItem(bottom[i]).getIcon());
            home.findViewById(bottom[i]).performClick();
            assertEquals(bottomScreens[i], screen());
        }
    }

    @Test
    public void drawerPrivacyShowsThePolicyToClose() throws Exception {
        Activity home = home();
        AppRun.shownDialog().dismiss();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.navd_privacy, 0);
        AppRun.waitUntil(() -> AppRun.shownDialog() != null && shown(AppRun.shownDialog().getWindow().getDecorView()).contains("Tutup"));
        assertEquals(List.of("Kebijakan Privasi", "Tutup"), shown(AppRun.shownDialog().getWindow().getDecorView()));
    }

    @Test
    public void pullToRefreshShowsTheNewMainPage() throws Exception {
        Activity home = home();
        backend.state.getJSONArray("main_page").getJSONObject(1).put("text", "Promo akhir pekan");
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipeRefreshLayout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        AppRun.waitUntil(() -> shown(home).contains("Promo akhir pekan"));
        assertFalse(shown(home).contains("Selamat datang di R Pulsa Online"));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void serverConfigHidesTestimonialsAndRefreshesTheAccountOnResume() throws Exception {
        backend.state.getJSONObject("config").put("hide_testimonial", true).put("home_auto_refresh", true);
        Activity home = home();
        assertFalse(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.navd_testimonial).isVisible());
        backend.findAccount("budi").put("balance", 200000);
        backend.list("notifications").put(new JSONObject("{id:2,username:budi,title:'Promo',message:'Diskon',read:false}"));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        AppRun.waitUntil(() -> shown(home).contains("Rp 200.000"));
        assertTrue(shown(home).contains("2"));
    }

    @Test
    public void productSectionOpensDetailsAndBuyOpensCheckout() throws Exception {
        Activity home = home();
        AppRun.shownDialog().dismiss();
        tap(home, "Telkomsel 10.000");
        Intent details = started();
        assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
        View card = find(home.getWindow().getDecorView(), "Telkomsel 10.000");
        while (card.findViewById(R.id.buttonBuy) == null) card = (View) card.getParent();
        card.findViewById(R.id.buttonBuy).performClick();
        AppRun.waitUntil(() -> AppRun.shownDialog() != null);
        assertNotNull(AppRun.shownDialog().findViewById(R.id.quantity));
    }

    @Test
    public void categoriesOpenLinksSubcategoriesAndTheItemsDialog() throws Exception {
        Activity home = home();
        AppRun.shownDialog().dismiss();
        tap(home, "Pulsa");
        Intent order = started();
        assertEquals(OrderActivityV2.class.getName(), order.getComponent().getClassName());
        assertEquals("pulsa", order.getStringExtra("product_id"));
        tap(home, "Blog");
        assertEquals(".BlogActivity", screen());
        tap(home, "Semua");
        assertEquals(".FaqActivity", screen());
        tap(home, "Tagihan");
        Dialog popup = AppRun.shownDialog();
        tap(popup.getWindow().getDecorView(), "PLN");
        assertEquals(".FaqActivity", screen());
        tap(home, "Lainnya");
        tap(AppRun.shownDialog().getWindow().getDecorView(), "Testimoni");
        assertEquals(".TestimonialActivity", screen());

        tap(home, "Pulsa & Data");
        Activity sub = AppRun.start(started());
        assertEquals(List.of("Telkomsel", "Indosat"), shown(sub.findViewById(R.id.recyclerView)));
        ((EditText) sub.findViewById(R.id.search)).setText("indo");
        AppRun.waitUntil(() -> shown(sub.findViewById(R.id.recyclerView)).equals(List.of("Indosat")));
        ((EditText) sub.findViewById(R.id.search)).setText("");
        AppRun.waitUntil(() -> shown(sub.findViewById(R.id.recyclerView)).size() == 2);
        tap(sub, "Telkomsel");
        Activity page = AppRun.start(started());
        assertEquals(MenuListPageActivity.class, page.getClass());
        AppRun.waitUntil(() -> shown(page).contains("Layanan R Pulsa"));
        assertTrue(shown(page).containsAll(List.of("Layanan Lain", "Semua layanan dalam satu aplikasi", "Hubungi Kami", "FAQ", "Blog",
                "Testimoni", "Kata pelanggan kami")));
        tap(page, "Testimoni");
        assertEquals(".TestimonialActivity", screen());
        tap(page, "Hubungi Kami");
        assertEquals(".ContactUsActivity", screen());
        tap(page, "Blog");
        assertEquals(".BlogActivity", screen());
    }
}
