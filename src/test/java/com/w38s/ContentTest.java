package com.w38s;

import static com.w38s.HomeTest.shown;
import static com.w38s.HomeTest.started;
import static com.w38s.HomeTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CalendarView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

import app.config.AppStore;
import backend.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    private StandInServer backend;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        backend = AppRun.boot();
        backend.state.put("navigation_menu", new JSONArray("[{label:'Promo',url:'/promo-bulan-ini'}]"));
    }

    /** Signs in and opens the screen behind a drawer item of Home, as a user does. */
    private Activity fromDrawer(int item) throws Exception {
        home = HomeTest.home();
        AppRun.shownDialog().dismiss();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return AppRun.start(started());
    }

    private static int count(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    private static void scrollToEnd(Activity activity) {
        NestedScrollView scroll = activity.findViewById(R.id.nestedScrollView);
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
    }

    private void addPosts(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            backend.state.getJSONArray("blog").put(new JSONObject().put("id", 100 + i).put("title", "Tips hemat " + i)
                    .put("slug", "tips-hemat-" + i).put("author", "Admin").put("thumbnail", "").put("content", "<p>Hemat.</p>")
                    .put("category", new JSONArray().put("1")).put("total_comments", 0).put("date", "2024-04-0" + (i % 9 + 1) + " 10:00"));
        }
    }

    @Test
    public void blogPagesOnScrollAndAPostsCategoryOpensTheListFiltered() throws Exception {
        addPosts(10);
        Activity blog = fromDrawer(R.id.navd_blog);
        AppRun.waitUntil(() -> count(blog) == 10);
        scrollToEnd(blog);
        AppRun.waitUntil(() -> count(blog) == 13);

        tap(blog, "Cara membeli token PLN");
        Activity post = AppRun.start(started());
        AppRun.waitUntil(() -> shown(post).contains("Tips"));
        assertTrue(shown(post).containsAll(List.of("Cara membeli token PLN", "Pengumuman")));
        tap(post, "Pengumuman");
        Intent filtered = started();
        assertEquals("pengumuman", filtered.getStringExtra("category"));
        Activity list = AppRun.start(filtered);
        AppRun.waitUntil(() -> count(list) == 1);
        assertTrue(shown(list).contains("Cara membeli token PLN"));
    }

    @Test
    public void blogLinkBySlugOpensThePostAndUncategorizedListsPostsWithoutCategory() throws Exception {
        home = HomeTest.home();
        AppStore.getInstance(home).openLink("/blog/aplikasi-baru-telah-hadir");
        Activity post = AppRun.start(started());
        assertEquals(BlogSinglePostActivity.class, post.getClass());
        tap(post, post.getString(R.string.uncategorized));
        Activity list = AppRun.start(started());
        AppRun.waitUntil(() -> count(list) == 1);
        assertTrue(shown(list).contains("Aplikasi baru telah hadir"));

        AppStore.getInstance(home).openLink("/blog/tidak-ada");
        Activity missing = AppRun.start(started());
        AppRun.waitUntil(missing::isFinishing);
    }

    @Test
    public void menuListPageThatTheServerDoesNotKnowCloses() throws Exception {
        home = HomeTest.home();
        AppStore.getInstance(home).openLink("/in-app/menu-list-page/tidak-ada");
        Activity page = AppRun.start(started());
        AppRun.waitUntil(page::isFinishing);
        assertEquals("Halaman tidak ditemukan.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void faqListsQuestionsAndExpandsAnswers() throws Exception {
        Activity faq = fromDrawer(R.id.navd_faq);
        ExpandableListView list = faq.findViewById(R.id.expandableListView);
        AppRun.waitUntil(() -> list.getExpandableListAdapter() != null);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        AppRun.waitUntil(() -> shown(faq).contains("Bagaimana cara mengisi saldo?"));
        list.expandGroup(1);
        AppRun.waitUntil(() -> shown(faq).stream().anyMatch(t -> t.startsWith("Sebagian besar transaksi selesai dalam 1 sampai 5 menit.")));
    }

    @Test
    public void contactUsSendsFeedbackThenHoldsTheButtonForTheCooldown() throws Exception {
        Activity contact = fromDrawer(R.id.navd_contact_us);
        TextView message = contact.findViewById(R.id.message);
        message.setText("x");
        contact.findViewById(R.id.button).performClick();
        message.setText("Pulsa belum masuk sejak pagi");
        contact.findViewById(R.id.button).performClick();
        AppRun.waitUntil(contact::isFinishing);
        JSONArray sent = backend.list("feedbacks");
        assertEquals(1, sent.length());
        assertEquals("Pulsa belum masuk sejak pagi", sent.getJSONObject(0).getString("message"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pesan Anda telah terkirim"));

        Activity again = AppRun.start(new Intent(home, ContactUsActivity.class));
        assertFalse(again.findViewById(R.id.button).isEnabled());
        assertTrue(((TextView) again.findViewById(R.id.button)).getText().toString().startsWith("Kirim (1"));
    }

    @Test
    public void contactUsGoesToWhatsAppWhenTheConfigNamesANumber() throws Exception {
        backend.state.getJSONObject("config").put("trx_help_wa", "6281200001111");
        Activity contact = fromDrawer(R.id.navd_contact_us);
        ((TextView) contact.findViewById(R.id.message)).setText("Saldo belum bertambah");
        contact.findViewById(R.id.button).performClick();
        Intent wa = started();
        assertEquals(Intent.ACTION_VIEW, wa.getAction());
        assertEquals("https://wa.me/6281200001111?text=Saldo+belum+bertambah", wa.getDataString());
        assertEquals(0, backend.list("feedbacks").length());
    }

    private void addNotifications() throws Exception {
        JSONArray all = backend.list("notifications");
        for (int i = 2; i <= 12; i++) {
            all.put(new JSONObject().put("id", i).put("username", "budi").put("title", "Promo " + i)
                    .put("message", "Diskon pulsa " + i).put("link", "/blog").put("read", i % 2 == 0));
        }
        all.put(new JSONObject().put("id", 13).put("username", "sari").put("title", "Untuk Sari").put("message", "-").put("read", false));
    }

    private int unreadOfBudi() {
        int n = 0;
        try {
            for (int i = 0; i < backend.list("notifications").length(); i++) {
                JSONObject o = backend.list("notifications").getJSONObject(i);
                if (o.getString("username").equals("budi") && !o.getBoolean("read")) n++;
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return n;
    }

    @Test
    public void notificationsListByStatusOpenOneAndMarkItRead() throws Exception {
        addNotifications();
        Activity notes = fromDrawer(R.id.navd_notification);
        AppRun.waitUntil(() -> shown(notes).contains("Promo 12"));
        assertEquals(List.of("Semua", "Belum Dibaca", "Sudah Dibaca"), shown(notes.findViewById(R.id.tabs)));
        assertFalse(shown(notes).contains("Untuk Sari"));
        RecyclerView all = notes.findViewById(R.id.recyclerView);
        assertEquals(10, all.getAdapter().getItemCount());
        NestedScrollView scroll = (NestedScrollView) all.getParent().getParent();
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        AppRun.waitUntil(() -> all.getAdapter().getItemCount() == 12);

        tap(notes, "Promo 11");
        AppRun.waitUntil(() -> AppRun.shownDialog() != null && shown(AppRun.shownDialog().getWindow().getDecorView()).contains("Diskon pulsa 11"));
        AppRun.waitUntil(() -> unreadOfBudi() == 5);
        shadowOf(Looper.getMainLooper()).idle();
        AppRun.shownDialog().findViewById(R.id.button).performClick();
        assertEquals(BlogActivity.class.getName(), started().getComponent().getClassName());

        assertEquals(List.of("Promo 11", "Diskon pulsa 11"), tab(notes, 1).subList(0, 2));
        assertFalse(tab(notes, 1).contains("Promo 12"));
        ((ViewPager2) notes.findViewById(R.id.pager)).setCurrentItem(2, false);
        AppRun.waitUntil(() -> tab(notes, 2).contains("Promo 12"));
        assertTrue(tab(notes, 2).contains("Promo 11"));
        assertFalse(tab(notes, 2).contains("Promo 9"));

        Activity turned = Robolectric.buildActivity(NotificationActivity.class, notes.getIntent()).setup().recreate().get();
        AppRun.waitUntil(() -> tab(turned, 0).contains("Promo 11"));
    }

    private static List<String> tab(Activity activity, int position) {
        RecyclerView pages = (RecyclerView) ((ViewPager2) activity.findViewById(R.id.pager)).getChildAt(0);
        RecyclerView.ViewHolder page = pages.findViewHolderForAdapterPosition(position);
        return page == null ? List.of() : shown(page.itemView.findViewById(R.id.recyclerView));
    }

    @Test
    public void notificationMenuMarksAllReadAndDeletesTheRead() throws Exception {
        addNotifications();
        Activity notes = fromDrawer(R.id.navd_notification);
        shadowOf(notes).clickMenuItem(R.id.delete_all);
        AppRun.shownDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(NotificationActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(7, backend.list("notifications").length());

        shadowOf(notes).clickMenuItem(R.id.mark_as_read);
        assertEquals(NotificationActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(0, unreadOfBudi());
    }

    @Test
    public void infoScreenListsNotificationsAndRefreshesAfterMarkingAllRead() throws Exception {
        addNotifications();
        home = HomeTest.home();
        Activity info = AppRun.start(new Intent(home, InfoActivity.class));
        AppRun.waitUntil(() -> shown(info).contains("Promo 12"));
        assertTrue(shown(info.findViewById(R.id.tabs)).containsAll(List.of("Info Umum", "Info Terkini")));
        assertEquals(backend.baseUrl() + "/info", shadowOf((WebView) info.findViewById(R.id.webView)).getLastLoadedUrl());
        WebView web = info.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        View page = (View) web.getParent(), loading = (View) page.findViewById(R.id.progressBar).getParent(), error = page.findViewById(R.id.errorLayout);
        WebResourceError offline = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        client.onPageStarted(web, backend.baseUrl() + "/info", null);
        client.onReceivedError(web, HomeTest.request(backend.baseUrl() + "/assets/foto.png", false), offline);
        client.onPageFinished(web, backend.baseUrl() + "/info");
        assertEquals(View.GONE, error.getVisibility());
        client.onPageStarted(web, backend.baseUrl() + "/info", null);
        client.onReceivedError(web, HomeTest.request(backend.baseUrl() + "/info", true), offline);
        client.onPageFinished(web, backend.baseUrl() + "/info");
        assertEquals(View.VISIBLE, error.getVisibility());
        error.findViewById(R.id.buttonRefresh).performClick();
        client.onPageStarted(web, backend.baseUrl() + "/info", null);
        client.onPageFinished(web, backend.baseUrl() + "/info");
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(client.shouldOverrideUrlLoading(web, HomeTest.request("https://example.org/berita", true)));
        assertEquals(View.GONE, loading.getVisibility());
        assertTrue(client.shouldOverrideUrlLoading(web, HomeTest.request("tel:081234567890", true)));
        Menu menu = ((Toolbar) info.findViewById(R.id.toolbar)).getMenu();
        ((androidx.appcompat.view.menu.MenuBuilder) menu).performItemAction(menu.getItem(0), 0);
        AppRun.waitUntil(() -> unreadOfBudi() == 0);
        AppRun.waitUntil(() -> shown(info).contains("Promo 12"));
    }

    @Test
    public void webPageLogsInOnTheAppsHostAndRoutesInAppLinks() throws Exception {
        home = HomeTest.home();
        AppRun.shownDialog().dismiss();
        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < drawer.size(); i++) {
            if ("Promo".contentEquals(drawer.getItem(i).getTitle())) {
                ((androidx.appcompat.view.menu.MenuBuilder) drawer).performItemAction(drawer.getItem(i), 0);
            }
        }
        Activity web = AppRun.start(started());
        WebView view = web.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(view);
        String token = AppStore.getInstance(home).getToken();
        assertEquals(backend.baseUrl() + "/api/v2/autologin?auth_username=budi&auth_token=" + token + "&redirect="
                + Uri.encode(android.util.Base64.encodeToString((backend.baseUrl() + "/promo-bulan-ini").getBytes(), android.util.Base64.NO_WRAP)), shadow.getLastLoadedUrl());
        assertEquals(backend.baseUrl() + "/promo-bulan-ini", new String(android.util.Base64.decode(Uri.parse(shadow.getLastLoadedUrl()).getQueryParameter("redirect"), 0)));

        Object bridge = shadow.getJavascriptInterface("w38s");
        bridge.getClass().getMethod("showCalendar", String.class).invoke(bridge, "tanggal");
        AppRun.waitUntil(() -> AppRun.shownDialog() != null);
        assertTrue(((android.view.ViewGroup) AppRun.shownDialog().findViewById(R.id.custom)).getChildAt(0) instanceof CalendarView);
        AppRun.shownDialog().dismiss();

        WebViewClient client = shadow.getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.org/berita"));
        assertEquals("https://example.org/berita", started().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "https://www-partner-shop.example/promo"));
        assertEquals("https://www-partner-shop.example/promo", started().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, backend.baseUrl() + "/faq"));
        assertEquals(FaqActivity.class.getName(), started().getComponent().getClassName());
        assertFalse(client.shouldOverrideUrlLoading(view, backend.baseUrl() + "/produk-baru"));

        AppStore.getInstance(home).openLink("https://t.me/rpulsa");
        Activity trusted = AppRun.start(started());
        assertTrue(shadowOf((WebView) trusted.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("&redirect="
                + Uri.encode(android.util.Base64.encodeToString("https://t.me/rpulsa".getBytes(), android.util.Base64.NO_WRAP))));
    }

    @Test
    public void testimonialsPageOnScroll() throws Exception {
        JSONArray all = backend.state.getJSONArray("testimonials");
        for (int i = 0; i < 9; i++) {
            all.put(new JSONObject().put("is_user", true).put("name", "Pelanggan " + i).put("phone", "0812****000" + i)
                    .put("message", "Cepat " + i).put("date", "2024-04-01 10:00"));
        }
        Activity page = fromDrawer(R.id.navd_testimonial);
        AppRun.waitUntil(() -> count(page) == 10);
        assertTrue(shown(page).containsAll(List.of("Budi Santoso", "Pulsa masuk cepat, mantap!", page.getString(R.string.guest))));
        scrollToEnd(page);
        AppRun.waitUntil(() -> count(page) == 12);
        AppRun.waitUntil(() -> shown(page).contains("Cepat 8"));
    }

    @Test
    public void termsOfServiceShowTheServersText() throws Exception {
        Activity tos = fromDrawer(R.id.navd_tos);
        ShadowWebView web = shadowOf((WebView) tos.findViewById(R.id.webView));
        AppRun.waitUntil(() -> web.getLastLoadDataWithBaseURL() != null);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("Dengan memakai aplikasi ini Anda menyetujui"));
    }

    @Test
    public void introWithoutSlidesOpensLogin() throws Exception {
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
        Intent login = started();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("landing", false));
        assertTrue(intro.get().isFinishing());
        intro.destroy(); // else a later theme change re-creates it, and it opens Login again
    }
}
