/*
 * Keeps one process-wide store over the default SharedPreferences. It holds session values, server
 * config and cached catalog data, most of them as JSON strings, and keeps a few in memory fields
 * that the matching setters refresh. It builds backend URLs from a single base URL and the common
 * parameters sent with each API request. It routes links to screens: openLink makes the URL
 * absolute, compares its host with resolveHost and the host list, and then asks resolveInAppIntent
 * for an activity, falling back to a WebView or an external app. Config readers such as
 * getConfigValue return their defaults until saveConfig has stored a "config" entry.
 */
package app.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.rpulsaonline.app.R;
import com.w38s.AccountActivity;
import com.w38s.BalanceActivity;
import com.w38s.BlogActivity;
import com.w38s.BlogSinglePostActivity;
import com.w38s.ContactUsActivity;
import com.w38s.ConvertPulsaActivity;
import com.w38s.DepositActivity;
import com.w38s.EditProfileActivity;
import com.w38s.FaqActivity;
import com.w38s.FavoritesActivity;
import com.w38s.HomeActivity;
import com.w38s.LoginActivity;
import com.w38s.MenuListPageActivity;
import com.w38s.NotificationActivity;
import com.w38s.OrderActivityV2;
import com.w38s.ProductDetailsActivity;
import com.w38s.SMActivity;
import com.w38s.SettingsActivity;
import com.w38s.TestimonialActivity;
import com.w38s.TransactionsActivity;
import com.w38s.VerificationsActivity;
import com.w38s.WebViewActivity;
import com.w38s.settings.EditPinActivity;
import com.w38s.settings.PasswordActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import webcompat.DarkModeHelper;

/**
 * Built only through getInstance, so every caller shares the same preferences handle and the same
 * in-memory caches.
 */
public class AppStore {
    // Hosts whose links are handled in-app like the app's own host
    public static final String[] TRUSTED_HOSTS = {"t.me", "telegram.org", "partner-shop.example"};
    /**
     * Guards only the creation of the singleton; the cached fields below are read and written
     * without this lock.
     */
    private static final Object lock = new Object();
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AppStore instance;
    /**
     * The context from the first getInstance call; every Intent this class builds or starts uses
     * it.
     */
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Null until getChecker or loadCheckers runs; after that it keeps the loaded list until
     * loadCheckers is called again.
     */
    private ArrayList checkers;
    private String host;
    /**
     * Built once by getPermissions; later config saves do not rebuild it.
     */
    private PermissionConfig permissions;
    /**
     * Memory copy of the "pin_app" preference; null means it has not been read yet, while an empty
     * string means it was read and is unset.
     */
    private String pinApp;
    /**
     * Products keyed by id, filled by getProductById from getProducts. setProducts and
     * clearProducts change only the preference, not this map.
     */
    private final HashMap productCache;
    /**
     * Memory copy of the "token" preference, filled lazily by getToken and kept in step by
     * setToken.
     */
    private String token;
    /**
     * Parsed copy of the "validators" preference; clearValidators resets it to null so that the
     * next read goes back to preferences.
     */
    private JSONArray validators;
    /**
     * Memory copy of the "username" preference, filled lazily by getUsername and kept in step by
     * setUsername.
     */
    private String username;

    /**
     * Turns a touch y into a layout line. It removes the top padding, clamps the result to the
     * range from 0 to height minus bottom padding minus 1, and adds the scroll offset. For
     * example, with height 100, both paddings 8, y 200 and no scroll, min(91, 192) gives 91, and
     * the line at 91 is returned.
     */
    private int lineForTouchY(TextView textView, float f) {
        return textView.getLayout().getLineForVertical((int) (Math.min((textView.getHeight() - textView.getTotalPaddingBottom()) - 1, Math.max(0.0f, f - textView.getTotalPaddingTop())) + textView.getScrollY()));
    }

    /**
     * Finds the character offset on the given line at the clamped x position, so a touch in the
     * padding still maps to the nearest edge character.
     */
    private int offsetForTouchX(TextView textView, int i, float f) {
        return textView.getLayout().getOffsetForHorizontal(i, clampTouchX(textView, f));
    }

    /**
     * Splits the raw query on "&" and keeps the first value seen for each key in arrival order. A
     * piece with no "=", or with "=" at position 0, is kept undecoded as the key with an empty
     * value, and "k=" also gives an empty value. For example, "a=1&a=2&b" gives {a=1, b=""}. A URL
     * without a query makes getQuery null and the split throws a NullPointerException, which
     * resolveInAppIntent catches.
     */
    public static Map parseQuery(URL url) throws UnsupportedEncodingException {
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        for (String str : url.getQuery().split("&")) {
            int indexOf = str.indexOf("=");
            String decode = indexOf > 0 ? URLDecoder.decode(str.substring(0, indexOf), "UTF-8") : str;
            if (!linkedHashMap.containsKey(decode)) {
                linkedHashMap.put(decode, (indexOf <= 0 || str.length() <= indexOf + 1) ? "" : URLDecoder.decode(str.substring(indexOf + 1), "UTF-8"));
            }
        }
        return linkedHashMap;
    }

    /**
     * Reached only from getInstance.
     */
    private AppStore(Context context) {
        this.context = context;
        this.prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        this.productCache = new HashMap();
    }

    /**
     * The horizontal counterpart of the clamp in lineForTouchY: it removes the left padding,
     * limits x to the content width and adds the horizontal scroll.
     */
    private float clampTouchX(TextView textView, float f) {
        return Math.min((textView.getWidth() - textView.getTotalPaddingRight()) - 1, Math.max(0.0f, f - textView.getTotalPaddingLeft())) + textView.getScrollX();
    }

    /**
     * Scales to a fixed width of 252 pixels and keeps the aspect ratio, without filtering. For
     * example, a 504x200 logo has ratio 2.52 and becomes 252x100.
     */
    private Bitmap scaleLogo(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float aspectRatio = ((float) width) / height;
        return Bitmap.createScaledBitmap(bitmap, 252, Math.round(252 / aspectRatio), false);
    }

    /**
     * Hands the download URL to whatever app handles ACTION_VIEW for it; the other listener values
     * are not passed on.
     */
    private static void openDownload(Activity activity, String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * Always opens with auto-login turned on.
     */
    private void openInWebView(String url) {
        openWebViewWithLogin(url, true);
    }

    /**
     * WebViewActivity reads the "url" and "autologin" extras.
     */
    private void openWebViewWithLogin(String url, boolean autoLogin) {
        Intent intent = new Intent(this.context, (Class<?>) WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("autologin", autoLogin);
        this.context.startActivity(intent);
    }

    // Base URL of the backend, stored encrypted
    private String getBaseUrl() {
        // When the system property is set it replaces the stored URL. resolveUrl, getApiUrl and
        // resolveHost all get their base from here, although resolveHost caches only its first
        // result.
        String override = System.getProperty("w38s.base_url");
        if (override != null) {
            return override;
        }
        // Decrypted again on every call; the result is not cached.
        return util.StringCipher.decrypt("2020b9d3bd9c8a64", "YmVeUZOaTUruOTodXeO6TSdmIxhNEvw0AmLu4jayRKKuDlRjSOqSLmQdZazBgJIP").toString();
    }

    /**
     * The whole check-and-create step runs under the lock, so only one instance is ever made. The
     * context passed on later calls is ignored.
     */
    public static AppStore getInstance(Context context) {
        AppStore appStore;
        synchronized (lock) {
            if (instance == null) {
                instance = new AppStore(context);
            }
            appStore = instance;
        }
        return appStore;
    }

    /**
     * Stored as a string, defaults to "0", and is parsed on every read, so a non-numeric value
     * would throw NumberFormatException.
     */
    public long getLastConfirmPayment() {
        return Long.parseLong(this.prefs.getString("last_confirm_payment", "0"));
    }

    /**
     * Saved as raw JSON text; getPayments parses it on each call.
     */
    public void setPayments(JSONArray jSONArray) {
        getPrefs().edit().putString("payments", jSONArray.toString()).apply();
    }

    /**
     * Returns null when nothing is stored, when the key has no entry or when the JSON cannot be
     * parsed. Otherwise it returns the list in stored order, which after addLastNumber is newest
     * first.
     */
    public ArrayList getLastNumbers(String str) {
        String string = this.prefs.getString("last_numbers", null);
        if (string == null) {
            return null;
        }
        try {
            JSONObject jSONObject = new JSONObject(string);
            if (jSONObject.has(str)) {
                ArrayList arrayList = new ArrayList();
                JSONArray jSONArray = jSONObject.getJSONArray(str);
                for (int i = 0; i < jSONArray.length(); i++) {
                    arrayList.add(jSONArray.getString(i));
                }
                return arrayList;
            }
            return null;
        } catch (JSONException unused) {
            return null;
        }
    }

    /**
     * Updates the memory copy and the preference together, so getPinApp never returns a stale
     * value.
     */
    public void setPinApp(String str) {
        this.pinApp = str;
        this.prefs.edit().putString("pin_app", str).apply();
    }

    /**
     * Same string-stored timestamp scheme as getLastConfirmPayment, with "0" as the default.
     */
    public long getLastSendFeedback() {
        return Long.parseLong(this.prefs.getString("last_send_feedback", "0"));
    }

    /**
     * Replaces the voucher array for one product key and keeps the arrays of other keys. If the
     * stored text cannot be parsed, nothing is written.
     */
    public void saveVouchers(String str, JSONArray jSONArray) {
        String string = getPrefs().getString("vouchers", null);
        try {
            JSONObject jSONObject = string == null ? new JSONObject() : new JSONObject(string);
            jSONObject.put(str, jSONArray);
            getPrefs().edit().putString("vouchers", jSONObject.toString()).apply();
        } catch (JSONException unused) {
        }
    }

    /**
     * getProductLayout and createProductLayoutManager treat only "grid" specially; any other value
     * behaves like the "list" default.
     */
    public void setProductLayout(String str) {
        this.prefs.edit().putString("product_layout", str).apply();
    }

    /**
     * Prefers the "logo" entry and scales it to 252 pixels wide when i is 1. Without it, an
     * unscaled "print_logo" is returned, and null when neither entry exists.
     */
    public Bitmap getLogo(int i) {
        String string = getPrefs().getString("logo", null);
        if (string != null) {
            return i == 1 ? scaleLogo(printing.BitmapDecoder.decode(string)) : printing.BitmapDecoder.decode(string);
        }
        String string2 = getPrefs().getString("print_logo", null);
        if (string2 != null) {
            return printing.BitmapDecoder.decode(string2);
        }
        return null;
    }

    public void setRegional(JSONArray jSONArray) {
        getPrefs().edit().putString("regional", jSONArray.toString()).apply();
    }

    /**
     * Null when saveConfig found no usable color, because setMainPageBgColor then removes the key.
     */
    public String getMainPageBgColor() {
        return this.prefs.getString("main_page_bgcolor", null);
    }

    public void setShowProductImage(boolean z) {
        getPrefs().edit().putBoolean("show_product_image", z).apply();
    }

    /**
     * Defaults to the text of an empty JSON array, so callers can always parse the result.
     */
    public String getMainPage() {
        return getPrefs().getString("main_page", "[]");
    }

    /**
     * Merges the map into the stored description object, and each entry replaces any existing
     * value under the same key. Keys must be Strings because of the casts. A parse failure leaves
     * the stored value unchanged.
     */
    public void saveVouchersDescription(Map map) {
        String string = getPrefs().getString("vouchers_description", "{}");
        try {
            JSONObject jSONObject = new JSONObject(string);
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                System.out.println(entry.getKey() + " = " + entry.getValue());
                if (jSONObject.has((String) entry.getKey())) {
                    jSONObject.remove((String) entry.getKey());
                }
                jSONObject.put((String) entry.getKey(), entry.getValue());
            }
            getPrefs().edit().putString("vouchers_description", jSONObject.toString()).apply();
        } catch (JSONException unused) {
        }
    }

    /**
     * isSortEnabled reads this value back and defaults to true.
     */
    public void setSort(boolean z) {
        this.prefs.edit().putBoolean("sort", z).apply();
    }

    /**
     * Returns -1 while the TextView has no layout yet, for example before its first layout pass.
     * Otherwise it maps y to a line first and then x to an offset within that line; note that x
     * comes before y in the arguments.
     */
    public int offsetForTouch(TextView textView, float f, float f2) {
        if (textView.getLayout() == null) {
            return -1;
        }
        return offsetForTouchX(textView, lineForTouchY(textView, f2), f);
    }

    /**
     * Updates the memory copy and the preference together, so buildRequestParams sends the new
     * token at once.
     */
    public void setToken(String str) {
        this.token = str;
        this.prefs.edit().putString("token", str).apply();
    }

    /**
     * Returns a bare Intent; resolveInAppIntent adds the order extras.
     */
    public Intent newOrderIntent() {
        return new Intent(this.context, (Class<?>) OrderActivityV2.class);
    }

    /**
     * Updates the memory copy and the preference together, so buildRequestParams sends the new
     * username at once.
     */
    public void setUsername(String str) {
        this.username = str;
        this.prefs.edit().putString("username", str).apply();
    }

    /**
     * One fixed host always gets 6. Every other host uses the server's "max_pin_length" value, or
     * 4 when it is absent, and the value must be stored as a JSON integer for the cast to succeed.
     */
    public int getMaxPinLength() {
        if (resolveHost().equals("mobile-store.example")) {
            return 6;
        }
        return ((Integer) getConfigValue("max_pin_length", 4)).intValue();
    }

    /**
     * Updates the cache and the preference together, so getValidators skips parsing afterwards.
     */
    public void setValidators(JSONArray jSONArray) {
        this.validators = jSONArray;
        getPrefs().edit().putString("validators", jSONArray.toString()).apply();
    }

    /**
     * Maps each payment object to a Query as follows: template to filter, rate to limit, round to
     * offset, confirm_button to ascending (true when missing) and the inverse of disabled to
     * enabled. A missing required key stops the loop, so the items built before it are still
     * returned.
     */
    public ArrayList getPayments() {
        ArrayList arrayList = new ArrayList();
        String string = getPrefs().getString("payments", "[]");
        try {
            JSONArray jSONArray = new JSONArray(string);
            for (int i = 0; i < jSONArray.length(); i++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                Query query = new Query();
                query.setId(jSONObject.getString("id"));
                query.setName(jSONObject.getString("name"));
                query.setFilter(jSONObject.getString("template"));
                query.setLimit(jSONObject.getInt("rate"));
                query.setOffset(jSONObject.getInt("round"));
                query.setAscending(!jSONObject.has("confirm_button") || jSONObject.getBoolean("confirm_button"));
                query.setEnabled(true ^ jSONObject.getBoolean("disabled"));
                arrayList.add(query);
            }
        } catch (JSONException unused) {
        }
        return arrayList;
    }

    /**
     * The "permissions" custom message comes from the app_config data, with an empty object as the
     * default. It is read only once.
     */
    public PermissionConfig getPermissions() {
        if (this.permissions == null) {
            this.permissions = new PermissionConfig(this.context, (JSONObject) getCustomMessage("permissions", new JSONObject()));
        }
        return this.permissions;
    }

    /**
     * Calls configureWebView first so the JS interface and dark-mode settings are in place before
     * the content loads. The asset base URL lets the stylesheet and the font named by
     * R.string.font resolve, and the fragment is placed inside a padded container div.
     */
    public void loadHtml(Activity activity, WebView webView, String str) {
        configureWebView(activity, webView);
        webView.loadDataWithBaseURL("file:///android_asset/", "<!DOCTYPE html><html lang=\"en\"><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\"><link rel=\"stylesheet\" href=\"file:///android_asset/css/bootstrap.min.css\"><style type=\"text/css\">@font-face{font-family: 'OpenSans-Regular'; src: url('file:///android_asset/" + activity.getString(R.string.font) + "');}*{font-family: 'OpenSans-Regular';}</style></head><body><div class=\"container\" style=\"padding-right:2px;padding-left:2px;\">" + str + "</div></body></html>", "text/html", "UTF-8", null);
    }

    /**
     * Caches whatever it reads, including the empty-string default, so later calls skip the
     * preference lookup.
     */
    public String getPinApp() {
        String str = this.pinApp;
        if (str != null) {
            return str;
        }
        String string = this.prefs.getString("pin_app", "");
        this.pinApp = string;
        return string;
    }

    /**
     * Turns on JavaScript and the wide viewport and sets a fixed user agent. It exposes
     * BaseJsInterface to page scripts as "w38s" and sends downloads to openDownload. Dark
     * rendering then follows the night-mode bits of the activity configuration.
     */
    public void configureWebView(final Activity activity, WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setUserAgentString("WebView");
        webView.addJavascriptInterface(new utils.BaseJsInterface(activity), "w38s");
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> openDownload(activity, url, userAgent, contentDisposition, mimeType, contentLength));
        // When the WebView lacks FORCE_DARK, dark handling is skipped entirely.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            // night mode bits of the current configuration
            int nightMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            // Undefined night mode is treated like light. Below Android Q force-dark is turned
            // off; from Q on, algorithmic darkening is turned off if supported, and otherwise
            // nothing is set.
            if (nightMode == Configuration.UI_MODE_NIGHT_UNDEFINED || nightMode == Configuration.UI_MODE_NIGHT_NO) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_OFF);
                    return;
                } else if (!WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                    return;
                }
                DarkModeHelper.setAlgorithmicDarkening(settings, false);
                return;
            }
            // Any night value other than YES leaves the dark settings as they are.
            if (nightMode != Configuration.UI_MODE_NIGHT_YES) {
                return;
            }
            // Mirrors the light branch: force-dark on below Q, algorithmic darkening on from Q
            // when supported.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_ON);
                return;
            } else if (!WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                return;
            }
            DarkModeHelper.setAlgorithmicDarkening(settings, true);
        }
    }

    public String[] getPrintSizes() {
        return new String[]{"58mm", "80mm"};
    }

    /**
     * First looks for the voucher by id inside the product's cached voucher list and uses its
     * "description" field. If that is not found or parsing fails, it falls back to the id-keyed
     * map, which may return null.
     */
    public String getVoucherDescription(String productId, int voucherId) {
        String string = getPrefs().getString("vouchers", "{}");
        try {
            JSONObject jSONObject = new JSONObject(string);
            if (jSONObject.has(productId)) {
                JSONArray jSONArray = jSONObject.getJSONArray(productId);
                for (int i = 0; i < jSONArray.length(); i++) {
                    JSONObject voucher = jSONArray.getJSONObject(i);
                    if (voucher.getInt("id") == voucherId && voucher.has("description")) {
                        return voucher.getString("description");
                    }
                }
            }
        } catch (JSONException unused) {
        }
        return getVoucherDescriptionById(voucherId);
    }

    public String getProductLayout() {
        return this.prefs.getString("product_layout", "list");
    }

    /**
     * Only the grid layout with images shown gets 2 columns; grid without images and the list
     * layout both use a single column.
     */
    public GridLayoutManager createProductLayoutManager(boolean showImages) {
        if (getProductLayout().equals("grid")) {
            return showImages ? new GridLayoutManager(this.context, 2) : new GridLayoutManager(this.context, 1);
        }
        return new GridLayoutManager(this.context, 1);
    }

    /**
     * A null key collects the vouchers of every product in the key order of the JSON object. An
     * unknown key gives an empty list. A parse error returns the items collected so far.
     */
    public ArrayList getVouchers(String str) {
        ArrayList arrayList = new ArrayList();
        String string = getPrefs().getString("vouchers", "{}");
        try {
            JSONObject jSONObject = new JSONObject(string);
            if (str != null && !jSONObject.has(str)) {
                return arrayList;
            }
            Iterator<String> keys = jSONObject.keys();
            while (keys.hasNext()) {
                String next = keys.next();
                if (str == null || str.equals(next)) {
                    JSONArray jSONArray = jSONObject.getJSONArray(next);
                    for (int i = 0; i < jSONArray.length(); i++) {
                        arrayList.add(Product2.fromJson(this.context, jSONArray.getJSONObject(i)));
                    }
                }
            }
        } catch (JSONException unused) {
        }
        return arrayList;
    }

    /**
     * Keeps vouchers whose provider id, turned into a string, is a key of the map; the map values
     * are ignored. A null map returns everything, and an empty map returns nothing.
     */
    public ArrayList getVouchersFiltered(String str, LinkedHashMap linkedHashMap) {
        ArrayList vouchers = getVouchers(str);
        if (linkedHashMap == null) {
            return vouchers;
        }
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < vouchers.size(); i++) {
            if (linkedHashMap.containsKey(String.valueOf(((Product2) vouchers.get(i)).getProviderId()))) {
                arrayList.add(vouchers.get(i));
            }
        }
        return arrayList;
    }

    /**
     * Each stored province becomes a CatalogPage whose items are Tier objects built from its
     * "cities" (id, name as label, postal_code as an int). A malformed entry stops parsing and
     * keeps the pages already built.
     */
    public ArrayList getRegional() {
        ArrayList arrayList = new ArrayList();
        String string = getPrefs().getString("regional", "[]");
        try {
            JSONArray jSONArray = new JSONArray(string);
            for (int i = 0; i < jSONArray.length(); i++) {
                JSONObject province = jSONArray.getJSONObject(i);
                JSONArray cityArray = province.getJSONArray("cities");
                ArrayList cities = new ArrayList();
                for (int j = 0; j < cityArray.length(); j++) {
                    JSONObject city = cityArray.getJSONObject(j);
                    Tier tier = new Tier();
                    tier.setId(city.getInt("id"));
                    tier.setLabel(city.getString("name"));
                    tier.setPostalCode(city.getInt("postal_code"));
                    cities.add(tier);
                }
                CatalogPage catalogPage = new CatalogPage();
                catalogPage.setId(province.getInt("id"));
                catalogPage.setTitle(province.getString("name"));
                catalogPage.setItems(cities);
                arrayList.add(catalogPage);
            }
        } catch (JSONException unused) {
        }
        return arrayList;
    }

    /**
     * The voucher id is looked up as a string key. The method returns null when the key is absent
     * or the stored text cannot be parsed.
     */
    public String getVoucherDescriptionById(int i) {
        String string = getPrefs().getString("vouchers_description", "{}");
        try {
            String valueOf = String.valueOf(i);
            JSONObject jSONObject = new JSONObject(string);
            if (jSONObject.has(valueOf)) {
                return jSONObject.getString(valueOf);
            }
        } catch (JSONException unused) {
        }
        return null;
    }

    /**
     * Joins a relative path to the base with exactly one slash when the path has none. For
     * example, "faq" and "/faq" both give base + "/faq", and null gives the bare base.
     */
    public String resolveUrl(String str) {
        if (str == null) {
            return getBaseUrl();
        }
        if (str.startsWith("/")) {
            return getBaseUrl() + str;
        }
        return getBaseUrl() + "/" + str;
    }

    /**
     * The index order matches the ids that isDarkTheme checks: 1 is light, 2 is dark, and 0 is the
     * system default.
     */
    public String[] getThemeNames() {
        return new String[]{this.context.getString(R.string.default_system), this.context.getString(R.string.light), this.context.getString(R.string.dark)};
    }

    /**
     * Caches whatever it reads, including the empty-string default, so later calls skip the
     * preference lookup.
     */
    public String getToken() {
        String str = this.token;
        if (str != null) {
            return str;
        }
        String string = this.prefs.getString("token", "");
        this.token = string;
        return string;
    }

    /**
     * Adds the batch keys on top of the common parameters: four named requests plus testimonial
     * and transaction_details entries for the same transaction id. It then sends them to the "get"
     * API endpoint, and the callback receives the result.
     */
    public void requestTransactionDetails(utils.ApiClient apiClient, int i, utils.ApiClient.ApiCallback apiCallback) {
        Map buildRequestParams = buildRequestParams();
        buildRequestParams.put("requests[0]", "recaptcha_key");
        buildRequestParams.put("requests[1]", "account");
        buildRequestParams.put("requests[2]", "print_logo");
        buildRequestParams.put("requests[3]", "payments");
        buildRequestParams.put("requests[testimonial][transaction_id]", String.valueOf(i));
        buildRequestParams.put("requests[transaction_details][id]", String.valueOf(i));
        buildRequestParams.put("requests[transaction_details][product_choices_support]", "1");
        apiClient.request(getApiUrl("get"), buildRequestParams, apiCallback);
    }

    /**
     * Caches whatever it reads, including the empty-string default, so later calls skip the
     * preference lookup.
     */
    public String getUsername() {
        String str = this.username;
        if (str != null) {
            return str;
        }
        String string = this.prefs.getString("username", "");
        this.username = string;
        return string;
    }

    public String appendUiMode(String str) {
        String str2 = "ui_mode=" + (isDarkTheme() ? "dark" : "light");
        if (str.contains(str2)) {
            return str;
        }
        if (!str.contains("?")) {
            return str + "?" + str2;
        }
        return str + "&" + str2;
    }

    /**
     * On a cache miss it parses the preference, defaulting to "[]". Unparsable text is replaced
     * with an empty array that stays cached.
     */
    public JSONArray getValidators() {
        JSONArray jSONArray = this.validators;
        if (jSONArray != null) {
            return jSONArray;
        }
        String string = getPrefs().getString("validators", "[]");
        try {
            JSONArray jSONArray2 = new JSONArray(string);
            this.validators = jSONArray2;
            return jSONArray2;
        } catch (JSONException unused) {
            this.validators = new JSONArray();
            return this.validators;
        }
    }

    /**
     * The preference key is removed, but productCache keeps any products already loaded.
     */
    public void clearProducts() {
        getPrefs().edit().remove("products").apply();
    }

    /**
     * Returns true when there is no context or no permission list, and false at the first
     * permission that is not granted.
     */
    public boolean hasPermissions(String... strArr) {
        if (this.context != null && strArr != null) {
            for (String str : strArr) {
                if (androidx.core.content.ContextCompat.checkSelfPermission(this.context, str) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * After this, getVouchers returns an empty list until saveVouchers writes again.
     */
    public void clearVouchers() {
        getPrefs().edit().remove("vouchers").apply();
    }

    /**
     * A stored id of 1 forces light and 2 forces dark. Any other value, including -1 when unset,
     * falls back to the app_theme string resource being "dark", not to the system night mode.
     */
    public boolean isDarkTheme() {
        int i = this.prefs.getInt("app_theme_id", -1);
        if (i == 1) {
            return false;
        }
        return i == 2 || this.context.getResources().getString(R.string.app_theme).equals("dark");
    }

    /**
     * After this, getVoucherDescriptionById returns null for every id.
     */
    public void clearVouchersDescription() {
        getPrefs().edit().remove("vouchers_description").apply();
    }

    /**
     * Server config decides this, defaulting to true; the value must be a JSON boolean for the
     * cast.
     */
    public boolean shouldShowProductImageButton() {
        return ((Boolean) getConfigValue("show_hide_product_image_button", true)).booleanValue();
    }

    /**
     * Clears the cache as well as the preference, so the next getValidators call reads the empty
     * "[]" default.
     */
    public void clearValidators() {
        this.validators = null;
        getPrefs().edit().remove("validators").apply();
    }

    /**
     * Opens a new readable database on every call and closes it once it has counted matching rows
     * in the favorites table. Any count above zero means the voucher is a favorite.
     */
    public boolean isFavorite(int voucherId) {
        SQLiteDatabase readableDatabase = new util.DatabaseHelper(this.context).getReadableDatabase();
        boolean favorite = DatabaseUtils.queryNumEntries(readableDatabase, "favorites", "voucher_id=" + voucherId, null) != 0;
        readableDatabase.close();
        return favorite;
    }

    /**
     * The server flag can hide images for everyone; only when it allows them does the user
     * preference, which defaults to true, decide.
     */
    public boolean shouldShowProductImage() {
        if (((Boolean) getConfigValue("show_product_image", true)).booleanValue()) {
            return this.prefs.getBoolean("show_product_image", true);
        }
        return false;
    }

    /**
     * Defaults to true when setSort has never run.
     */
    public boolean isSortEnabled() {
        return this.prefs.getBoolean("sort", true);
    }

    /**
     * Formats with the Indonesian currency locale and removes a ",00" fraction, so a value shown
     * as "Rp15.000,00" becomes "Rp15.000".
     */
    public String formatCurrency(double d) {
        return NumberFormat.getCurrencyInstance(new Locale("in", "ID")).format(d).replace(",00", "");
    }

    /**
     * Always false.
     */
    public boolean isLegacyMode() {
        return false;
    }

    /**
     * Places the path under the /api/v2 prefix with one slash. For example, "get" and "/get" both
     * give base + "/api/v2/get".
     */
    public String getApiUrl(String str) {
        if (str == null) {
            return getBaseUrl() + "/api/v2";
        } else if (str.startsWith("/")) {
            return getBaseUrl() + "/api/v2" + str;
        } else {
            return getBaseUrl() + "/api/v2/" + str;
        }
    }

    /**
     * Always false.
     */
    public boolean isReserved() {
        return false;
    }

    /**
     * Reads the separate "app_config" preference, not the "config" entry written by saveConfig. It
     * returns the default when the key is missing or the text cannot be parsed.
     */
    public Object getAppConfigValue(String str, Object obj) {
        try {
            String string = this.prefs.getString("app_config", new JSONObject().toString());
            JSONObject jSONObject = new JSONObject(string);
            if (jSONObject.has(str)) {
                return jSONObject.get(str);
            }
            return obj;
        } catch (JSONException unused) {
            return obj;
        }
    }

    /**
     * The redirect target is made absolute, Base64-encoded without line breaks and then
     * URI-encoded. Username and token are placed into the query as they are.
     */
    public String getAutoLoginUrl(String str) {
        return getApiUrl("autologin?auth_username=" + getUsername() + "&auth_token=" + getToken() + "&redirect=" + Uri.encode(Base64.encodeToString(absoluteUrl(str).getBytes(), Base64.NO_WRAP)));
    }

    public void openLink(String str) {
        Intent intent;
        String absoluteUrl = absoluteUrl(str);
        try {
            URI uri = new URI(absoluteUrl.toLowerCase());
            String host = uri.getHost();
            if (host == null || (!host.replaceFirst("^www\\.", "").equals(resolveHost()) && !Arrays.asList(TRUSTED_HOSTS).contains(host.replaceFirst("^www\\.", "")))) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(absoluteUrl));
            } else if (uri.getPath() == null) {
                openInWebView(absoluteUrl);
                return;
            } else {
                intent = resolveInAppIntent(absoluteUrl, uri.getPath().toLowerCase());
                if (intent == null) {
                    openInWebView(absoluteUrl);
                    return;
                }
            }
            this.context.startActivity(intent);
        } catch (URISyntaxException unused) {
            this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(absoluteUrl)));
        }
    }

    /**
     * Maps each product object to a MenuItem2 as follows: image to icon, labels.provider to
     * description, labels.voucher to tag, payments to contents, use_phone_number to clickable
     * (true when absent), the phone_number and customer_id labels to target and subtitle, and the
     * two input_types entries to color and caption. A missing required field ends parsing and
     * returns what was built so far.
     */
    public ArrayList getProducts() {
        ArrayList arrayList = new ArrayList();
        String string = getPrefs().getString("products", null);
        if (string == null) {
            return arrayList;
        }
        try {
            JSONArray jSONArray = new JSONArray(string);
            for (int i = 0; i < jSONArray.length(); i++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                JSONObject labels = jSONObject.getJSONObject("labels");
                MenuItem2 menuItem2 = new MenuItem2();
                menuItem2.setId(jSONObject.getString("id"));
                menuItem2.setTitle(jSONObject.getString("name"));
                menuItem2.setIcon(jSONObject.getString("image"));
                menuItem2.setDescription(labels.getString("provider"));
                menuItem2.setTag(labels.getString("voucher"));
                if (jSONObject.has("payments")) {
                    ArrayList arrayList2 = new ArrayList();
                    JSONArray jSONArray2 = jSONObject.getJSONArray("payments");
                    for (int i2 = 0; i2 < jSONArray2.length(); i2++) {
                        arrayList2.add(jSONArray2.getString(i2));
                    }
                    menuItem2.setContents(arrayList2);
                }
                menuItem2.setClickable(!jSONObject.has("use_phone_number") || jSONObject.getBoolean("use_phone_number"));
                if (labels.has("phone_number")) {
                    menuItem2.setTarget(labels.getString("phone_number"));
                }
                if (labels.has("customer_id")) {
                    menuItem2.setSubtitle(labels.getString("customer_id"));
                }
                if (jSONObject.has("input_types")) {
                    if (jSONObject.getJSONObject("input_types").has("phone_number")) {
                        menuItem2.setColor(jSONObject.getJSONObject("input_types").getString("phone_number"));
                    }
                    if (jSONObject.getJSONObject("input_types").has("customer_id")) {
                        menuItem2.setCaption(jSONObject.getJSONObject("input_types").getString("customer_id"));
                    }
                }
                arrayList.add(menuItem2);
            }
            return arrayList;
        } catch (JSONException unused) {
            return arrayList;
        }
    }

    /**
     * On a cache miss it parses every stored product again and adds each one to the cache without
     * clearing it. It returns null if the id is still absent, so each lookup of an unknown id
     * parses the whole list again.
     */
    public MenuItem2 getProductById(String str) {
        if (!this.productCache.containsKey(str)) {
            ArrayList products = getProducts();
            for (int i = 0; i < products.size(); i++) {
                MenuItem2 menuItem2 = (MenuItem2) products.get(i);
                this.productCache.put(menuItem2.getId(), menuItem2);
            }
            if (!this.productCache.containsKey(str)) {
                return null;
            }
        }
        return (MenuItem2) this.productCache.get(str);
    }

    /**
     * Loads the checkers on first use and returns the first one whose floor equals i or whose
     * rooms equals i2; a match on either value is enough.
     */
    public Address getChecker(int i, int i2) {
        if (this.checkers == null) {
            this.checkers = loadCheckers();
        }
        Iterator it = this.checkers.iterator();
        while (it.hasNext()) {
            Address address = (Address) it.next();
            if (i == address.getFloor() || i2 == address.getRooms()) {
                return address;
            }
        }
        return null;
    }

    /**
     * Gives other classes the same preferences instance that this class writes to.
     */
    public SharedPreferences getPrefs() {
        return this.prefs;
    }

    /**
     * Reads the config "checkers" entry as an array of arrays in the form [city, floor, rooms,
     * optional country], and every Address gets the request name as its street. Unlike the other
     * parsers, a bad entry is skipped and the loop continues. The result also replaces the cached
     * list.
     */
    public ArrayList loadCheckers() {
        String str = (String) getConfigValue("checker_request_name", "customer_info");
        JSONArray jSONArray = (JSONArray) getConfigValue("checkers", new JSONArray());
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < jSONArray.length(); i++) {
            try {
                JSONArray jSONArray2 = jSONArray.getJSONArray(i);
                arrayList.add(new Address().setStreet(str).setCity(jSONArray2.getString(0)).setFloor(jSONArray2.getInt(1)).setRooms(jSONArray2.getInt(2)).setCountry(jSONArray2.length() > 3 ? jSONArray2.getString(3) : null));
            } catch (JSONException unused) {
            }
        }
        this.checkers = arrayList;
        return arrayList;
    }

    public String absoluteUrl(String str) {
        return (!str.contains("http://") && !str.contains("https://")) ? resolveUrl(str) : str;
    }

    /**
     * Returns the raw JSON value, such as Integer, Boolean, String, JSONArray or JSONObject, so
     * callers cast it to the type they expect. The default is returned when the key is absent,
     * nothing has been saved yet or the stored text cannot be parsed.
     */
    public Object getConfigValue(String key, Object defaultValue) {
        try {
            String string = getPrefs().getString("config", new JSONObject().toString());
            JSONObject jSONObject = new JSONObject(string);
            if (jSONObject.has(key)) {
                return jSONObject.get(key);
            }
            return defaultValue;
        } catch (JSONException unused) {
            return defaultValue;
        }
    }

    /**
     * getProducts and getProductById parse this on later reads; productCache is not touched.
     */
    public void setProducts(JSONArray jSONArray) {
        getPrefs().edit().putString("products", jSONArray.toString()).apply();
    }

    /**
     * Looks inside the "custom_messages" object of app_config. The cast expects that entry, when
     * present, to be a JSON object.
     */
    public Object getCustomMessage(String str, Object obj) {
        JSONObject jSONObject = (JSONObject) getAppConfigValue("custom_messages", new JSONObject());
        try {
            if (jSONObject.has(str)) {
                return jSONObject.get(str);
            }
            return obj;
        } catch (JSONException unused) {
            return obj;
        }
    }

    /**
     * Stores response.config.results as the config and adds custom_contact_list=false when it is
     * missing. It copies a non-empty main_page_bgcolor or clears it otherwise, and resets
     * pref_use_pin_trx to false. If results is missing, the JSONException is thrown before
     * anything is written.
     */
    public void saveConfig(JSONObject jSONObject) throws JSONException {
        if (jSONObject.has("config")) {
            JSONObject jSONObject2 = jSONObject.getJSONObject("config").getJSONObject("results");
            if (!jSONObject2.has("custom_contact_list")) {
                jSONObject2.put("custom_contact_list", false);
            }
            getPrefs().edit().putString("config", jSONObject2.toString()).apply();
            if (jSONObject2.has("main_page_bgcolor") && !jSONObject2.getString("main_page_bgcolor").isEmpty()) {
                setMainPageBgColor(jSONObject2.getString("main_page_bgcolor"));
            } else {
                setMainPageBgColor(null);
            }
            getPrefs().edit().putBoolean("pref_use_pin_trx", false).apply();
            return;
        }
        // A response with no "config" still leaves a minimal config and a cleared background
        // color, so getConfigValue readers see defaults rather than stale values.
        getPrefs().edit().putString("config", new JSONObject().put("custom_contact_list", false).toString()).apply();
        setMainPageBgColor(null);
    }

    /**
     * getFcmToken reads this back and defaults to an empty string; buildRequestParams sends it as
     * app_reg_id.
     */
    public void setFcmToken(String str) {
        this.prefs.edit().putString("fcm_token", str).apply();
    }

    /**
     * Returns a new mutable map on each call, so callers such as requestTransactionDetails can add
     * their own keys. It carries the cached credentials, the app version, the stored location, the
     * theme and fixed flag values. If the package lookup fails, both version fields are sent as
     * empty strings.
     */
    public Map buildRequestParams() {
        String versionCode;
        String versionName;
        try {
            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            versionCode = String.valueOf(packageInfo.versionCode);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException unused) {
            versionCode = "";
            versionName = "";
        }
        HashMap hashMap = new HashMap();
        hashMap.put("auth_username", getUsername());
        hashMap.put("auth_token", getToken());
        hashMap.put("app_version_code", versionCode);
        hashMap.put("app_version_name", versionName);
        hashMap.put("app_reg_id", getFcmToken());
        hashMap.put("longitude", this.prefs.getString("longitude", ""));
        hashMap.put("latitude", this.prefs.getString("latitude", ""));
        hashMap.put("location_updated", String.valueOf(this.prefs.getLong("location_updated", 0L)));
        hashMap.put("ui_mode", isDarkTheme() ? "dark" : "light");
        hashMap.put("c_rswa", "0");
        hashMap.put("c_rswe", "0");
        hashMap.put("c_rswa_e", "0");
        hashMap.put("c_gg", "0");
        hashMap.put("c_rc", "0");
        hashMap.put("c_pn", "0");
        hashMap.put("c_h2w", "0");
        hashMap.put("vss", "1");
        return hashMap;
    }

    /**
     * Stored as a string to match the parseLong in getLastConfirmPayment.
     */
    public void setLastConfirmPayment(long j) {
        this.prefs.edit().putString("last_confirm_payment", String.valueOf(j)).apply();
    }

    /**
     * Returned when the server config gives no deposit_url.
     */
    public Intent newDepositIntent() {
        return new Intent(this.context, (Class<?>) DepositActivity.class);
    }

    /**
     * Puts the new number first, then up to nine older numbers with its duplicate removed, for a
     * cap of 10. For example, adding b to [a, b, c] gives [b, a, c].
     */
    public void addLastNumber(String str, String str2) {
        String string = this.prefs.getString("last_numbers", "{}");
        try {
            JSONObject jSONObject = new JSONObject(string);
            JSONArray jSONArray = new JSONArray();
            jSONArray.put(str2);
            if (jSONObject.has(str)) {
                JSONArray jSONArray2 = jSONObject.getJSONArray(str);
                for (int i = 0; i < jSONArray2.length(); i++) {
                    if (jSONArray.length() < 10 && !jSONArray2.getString(i).equals(str2)) {
                        jSONArray.put(jSONArray2.getString(i));
                    }
                }
            }
            jSONObject.put(str, jSONArray);
            this.prefs.edit().putString("last_numbers", jSONObject.toString()).apply();
        } catch (JSONException unused) {
        }
    }

    public String resolveHost() {
        String str = this.host;
        if (str != null) {
            return str;
        }
        try {
            this.host = new URI(getBaseUrl()).getHost().toLowerCase().replaceFirst("^www\\.", "");
        } catch (URISyntaxException unused) {
        }
        return this.host;
    }

    /**
     * Replaces the whole list for the key as given, with no cap or duplicate removal, unlike
     * addLastNumber.
     */
    public void setLastNumbers(String str, ArrayList arrayList) {
        String string = this.prefs.getString("last_numbers", "{}");
        try {
            JSONObject jSONObject = new JSONObject(string);
            JSONArray jSONArray = new JSONArray();
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                jSONArray.put((String) it.next());
            }
            jSONObject.put(str, jSONArray);
            this.prefs.edit().putString("last_numbers", jSONObject.toString()).apply();
        } catch (JSONException unused) {
        }
    }

    /**
     * Returns a fixed category list from a literal: one section whose entries all share the id
     * "pulsa" and an empty link, with icons from the app assets.
     */
    public JSONArray getCategories() throws JSONException {
        return new JSONArray("[{\"title\":\"Kategori Produk\",\"contents\":[{\"id\":\"pulsa\",\"title\":\"Telkomsel\",\"background_color\":\"#fe0022\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/telkomsel.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Indosat\",\"background_color\":\"#fed500\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/indosat.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"XL Axiata\",\"background_color\":\"#1c3771\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/xl.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"AXIS\",\"background_color\":\"#712c92\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/axis.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Three\",\"background_color\":\"#b02e7f\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/three.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Smartfren\",\"background_color\":\"#ff0f57\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/smartfren.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Token PLN\",\"background_color\":\"#006492\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/pln.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Gojek\",\"background_color\":\"#00ac0b\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/gojek.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"OVO\",\"background_color\":\"#4d2ca1\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/ovo.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"DANA\",\"background_color\":\"#339fed\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/dana.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"ShopeePay\",\"background_color\":\"#ee4b2b\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/shopeepay.png\",\"link\":\"\"},{\"id\":\"pulsa\",\"title\":\"Maxim\",\"background_color\":\"#ffcd00\",\"icon\":\"file:\\/\\/\\/android_asset\\/products\\/maxim.png\",\"link\":\"\"}]}]");
    }

    /**
     * Stored as a string to match the parseLong in getLastSendFeedback.
     */
    public void setLastSendFeedback(long j) {
        this.prefs.edit().putString("last_send_feedback", String.valueOf(j)).apply();
    }

    public String getFcmToken() {
        return this.prefs.getString("fcm_token", "");
    }

    /**
     * Passing null removes the key, so getMainPageBgColor returns null rather than an empty
     * string.
     */
    public void setMainPageBgColor(String str) {
        (str == null ? this.prefs.edit().remove("main_page_bgcolor") : this.prefs.edit().putString("main_page_bgcolor", str)).apply();
    }

    /**
     * Saved as raw JSON text; getMainPage returns it and defaults to "[]".
     */
    public void setMainPage(JSONArray jSONArray) {
        getPrefs().edit().putString("main_page", jSONArray.toString()).apply();
    }

    /**
     * str is the full link, used for query parameters, and str2 is its lowercased path. Prefix
     * checks run from most to least specific (for example, settings/change-password before
     * settings), so keep that order when adding routes. Null means no screen matches, and openLink
     * then falls back to the WebView.
     */
    public Intent resolveInAppIntent(String str, String str2) {
        if (str2 == null) {
            return null;
        }
        if (str2.startsWith("/in-app/")) {
            if (str2.startsWith("/in-app/edit-profile")) {
                return new Intent(this.context, (Class<?>) EditProfileActivity.class);
            }
            if (str2.startsWith("/in-app/convert-pulsa")) {
                return new Intent(this.context, (Class<?>) ConvertPulsaActivity.class);
            }
            if (str2.startsWith("/in-app/send-money")) {
                return new Intent(this.context, (Class<?>) SMActivity.class);
            }
            if (!str2.startsWith("/in-app/order-page")) {
                // A share link needs a "message" parameter, and "title" becomes the chooser title
                // when present. Without a message the method returns null.
                if (str2.startsWith("/in-app/share")) {
                    try {
                        Map parseQuery = parseQuery(new URL(absoluteUrl(str)));
                        if (parseQuery.containsKey("message")) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_TEXT, (String) parseQuery.get("message"));
                            intent.setType("text/plain");
                            return Intent.createChooser(intent, parseQuery.containsKey("title") ? (CharSequence) parseQuery.get("title") : null);
                        }
                    } catch (UnsupportedEncodingException | MalformedURLException | NullPointerException unused) {
                        return null;
                    }
                } else if (str2.startsWith("/in-app/favorites")) {
                    return new Intent(this.context, (Class<?>) FavoritesActivity.class);
                } else {
                    if (str2.startsWith("/in-app/settings/change-password")) {
                        return new Intent(this.context, (Class<?>) PasswordActivity.class);
                    }
                    if (str2.startsWith("/in-app/settings/pin-app")) {
                        return new Intent(this.context, (Class<?>) PinAppActivity.class).putExtra("action", "pin-app");
                    }
                    if (str2.startsWith("/in-app/settings/pin-trx")) {
                        return new Intent(this.context, (Class<?>) PinTrxActivity.class).putExtra("action", "pin-trx");
                    }
                    if (str2.startsWith("/in-app/settings/edit-pin")) {
                        return new Intent(this.context, (Class<?>) EditPinActivity.class).putExtra("action", "edit-pin");
                    }
                    if (str2.startsWith("/in-app/settings")) {
                        return new Intent(this.context, (Class<?>) SettingsActivity.class);
                    }
                    // The slug is optional, so "/in-app/menu-list-page/" still matches and passes
                    // a null id.
                    Matcher matcher = Pattern.compile("^/in-app/menu-list-page/([-a-z0-9]+)?$").matcher(str2);
                    if (matcher.matches()) {
                        return new Intent(this.context, (Class<?>) MenuListPageActivity.class).putExtra("id", matcher.group(1));
                    }
                }
            } else {
                // An order link needs "product". A numeric provider_id takes precedence over
                // provider_ids, which is URL-decoded once more after parseQuery has decoded it.
                // Every other recognised parameter becomes an extra of the same meaning.
                try {
                    Map parseQuery2 = parseQuery(new URL(absoluteUrl(str)));
                    if (parseQuery2.containsKey("product")) {
                        Intent putExtra = newOrderIntent().putExtra("product_id", (String) parseQuery2.get("product"));
                        if (parseQuery2.containsKey("provider_id")) {
                            String str3 = (String) parseQuery2.get("provider_id");
                            Objects.requireNonNull(str3);
                            putExtra.putExtra("provider_id", Integer.parseInt(str3));
                        } else if (parseQuery2.containsKey("provider_ids")) {
                            try {
                                String str4 = (String) parseQuery2.get("provider_ids");
                                Objects.requireNonNull(str4);
                                putExtra.putExtra("provider_ids", URLDecoder.decode(str4, StandardCharsets.UTF_8.name()));
                            } catch (UnsupportedEncodingException unused2) {
                                String str5 = (String) parseQuery2.get("provider_ids");
                                Objects.requireNonNull(str5);
                                putExtra.putExtra("provider_ids", str5);
                            }
                        }
                        if (parseQuery2.containsKey("phone")) {
                            putExtra.putExtra("phone", (String) parseQuery2.get("phone"));
                        }
                        if (parseQuery2.containsKey("customer_id")) {
                            putExtra.putExtra("customer_id", (String) parseQuery2.get("customer_id"));
                        }
                        if (parseQuery2.containsKey("voucher_id")) {
                            putExtra.putExtra("voucher_id", (String) parseQuery2.get("voucher_id"));
                        }
                        if (parseQuery2.containsKey("background_color")) {
                            putExtra.putExtra("attr_background_color", (String) parseQuery2.get("background_color"));
                        }
                        if (parseQuery2.containsKey("icon")) {
                            putExtra.putExtra("attr_icon", (String) parseQuery2.get("icon"));
                        }
                        if (parseQuery2.containsKey("circle_icon")) {
                            // Any value other than "0" or "false" counts as true; for example,
                            // "no" gives true.
                            putExtra.putExtra("attr_circle_icon", !(Objects.equals(parseQuery2.get("circle_icon"), "0") || Objects.equals(parseQuery2.get("circle_icon"), "false")));
                        }
                        if (parseQuery2.containsKey("show_icon")) {
                            // Uses the same rule as circle_icon: only "0" or "false" give false.
                            putExtra.putExtra("attr_show_icon", !(Objects.equals(parseQuery2.get("show_icon"), "0") || Objects.equals(parseQuery2.get("show_icon"), "false")));
                        }
                        if (parseQuery2.containsKey("title")) {
                            putExtra.putExtra("attr_title", (String) parseQuery2.get("title"));
                        }
                        return putExtra;
                    }
                } catch (UnsupportedEncodingException | MalformedURLException | NullPointerException unused3) {
                    return null;
                }
            }
        } else if (str2.startsWith("/user/login")) {
            return new Intent(this.context, (Class<?>) LoginActivity.class);
        } else {
            if (str2.startsWith("/user/forgot-password")) {
                return new Intent(this.context, (Class<?>) com.w38s.PasswordActivity.class);
            }
            if (str2.startsWith("/faq")) {
                return new Intent(this.context, (Class<?>) FaqActivity.class);
            }
            if (str2.startsWith("/akun/verifikasi")) {
                return new Intent(this.context, (Class<?>) VerificationsActivity.class);
            }
            // Both the profile path and the logout path open the account screen.
            if (str2.startsWith("/akun/profil") || str2.startsWith("/user/logout")) {
                return new Intent(this.context, (Class<?>) AccountActivity.class);
            }
            if (str2.startsWith("/akun/riwayat-saldo")) {
                return new Intent(this.context, (Class<?>) BalanceActivity.class);
            }
            if (str2.startsWith("/akun/notifikasi")) {
                return new Intent(this.context, (Class<?>) NotificationActivity.class);
            }
            if (str2.startsWith("/akun/transfer-saldo")) {
                return new Intent(this.context, (Class<?>) BalanceActivity.class).putExtra("transfer", true);
            }
            // Exact match only. When the config has a non-empty deposit_url, that page opens in
            // the WebView without the autologin extra; otherwise the native deposit screen opens.
            if (str2.equals("/akun/deposit")) {
                if (getConfigValue("deposit_url", "").toString().isEmpty()) {
                    return newDepositIntent();
                }
                Intent intent2 = new Intent(this.context, (Class<?>) WebViewActivity.class);
                intent2.putExtra("url", getConfigValue("deposit_url", "").toString());
                return intent2;
            } else if (str2.equals("/akun/riwayat-transaksi")) {
                // Exact match only; the same "transfer" extra as the balance transfer route is
                // added.
                return new Intent(this.context, (Class<?>) TransactionsActivity.class).putExtra("transfer", true);
            } else {
                if (str2.startsWith("/akun/pengaturan")) {
                    return new Intent(this.context, (Class<?>) SettingsActivity.class);
                }
                if (str2.startsWith("/akun/contact-us")) {
                    return new Intent(this.context, (Class<?>) ContactUsActivity.class);
                }
                if (str2.startsWith("/testimonial")) {
                    return new Intent(this.context, (Class<?>) TestimonialActivity.class);
                }
                // "/blog/<slug>" opens the single post, and any other /blog path opens the list;
                // "/blog/" matches with a null slug.
                if (str2.startsWith("/blog")) {
                    Matcher matcher2 = Pattern.compile("^/blog/([-a-z0-9]+)?$").matcher(str2);
                    return matcher2.matches() ? new Intent(this.context, (Class<?>) BlogSinglePostActivity.class).putExtra("slug", matcher2.group(1)) : new Intent(this.context, (Class<?>) BlogActivity.class);
                } else if (str2.equals("/")) {
                    return new Intent(this.context, (Class<?>) HomeActivity.class);
                } else {
                    // The numeric id is taken as the text after the last dash. For example,
                    // "/produk/a/b/item-123" opens details for id 123.
                    if (str2.matches("^/produk/([-a-z0-9_]+)/([-a-z0-9]+)/([-a-z0-9#]+)?$")) {
                        String[] split = str2.split("-");
                        return new Intent(this.context, (Class<?>) ProductDetailsActivity.class).putExtra("id", Integer.valueOf(split[split.length - 1]));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Saved as raw JSON text under "payment_group".
     */
    public void setPaymentGroup(JSONObject jSONObject) {
        getPrefs().edit().putString("payment_group", jSONObject.toString()).apply();
    }
}
