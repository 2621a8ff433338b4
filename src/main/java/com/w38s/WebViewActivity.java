/*
 * Shows a web page in a WebView when its host is the session's home host or a listed trusted host,
 * and hands every other URL to an outside app. onCreate reads the intent extras and session
 * settings, decides whether the bottom menu is shown, may turn the URL into an auto-login URL, and
 * then calls loadWebPage to configure the WebView and load it. Page scripts call the JsBridge to
 * pick a contact, scan a barcode or pick a date. Each call first stores the target element id in
 * targetFieldId, and the result is later written into that element by running a script in the
 * WebView. pendingAction records which activityLauncher request is in flight, and
 * fileChooserCallback holds the page's open file request until its result arrives.
 */
package com.w38s;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.rpulsaonline.app.R;

import java.util.Arrays;
import java.util.Map;

import app.home.dialogs.AppAlertDialogBuilder;
import app.home.dialogs.PrivacyPolicyDialog;
import app.home.dialogs.TermsBottomSheetDialog;

import app.config.AppStore;
import app.config.PermissionConfig;

import com.google.zxing.Result;

import scanner.BarcodeScannerView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import dialogs.AlertHelper;

import utils.BaseJsInterface;
import utils.MenuMatcher;
import utils.MenuNavigator;
import utils.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ContactPickerActivity, whose pickContact it calls and whose normalizePhoneNumber it
 * overrides. It also receives decoded barcodes from BarcodeScannerView through onScanResult.
 */
public class WebViewActivity
    extends ContactPickerActivity
    implements BarcodeScannerView.ScanResultListener {

  /**
   * Element id that the next contact, barcode or date result is written into. Each bridge call
   * sets it before posting its UI work, and it is never cleared afterwards.
   */
  String targetFieldId;
  String homeHost;
  ProgressBar progressBar;
  WebView webView;
  BottomNavigationView bottomNav;
  LinearLayout errorLayout;
  /**
   * Original bottom-menu colors, kept so handleUrl can restore them on a menu match. Otherwise it
   * swaps in their flat default color, so the checked item looks like the rest.
   */
  ColorStateList navTextColor;
  ColorStateList navIconTint;

  /**
   * Set by onReceivedError and reset by onPageStarted. onPageFinished reads it to show either the
   * page or the error layout.
   */
  boolean pageError;

  /**
   * Scanner sheet. Any URL navigation and any successful scan dismiss it.
   */
  BottomSheetDialog bottomSheetDialog;
  /**
   * Non-null only while a scanner sheet exists. onResume and onPause start and stop its camera,
   * and the sheet's dismiss listener sets it back to null.
   */
  BarcodeScannerView scannerView;
  /**
   * handleUrl skips all bottom-menu highlighting while this is null.
   */
  JSONObject menuConfig;
  PermissionConfig.PermissionRequest2 permissionTexts;
  PermissionConfig.LocationPermission locationTexts;
  boolean autoLogin = false;
  /**
   * Tells handleActivityResult whether a result comes from the location settings screen or from a
   * file chooser. 0 means neither.
   */
  int pendingAction = 0;
  ActivityResultLauncher activityLauncher;
  ActivityResultLauncher permissionLauncher;

  /**
   * The pending-action values are compared only with pendingAction. The camera code is compared
   * only with the requestCode in onRequestPermissionsResult, so the two values of 3 never meet.
   */
  final int PENDING_ACTION_OPEN_SETTINGS = 1;
  final int PENDING_ACTION_SELECT_FILE = 3;
  final int PERMISSION_REQUEST_CODE_CAMERA = 3;

  Toolbar toolbar;

  // file chooser for input with type="file"
  ValueCallback fileChooserCallback;

  /**
   * method called after a user taps on a menu item
   */
  public void menuClickListener(MenuItem item) {
    // handle navbar item click
    MenuNavigator.navigate(this, item);
  }

  /**
   * Steps back through the WebView history and leaves the activity only when there is none. Other
   * methods call this to close the screen, so on a page with history they step back one page
   * instead.
   */
  @Override
  public void onBackPressed() {
    if (webView.canGoBack()) {
      webView.goBack();
      return;
    }
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Loaded before any dialog can appear, because the camera and location dialogs and their link
    // handlers read these texts.
    permissionTexts = session.getPermissions().cameraRequest();
    locationTexts = session.getPermissions().locationRequest();
    // build layout
    setContentView(R.layout.web_view_activity);
    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    // Both launchers are registered here in onCreate, since AndroidX requires registration before
    // the activity is started.
    activityLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> handleActivityResult(result)
    );
    permissionLauncher = registerForActivityResult(
        new ActivityResultContracts.RequestMultiplePermissions(),
        result -> onPermissionResult(result)
    );
    progressBar = findViewById(R.id.progressBar);
    // An empty value keeps the theme's tint. Color.parseColor throws IllegalArgumentException for
    // text it cannot parse.
    String progressBarColor = (String) session.getConfigValue("webview_progress_bar_color", "");
    if (!progressBarColor.isEmpty()) {
      progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor(progressBarColor)));
    }
    homeHost = session.resolveHost();
    // Clears every stored cookie asynchronously. The completion result is ignored, and cookies
    // stay accepted for the pages loaded next.
    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.removeAllCookies(
        removed -> onCookiesRemoved(removed)
    );
    cookieManager.setAcceptCookie(true);

    bottomNav = findViewById(R.id.navigation_bottom);
    navTextColor = bottomNav.getItemTextColor();
    navIconTint = bottomNav.getItemIconTintList();
    // Defaults to true when the extra is absent, but the check below forces it off when either the
    // stored token or the username is empty.
    autoLogin = getIntent().getBooleanExtra("autologin", true);
    // no autologin without stored credentials
    if (session.getToken().isEmpty()
        || session.getUsername().isEmpty()) {
      autoLogin = false;
    }
    // hide the bottom menu when configured or when not logged in
    if ((boolean) session.getConfigValue("hide_bottom_menu", false)
        || !autoLogin) {
      // In this branch the toolbar's navigation click goes through onBackPressed, and the up arrow
      // is switched off.
      toolbar.setNavigationOnClickListener(
          view -> onNavigationClick(view)
      );
      if (getSupportActionBar() != null) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      }
      bottomNav.setVisibility(View.GONE);
    } else {
      // Starts with the home item checked and the colors flattened to their defaults, the same
      // state handleUrl sets when a URL matches no menu entry.
      Menu menu = bottomNav.getMenu();
      MenuItem firstItem = menu.findItem(R.id.navb_home);
      firstItem.setChecked(true);
      if (navIconTint != null) {
        bottomNav.setItemIconTintList(ColorStateList.valueOf(navIconTint.getDefaultColor()));
      }
      if (navTextColor != null) {
        bottomNav.setItemTextColor(ColorStateList.valueOf(navTextColor.getDefaultColor()));
      }
      for (int i = 0; i < menu.size(); i++) {
        MenuItem item = menu.getItem(i);
        applyTitleFont(item);
      }
    }
    webView = findViewById(R.id.webView);
    errorLayout = findViewById(R.id.errorLayout);
    String url = getIntent().getStringExtra("url");
    // With nothing loaded the WebView has no history yet, so this falls through to the default
    // back handling.
    if (url == null) {
      // url parameter is null
      onBackPressed();
      return;
    }
    // A plain substring test, so the flag hides the menu wherever it appears in the URL, query or
    // fragment alike.
    if (url.contains("hide_bottom_menu=1")) {
      bottomNav.setVisibility(View.GONE);
    }
    // parse Host
    Uri uri = Uri.parse(url);
    if (uri.getHost() != null) {
      String host = uri.getHost().toLowerCase().replaceFirst("^www\\.", "");
      if (host.equals(homeHost)
          || Arrays.asList(AppStore.TRUSTED_HOSTS).contains(host)) {
        // Wraps the URL in the session's auto-login URL unless its path already contains the
        // autologin endpoint. A URL pointing at that endpoint is therefore loaded as it stands.
        if (autoLogin && (uri.getPath() == null
            || !uri.getPath().toLowerCase().contains("/api/v2/autologin"))
        ) {
          url = session.getAutoLoginUrl(url);
        }
        loadWebPage(url);
        // stop here
        return;
      }
    }
    // foreign host, open outside the app
    openExternalUri(uri);
  }

  @Override
  protected void onPause() {
    // Releases the camera while the activity is in the background. onResume restarts it if the
    // scanner is still open.
    super.onPause();
    if (scannerView != null) {
      // stop scanner
      // and release camera
      scannerView.stopCamera();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only the camera request code is handled. This branch is reached after
    // requestCameraPermission asks for the permission.
    switch (requestCode) {
      case PERMISSION_REQUEST_CODE_CAMERA:
        // Reads only the first result, because requestCameraPermission asks for the CAMERA
        // permission alone.
        boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (granted) {
          // Opens the scanner sheet on the UI thread once access is granted.
          runOnUiThread(this::showBarcodeScanner);
        } else {
          String msg = permissionTexts.getRejected();
          // An empty rejection text means nothing is shown, and the denial passes silently.
          if (!msg.isEmpty()) {
            // can request permission
            View dialog_view = View.inflate(appContext, R.layout.custom_alert_dialog_message, null);
            TextView messageTextView = dialog_view.findViewById(R.id.message);
            // The message is HTML, so its links become URLSpans for the touch listener. The
            // legacy-mode overload is used on N and later.
            messageTextView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(msg));
            // apply TOS event listener
            messageTextView.setOnTouchListener(createLinkTouchListener(messageTextView));
            // Cancel does nothing, while the positive button opens this app's system details page
            // so the user can grant the camera there.
            new AppAlertDialogBuilder(appContext)
                .setCancelable(false)
                .withTitleRes(R.string.permission_request)
                .setView(dialog_view)
                .setNegativeButton(
                    R.string.cancel,
                    (dialog, which) -> ignorePermissionDialog(dialog, which))
                .setPositiveButton(
                    R.string.open_permissions,
                    (dialog, which) -> openAppSettingsFromDialog(dialog, which)).show();
          }
        }
        break;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Re-registers this activity as the result handler before starting the camera again.
    if (scannerView != null) {
      // start scanner
      scannerView.setResultHandler(this);
      scannerView.startCamera();
    }
  }

  /**
   * Finds a link under the touch point by passing the character offset from session.offsetForTouch
   * to getSpans. The view's text must be Spanned, as every caller sets it from Html.fromHtml. The
   * link targets "tos" and "privacy-policy" open in-app dialogs, and any other URL goes to
   * session.openLink. Returns false after handling a link and true, consuming the event, when no
   * link was hit.
   */
  private View.OnTouchListener createLinkTouchListener(TextView messageTextView) {
    return new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        CharSequence text = messageTextView.getText();
        int offset = session
            .offsetForTouch(messageTextView, event.getX(), event.getY());
        URLSpan[] link = ((Spanned) text).getSpans(offset, offset, URLSpan.class);
        if (link.length > 0) {
          if (link[0].getURL().equals("tos")) {
            // show TOS
            Dialog tos = new TermsBottomSheetDialog(WebViewActivity.this, true)
                .setListener(new TermsBottomSheetDialog.TermsListener() {
                  @Override
                  public void onAgree() {
                  }

                  @Override
                  public void onDisagree() {
                    // Rejecting the terms exits the app only while the location settings request
                    // is pending and the location page is marked required.
                    if (pendingAction == PENDING_ACTION_OPEN_SETTINGS
                        && locationTexts.getWebviewPage().isRequired()) {
                      // cannot access app
                      ExitActivity.exit(appContext);
                    }
                  }
                });
            tos.show();
          } else if (link[0].getURL().equals("privacy-policy")) {
            // show Privacy Policy
            Dialog pv = new PrivacyPolicyDialog(WebViewActivity.this, true)
                .setListener(new PrivacyPolicyDialog.PrivacyPolicyListener() {
              @Override
              public void onAgree() {}

              @Override
              public void onDisagree() {
                // Same exit rule as the terms dialog above.
                if (pendingAction == PENDING_ACTION_OPEN_SETTINGS
                    && locationTexts.getWebviewPage().isRequired()) {
                  // cannot access app
                  ExitActivity.exit(appContext);
                }
              }
            });
            pv.show();
          } else {
            session.openLink(link[0].getURL());
          }
          return false;
        }
        return true;
      }
    };
  }

  private class JsBridge
      extends BaseJsInterface {

    @JavascriptInterface
    public void pickContact(String elementId) {
      // Stored before the picker starts so setFieldValue knows where to write the chosen number.
      targetFieldId = elementId;
      runOnUiThread(
          () -> launchContactPicker()
      );
    }

    @JavascriptInterface
    public void pickFavoriteContact(String elementId) {
    }

    /**
     * Alias of pickContact under a second script-visible name.
     */
    @JavascriptInterface
    public void getContact(String html_id) {
      pickContact(html_id);
    }

    @JavascriptInterface
    public void getFavoriteContact(String html_id) {
      pickFavoriteContact(html_id);
    }

    @JavascriptInterface
    @SuppressLint("ClickableViewAccessibility")
    public void scanBarcode(String elementId) {
      // Stored before the permission check so onScanResult writes into this element.
      targetFieldId = elementId;
      runOnUiThread(
          () -> checkCameraPermission()
      );
    }

    @JavascriptInterface
    public void showCalendar(String elementId) {
      // Stored before the dialog opens so onDateSelected knows which element to fill.
      targetFieldId = elementId;
      runOnUiThread(
          () -> showCalendarDialog()
      );
    }

    /**
     * Below Marshmallow the camera permission is granted at install time, so the scanner opens at
     * once. From Marshmallow on, an explanation dialog comes first when access is missing, and
     * Next then requests the permission.
     */
    private void checkCameraPermission() {
      // check if Marshmallow
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
          String msg = permissionTexts.getRequest();
          // can request permission
          View dialog_view = View.inflate(appContext, R.layout.custom_alert_dialog_message, null);
          TextView messageTextView = dialog_view.findViewById(R.id.message);
          messageTextView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(msg));
          // apply TOS event listener
          messageTextView.setOnTouchListener(createLinkTouchListener(messageTextView));
          new AppAlertDialogBuilder(appContext)
              .setCancelable(false)
              .withTitleRes(R.string.permission_request)
              .setView(dialog_view)
              .setNegativeButton(
                  R.string.cancel,
                  (dialog, which) -> ignoreCameraDialog(dialog, which))
              .setPositiveButton(
                  R.string.next,
                  (dialog, which) -> requestCameraPermission(dialog, which)).show();
        } else {
          showBarcodeScanner();
        }
      } else {
        showBarcodeScanner();
      }
    }

    private void requestCameraPermission(DialogInterface dialog, int which) {
      String[] perm = new String[]{Manifest.permission.CAMERA};
      // Uses the activity's requestPermissions with the camera code rather than
      // permissionLauncher. The answer therefore arrives in onRequestPermissionsResult, not in
      // onPermissionResult.
      requestPermissions(perm, PERMISSION_REQUEST_CODE_CAMERA);
    }

    /**
     * Bound in the dialog's show listener so the date callback holds the DialogInterface it has to
     * dismiss.
     */
    private void bindDateListener(CalendarView cv, DialogInterface d) {
      cv.setOnDateChangeListener(
          (view, year, month, dayOfMonth) -> onDateSelected(d, view, year, month, dayOfMonth)
      );
    }

    private void showCalendarDialog() {
      CalendarView cv = new CalendarView(appContext);
      Dialog alert = new AppAlertDialogBuilder(appContext)
          .setView(cv)
          .create();
      alert.setOnShowListener(
          dialog -> bindDateListener(cv, dialog)
      );
      alert.show();
    }

    /**
     * CalendarView months start at 0, hence the +1. Day and month are padded to two digits, so day
     * 5 of the first month gives "05-01-" followed by the year.
     */
    private void onDateSelected(DialogInterface dialogInterface, CalendarView view, int sy, int sm, int sd) {
      String y = String.valueOf(sy);
      String m = String.valueOf(sm + 1);
      String d = String.valueOf(sd);
      if (d.length() == 1) {
        d = "0" + d;
      }
      if (m.length() == 1) {
        m = "0" + m;
      }
      String date_value = d + "-" + m + "-" + y;
      // The script sets the field's value and fires a change event, so the page's own listeners
      // react to the picked date.
      String js = "javascript:(function(){" +
          "var e = document.getElementById('" +
          targetFieldId + "'); " +
          "e.value = '" + date_value + "';" +
          "e.dispatchEvent(new Event('change'));" +
          "})()";
      webView.loadUrl(js);
      dialogInterface.dismiss();
    }

    /**
     * Hands a callback to the inherited contact picker. Only the phone number is written into the
     * page, and the name and photo are ignored.
     */
    private void launchContactPicker() {
      WebViewActivity.this.pickContact(
          (phone, name, photoUri) -> setFieldValue(phone, name, photoUri)
      );
    }

    private void setFieldValue(String phone, String name, String photoUri) {
      // Without a stored target element nothing is written.
      if (targetFieldId != null) {
        // the value is quoted so it cannot break out of the script
        String js = "javascript:(function(){" +
            "var e = document.getElementById('" +
            targetFieldId + "'); " +
            "e.value = " + JSONObject.quote(phone) + ";" +
            "e.dispatchEvent(new Event('change'));" +
            "})()";
        webView.loadUrl(js);
      }
    }

    /**
     * Passes the activity to BaseJsInterface.
     */
    JsBridge(Activity act) {
      super(act);
    }
  }

  /**
   * Routes navigations through handleUrl and switches between the page and the error layout by the
   * pageError flag.
   */
  private class PageClient
      extends WebViewClient {

    /**
     * handle Url on API >= 24
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Shows the indeterminate bar, which onRefreshClick reads as "still loading", until
      // hideProgress runs.
      progressBar.setIndeterminate(true);
      progressBar.setVisibility(View.VISIBLE);
      if (bottomSheetDialog != null) {
        bottomSheetDialog.dismiss(); // close scanner sheet if open
      }
      return handleUrl(request.getUrl());
    }

    /**
     * handle Url on API < 24
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // This older overload skips the progress bar and the scanner sheet and only routes the URL.
      return handleUrl(Uri.parse(url));
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // skip error ERR_FAILED
      if (!description.matches("net::ERR_FAILED")) {
        pageError = true;
        // if pageError is true,
        // onPageFinished will show error view
        TextView messageTextView = findViewById(R.id.message);
        messageTextView.setText(description);
        hideProgress();
      }
      super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      // Resets the flag for each new load, so an error only affects the load during which it was
      // reported.
      pageError = false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // On error the toolbar shows the app name instead of the failed page's title, and the error
      // layout replaces the WebView.
      if (pageError) {
        toolbar.setTitle(
            getString(R.string.app_name)
        );
        webView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
      } else {
        // show page title in toolbar
        toolbar.setTitle(view.getTitle());
      }
      hideProgress();
      // After a successful load either branch brings the WebView back if an earlier error had
      // hidden it.
      if (!pageError) {
        if (errorLayout.getVisibility() == View.VISIBLE) {
          errorLayout.setVisibility(View.GONE);
          webView.setVisibility(View.VISIBLE);
        } else if (webView.getVisibility() == View.GONE) {
          errorLayout.setVisibility(View.GONE);
          webView.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  /**
   * Returns true when the URL is handled outside the WebView and false to let the WebView load it.
   * The bottom menu is synced first, and the host then decides the route: no host or a foreign
   * host opens externally, while a home or trusted host goes to a native screen when the session
   * resolves one. For example, a tel: URI has no host and so leaves the app.
   */
  private boolean handleUrl(Uri urlObject) {
    if (menuConfig != null) {
      try {
        // Returns the index of the matching menu item, or -1 when the URL matches none.
        int match = MenuMatcher.indexOf(appContext, WebViewActivity.class.getName(),
            urlObject.toString(),
            menuConfig.getJSONArray("menu")
        );
        MenuItem item;
        if (match > -1) {
          // A match restores the original colors and checks that item.
          bottomNav.setItemIconTintList(navIconTint);
          bottomNav.setItemTextColor(navTextColor);
          item = bottomNav.getMenu().getItem(match);
          item.setChecked(true);
        } else {
          if (navIconTint != null) {
            bottomNav.setItemIconTintList(ColorStateList.valueOf(navIconTint.getDefaultColor()));
          }
          if (navTextColor != null) {
            bottomNav.setItemTextColor(ColorStateList.valueOf(navTextColor.getDefaultColor()));
          }
          item = bottomNav.getMenu().findItem(R.id.navb_home);
          item.setChecked(true);
        }
      } catch (JSONException je) {
        // ignore menu
      }
    }
    String host = urlObject.getHost();
    if (host == null) {
      openExternalUri(urlObject);
      return true;
    }
    host = host.toLowerCase().replaceFirst("^www\\.", "");
    // Uses the same host normalization as onCreate, so both places agree on what counts as in-app.
    if (host.equals(homeHost)
        || Arrays.asList(AppStore.TRUSTED_HOSTS).contains(host)) {
      // Without a path the URL cannot be routed, so this screen steps back or closes and the home
      // screen starts.
      if (urlObject.getPath() == null) {
        // could not parse path
        // load HomeActivity
        onBackPressed();
        startActivity(
            new Intent(appContext, HomeActivity.class)
        );
        return true;
      }
      // A non-null intent means the path belongs to a native screen. That screen replaces this
      // activity, and with null the WebView loads the page.
      Intent intent = session.resolveInAppIntent(urlObject.toString(),
          urlObject.getPath().toLowerCase());
      if (intent != null) {
        appContext.startActivity(intent);
        finish();
        return true;
      }
    } else {
      openExternalUri(urlObject);
      return true;
    }
    return false;
  }

  /**
   * Opens the URI in whichever app handles ACTION_VIEW, then steps back a page or closes this
   * screen. If no app can handle it, an alert is shown and the screen stays.
   */
  private void openExternalUri(Uri url) {
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, url);
    try {
      startActivity(browserIntent);
      onBackPressed();
    } catch (ActivityNotFoundException e) {
      AlertHelper.show(appContext, "No Activity found to handle Intent " + url, false);
    }
  }

  private void loadWebPage(String url) {
    // The client, settings and bridge are all set before loadUrl so the first page already sees
    // them. An added JavaScript interface only becomes visible after the next page load.
    webView.setWebViewClient(new PageClient());
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    // Replaces the whole user-agent string with this fixed value.
    webSettings.setUserAgentString("WebView");
    webSettings.setGeolocationEnabled(true);
    webSettings.setAllowFileAccess(true);
    webSettings.setAllowContentAccess(true);
    webView.addJavascriptInterface(new JsBridge(this), "w38s");
    webView.setDownloadListener(
        (downloadUrl, userAgent, contentDisposition, mimeType, contentLength) -> onDownloadStart(downloadUrl, userAgent, contentDisposition, mimeType, contentLength)
    );
    // Makes the page follow the system night mode, and an undefined mode is treated as light.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
      int currentNightMode = getResources().getConfiguration().uiMode
          & Configuration.UI_MODE_NIGHT_MASK;
      switch (currentNightMode) {
        case Configuration.UI_MODE_NIGHT_NO: // Night mode is not active, we're using the light theme
        case Configuration.UI_MODE_NIGHT_UNDEFINED: // We don't know what mode we're using
          // force dark off
          WebSettingsCompat.setForceDark(
              webSettings,
              WebSettingsCompat.FORCE_DARK_OFF
          );
          break;
        case Configuration.UI_MODE_NIGHT_YES:// Night mode is active, we're using dark theme
          // force dark on
          WebSettingsCompat.setForceDark(
              webSettings,
              WebSettingsCompat.FORCE_DARK_ON
          );
          break;
      }
    }
    webView.setWebChromeClient(new ChromeClient());
    webView.loadUrl(url);
    // The error layout's refresh button reloads the page unless a load is still running.
    final View startButton = findViewById(R.id.buttonRefresh);
    startButton.setOnClickListener(
        view -> onRefreshClick(view)
    );
  }

  /**
   * Answers the page's permission, geolocation and file-chooser requests.
   */
  public class ChromeClient
      extends android.webkit.WebChromeClient {

    @Override
    public void onPermissionRequest(PermissionRequest request) {
      // Grants every resource the page requests, without asking the user.
      request.grant(request.getResources());
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
                                                   GeolocationPermissions.Callback callback) {
      // Allows geolocation for the origin but does not retain the decision, so the next request is
      // answered here again.
      callback.invoke(origin, true, false);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback newfileChooserCallback, FileChooserParams fileChooserParams) {
      // Only one chooser can be pending. An earlier unanswered callback is answered with null
      // first, because the WebView expects every callback to receive a value.
      if (fileChooserCallback != null) {
        // notify Webview
        fileChooserCallback.onReceiveValue(null);
        fileChooserCallback = null;
      }
      fileChooserCallback = newfileChooserCallback;
      Intent intent = fileChooserParams.createIntent();
      try {
        // Set before launching so handleActivityResult treats the result as a file pick.
        pendingAction = PENDING_ACTION_SELECT_FILE;
        activityLauncher.launch(intent);
      } catch (ActivityNotFoundException e) {
        // cancel file chooser
        fileChooserCallback = null;
        return false;
      }
      return true;
    }
  }

  /**
   * Routes results from activityLauncher by pendingAction.
   */
  private void handleActivityResult(ActivityResult o) {
    if (pendingAction == PENDING_ACTION_OPEN_SETTINGS) {
      // Returning with RESULT_OK from location settings restarts this activity with its original
      // intent, while any other result checks the GPS state again.
      if (o.getResultCode() == Activity.RESULT_OK) {
        // restart activity
        startActivity(getIntent());
        finish();
      } else {
        // reCheckLocation service
        checkLocationService();
      }
    } else if (pendingAction == PENDING_ACTION_SELECT_FILE) {
      // Nothing to answer if no chooser is waiting.
      if (fileChooserCallback == null) {
        return;
      }
      Uri[] results = null;
      // on user cancel to pick a file
      // result code is RESULT_CANCELED
      if (o.getData() != null && o.getResultCode() == Activity.RESULT_OK) {
        // Extract Uri from result
        Uri uri = o.getData().getData();
        if (uri != null) {
          results = new Uri[]{uri};
        }
      }
      //notify Webview
      fileChooserCallback.onReceiveValue(results);
      // Cleared so onShowFileChooser does not answer an already answered request again.
      fileChooserCallback = null;
    }
  }

  /**
   * Checks only the GPS provider. When it is off, a dialog offers the location settings screen.
   * Nothing happens when GPS is on or no LocationManager is returned.
   */
  private void checkLocationService() {
    LocationManager mLocationManager = (LocationManager) appContext
        .getSystemService(Context.LOCATION_SERVICE);
    if (mLocationManager != null
        && !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      String msg = locationTexts.getGpsInactiveMessage();
      View dialog_view = View.inflate(appContext, R.layout.custom_alert_dialog_message, null);
      TextView messageTextView = dialog_view.findViewById(R.id.message);
      messageTextView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(msg));
      // apply TOS event listener
      messageTextView.setOnTouchListener(createLinkTouchListener(messageTextView));
      // Not cancelable, so the user must choose between Cancel, which may close the screen, and
      // opening the settings.
      new AppAlertDialogBuilder(appContext)
          .setCancelable(false)
          .withTitleRes(R.string.location_service)
          .setView(dialog_view)
          .setNegativeButton(
              R.string.cancel,
              (dialog, which) -> onLocationDialogCancel(dialog, which)
          )
          .setPositiveButton(
              R.string.open_settings,
              (dialog, which) -> onOpenLocationSettings(dialog, which)
          ).show();
    }
  }

  private void hideProgress() {
    // Clearing indeterminate mode also clears the "still loading" state that onRefreshClick
    // checks.
    progressBar.setIndeterminate(false);
    progressBar.setVisibility(View.GONE);
  }

  private static void onCookiesRemoved(Boolean removed) {
  }

  /**
   * scanner bottom sheet dialog, onShow event
   */
  private void onScannerSheetShow(DialogInterface dialogface) {
    // The sheet's frame is looked up after show, since it only exists once the dialog is laid out.
    BottomSheetDialog d =
        (BottomSheetDialog) dialogface;
    final FrameLayout layout = d.findViewById(R.id.design_bottom_sheet);
    if (layout != null) {
      final DisplayMetrics displayMetrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
      BottomSheetBehavior behavior = BottomSheetBehavior.from(layout);
      // full screen height
      int heightPixels = displayMetrics.heightPixels;
      // Setting the peek height to the full screen height makes the sheet open at full height
      // rather than half collapsed.
      behavior.setPeekHeight(heightPixels);
      // The camera starts only once the sheet has been found and sized.
      scannerView.setResultHandler(this);
      scannerView.startCamera();
    }
  }

  private void onNavigationClick(View view) {
    onBackPressed();
  }

  /**
   * scanner bottom sheet dialog, onDismiss event
   */
  private void onScannerSheetDismiss(DialogInterface dialogInterface) {
    // Releasing the camera and dropping the view keeps onPause and onResume from touching a closed
    // scanner.
    if (scannerView != null) {
      // stop scanner and release camera
      scannerView.stopCamera();
      scannerView = null;
    }
  }

  /**
   * Downloads leave the WebView: the bar is hidden, the screen steps back or closes, and the URL
   * is handed to any app that views it.
   */
  private void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
    hideProgress();
    onBackPressed();
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(url));
    startActivity(intent);
  }

  private void onRefreshClick(View view) {
    // The indeterminate bar signals a running load, so refresh waits for it and shows a "please
    // wait" toast instead.
    if (progressBar.isIndeterminate()) {
      ToastHelper
          .make(appContext, getResources().getString(R.string.please_wait_), Toast.LENGTH_SHORT,
              ToastHelper.STYLE_INFO)
          .show();
    } else {
      webView.reload();
    }
  }

  /**
   * triggered on dialog cancel for location service request
   */
  private void onLocationDialogCancel(DialogInterface dialog, int which) {
    // When the location page is required, refusing to enable location leaves the screen.
    if (locationTexts.getWebviewPage().isRequired()) {
      onBackPressed();
    }
  }

  /**
   * triggered on button "open settings" in dialog for location service request
   */
  private void onOpenLocationSettings(DialogInterface dialog, int which) {
    // Set before launching so the return from the settings screen is routed to the location
    // branch.
    pendingAction = PENDING_ACTION_OPEN_SETTINGS;
    activityLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
  }

  /**
   * callback triggered on android requesting runtime permission
   */
  private void onPermissionResult(Map<String, Boolean> o) {
    // Only the fine location entry is acted on. A grant moves on to checking the GPS, and a denial
    // shows the rejection dialog or, with empty text, closes the screen when location is required.
    for (Map.Entry<String, Boolean> entry : o.entrySet()) {
      if (entry.getKey().equals(
          Manifest.permission.ACCESS_FINE_LOCATION
      )) {
        if (entry.getValue()) {
          // check if location service is enabled
          checkLocationService();
        } else {
          String msg = locationTexts.getRejected();
          if (!msg.isEmpty()) {
            View dialog_view = View.inflate(appContext, R.layout.custom_alert_dialog_message, null);
            TextView messageTextView = dialog_view.findViewById(R.id.message);
            messageTextView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(msg));
            // apply TOS event listener
            messageTextView.setOnTouchListener(createLinkTouchListener(messageTextView));
            new AppAlertDialogBuilder(appContext)
                .setCancelable(false)
                .withTitleRes(R.string.permission_request)
                .setView(dialog_view)
                .setNegativeButton(
                    R.string.cancel,
                    (dialog, which) -> onPermissionDialogCancel(dialog, which)
                )
                .setPositiveButton(
                    R.string.open_permissions,
                    (dialog, which) -> openAppSettings(dialog, which)).show();
          } else {
            // force close
            if (locationTexts.getWebviewPage().isRequired()) {
              onBackPressed();
            }
          }
        }
      }
    }
  }

  /**
   * Trigger on dialog cancel for permission request
   */
  private void onPermissionDialogCancel(DialogInterface dialog, int which) {
    // When location is required, cancelling the rejection dialog leaves the screen.
    if (locationTexts.getWebviewPage().isRequired()) {
      onBackPressed();
    }
  }

  /**
   * Open App Settings from permission dialog
   */
  private void openAppSettings(DialogInterface dialog, int which) {
    // The "package:" data opens this app's own details page. NO_HISTORY and EXCLUDE_FROM_RECENTS
    // keep that settings screen out of the back stack and the recents list.
    Intent intent = new Intent();
    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.setData(Uri.parse("package:" + appContext.getPackageName()));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    appContext.startActivity(intent);
    // When location is required, this screen closes, so it is entered again once the permission
    // has been changed.
    if (locationTexts.getWebviewPage().isRequired()) {
      // close activity
      onBackPressed();
    }
  }

  /**
   * Builds a new scanner view and sheet on each call. The camera starts in the show listener and
   * stops in the dismiss listener.
   */
  public void showBarcodeScanner() {
    View dialog_view = View.inflate(appContext, R.layout.barcode_scanner, null);
    ViewGroup contentFrame = dialog_view.findViewById(R.id.content_frame);
    scannerView = new BarcodeScannerView(appContext);
    contentFrame.addView(scannerView);
    bottomSheetDialog = new BottomSheetDialog(appContext);
    bottomSheetDialog.setContentView(dialog_view);
    bottomSheetDialog.setOnShowListener(
        dialogInterface -> onScannerSheetShow(dialogInterface)
    );
    bottomSheetDialog.setOnDismissListener(
        dialogFace -> onScannerSheetDismiss(dialogFace)
    );
    bottomSheetDialog.show();
  }

  @Override
  public void onScanResult(Result result) {
    // Written into the element stored by scanBarcode, followed by a change event.
    String value = result.getText();
    // the value is quoted so it cannot break out of the script
    String js = "javascript:(function(){" +
        "var e = document.getElementById('" + targetFieldId + "'); " +
        "e.value = " + JSONObject.quote(value) + ";" +
        "e.dispatchEvent(new Event('change'));" +
        "})()";
    webView.loadUrl(js);
    // Dismissing also stops the camera through the sheet's dismiss listener.
    if (bottomSheetDialog != null) {
      // dismiss scanner on successful scan
      bottomSheetDialog.dismiss();
    }
  }

  /**
   * Keeps only digits and dots, then rewrites a leading "628" to "08". For example, "+62 812-345"
   * becomes "62812345" and then "0812345". An empty string is returned unchanged.
   */
  @Override
  public String normalizePhoneNumber(String phone) {
    if (!phone.isEmpty()) {
      phone = phone.replaceAll("[^\\d.]", "");
      if (phone.length() >= 3
          && phone.startsWith("628")
      ) {
        phone = "08" + phone.substring(3);
      }
    }
    return phone;
  }

  /**
   * Cancelling after a camera denial only closes the dialog.
   */
  private static void ignorePermissionDialog(DialogInterface dialog, int which) {
  }

  /**
   * Open App Settings from permission dialog
   */
  private void openAppSettingsFromDialog(DialogInterface dialog, int which) {
    // Builds the same details-page intent as openAppSettings, but this activity stays open
    // afterwards.
    Intent intent = new Intent();
    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.setData(Uri.parse("package:" + appContext.getPackageName()));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    appContext.startActivity(intent);
  }

  /**
   * Cancelling the camera explanation closes the dialog without requesting anything.
   */
  private static void ignoreCameraDialog(DialogInterface dialog, int which) {
  }
}
