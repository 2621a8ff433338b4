/*
 * Runs the main home screen: it builds the drawer, the toolbar and the bottom bar, then fills a
 * vertical container with sections rendered from a cached page layout, or fetches one from the
 * server when the cache is empty or unreadable. Network calls go through one ApiClient. Results
 * are written into the session's preferences, which later reads (the top menu's balance and unread
 * count, the privacy flag) depend on. The single pendingRequestCode field lets the shared
 * permission and settings result callbacks tell which request they are answering. Location checks,
 * privacy-policy sheets and a double-press back exit also start from here, and several paths end
 * the app through ExitActivity when location is marked as required.
 */
package com.w38s;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.rpulsaonline.app.R;

import java.util.Map;
import java.util.Objects;

import app.adapters.HomeSectionBuilder;

import app.home.dialogs.AppAlertDialogBuilder;
import app.home.dialogs.Checkout;
import app.home.dialogs.PrivacyPolicyDialog;
import app.home.dialogs.TermsBottomSheetDialog;

import app.home.sections.TopMenuHolder;

import app.config.PermissionConfig;
import app.config.ToolbarConfig;

import dialogs.AlertHelper;
import dialogs.LoadingDialog;

import utils.ApiClient;
import helpers.IconProvider;
import utils.MenuNavigator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the home screen, built on ContactPickerActivity so section forms can fill phone
 * fields from the device contacts; it also handles taps on drawer items.
 */
public class HomeActivity extends ContactPickerActivity implements NavigationView.OnNavigationItemSelectedListener {
    Toolbar toolbar;
    AppBarLayout appBarLayout;
    RelativeLayout topMenuToolbar;
    BottomNavigationView bottomNavigation;
    SwipeRefreshLayout swipeRefresh;

    HomeSectionBuilder sectionBuilder;
    Menu navMenu;
    MenuItem toolbarButton;
    TextView headerName, headerEmail;

    /**
     * Launcher for system settings screens; its result is sent to onLocationSettingsResult.
     */
    ActivityResultLauncher<Intent> settingsLauncher;
    /**
     * Launcher for runtime permission requests; its result map is sent to onPermissionsResult.
     */
    ActivityResultLauncher<String[]> permissionLauncher;
    PermissionConfig.LocationPermission locationPermission;
    /**
     * Records which request was launched last, so the shared result callbacks can branch on it; -1
     * means nothing is pending yet.
     */
    int pendingRequestCode = -1;
    /**
     * 0x015 is 21; openLocationSettings stores it before opening the location settings screen.
     */
    final int locationRequestCode = 0x015;
    final int settingsRequestCode = 0x016;
    /**
     * Set in onCreate before super.onCreate and cleared at the end of the first onResume, so the
     * onResume that follows creation does not repeat the user-data load that loadHomeSections
     * already started.
     */
    boolean justCreated;
    /**
     * True once a stored background image is applied; bindTopMenu passes it on so the top menu
     * draws with a transparent background over the image.
     */
    boolean hasBgImage = false;
    /**
     * Arms the double-press exit in onBackPressed; the 2000 ms delayed reset clears it again.
     */
    boolean backPressedOnce = false;
    /**
     * Never assigned here, so it keeps Java's default of 0, which differs from both the -1 start
     * value and locationRequestCode.
     */
    static int notificationRequestCode;
    /**
     * Read from the "home_auto_refresh" config in onCreate; when true, each later onResume reloads
     * user data silently.
     */
    boolean autoRefresh;

    ApiClient apiClient;

    /**
     * Posted with a 2000 ms delay from onBackPressed, so a second back press only exits if it
     * comes within that window.
     */
    private void resetBackPressed() {
        backPressedOnce = false;
    }

    /**
     * Rebuilds the home content from scratch: it clears the container, makes a new section
     * builder, adds the top menu as the first section, then renders the cached page list. Example:
     * a cached "[]" or text that is not a JSON array both end in fetchHomeData instead of
     * rendering. When the cache does render, user data is loaded non-silently, which also asks for
     * the privacy policy if it has not been accepted yet.
     */
    private void loadHomeSections() {
        // Create section builder with container
        LinearLayout container = findViewById(R.id.pages);
        // Clearing first matters because fetchHomeData calls this method again after saving a
        // fresh layout; without it the sections would be stacked twice.
        container.removeAllViews();

        // Listener passed to every section's checkout form; it links contact picking, error
        // display and the finished-transaction handoff to this activity.
        Checkout.CheckoutListener sectionListener = new Checkout.CheckoutListener() {
            @Override
            public void pickCustomerContact(TextInputEditText customerInput) {
                // Only the picked phone number is written into the field; the name and photo URI
                // are received but not used by either apply method.
                pickContactFor(customerInput, (phone, name, photoUri) -> applyCustomerContact(customerInput, phone, name, photoUri));
            }

            @Override
            public void pickPhoneContact(TextInputEditText phoneInput) {
                pickContactFor(phoneInput, (phone, name, photoUri) -> applyPhoneContact(phoneInput, phone, name, photoUri));
            }

            private void applyCustomerContact(TextInputEditText customerInput, String phone, String name, String photoUri) {
                setTextAtEnd(customerInput, phone);
            }

            private void applyPhoneContact(TextInputEditText phoneInput, String phone, String name, String photoUri) {
                setTextAtEnd(phoneInput, phone);
            }

            // Opens the transaction details screen with the id and, when present, the raw data
            // string, then finishes this activity so going back does not return to the finished
            // checkout.
            @Override
            public void onTransactionComplete(int id, String data) {
                Intent intent = new Intent(appContext, TransactionDetailsActivity.class);
                intent.putExtra("id", id);
                if (data != null) {
                    intent.putExtra("data", data);
                }
                startActivity(intent);
                finish();
            }

            @Override
            public void showError(String message) {
                AlertHelper.show(appContext, message, false);
            }

            // Dispatch is passed straight back to the checkout control, so the request parameters
            // go out unchanged.
            @Override
            public void onDispatch(Checkout control, Map<String, String> params) {
                control.submitRequest(params);
            }
        };

        sectionBuilder = new HomeSectionBuilder(this, container, sectionListener);

        // Render top menu section
        refreshTopMenu(false);

        // Try to load cached data
        try {
            JSONArray pagesArray = new JSONArray(session.getMainPage());
            if (pagesArray.length() == 0) {
                fetchHomeData();
                return;
            }
            sectionBuilder.renderSections(pagesArray);
            loadUserData(false);
        } catch (JSONException error) {
            fetchHomeData();
        }
    }

    /**
     * Shows a non-cancelable dialog when the GPS provider is off and starts the location WebView
     * when it is on. Choosing Open settings leads back here through onLocationSettingsResult, so
     * the dialog keeps coming back until GPS is enabled or the user cancels. Nothing happens if no
     * LocationManager is returned.
     */
    private void checkLocationSettings() {
        LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // GPS not active
                String alertMessage = locationPermission.getGpsInactiveMessage();
                View alertView = View.inflate(appContext, R.layout.custom_alert_dialog_message, null);
                TextView alertText = alertView.findViewById(R.id.message);
                // The message is treated as HTML so it can hold links; the touch listener below
                // opens "tos" and "privacy-policy" links in sheets.
                alertText.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(alertMessage, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(alertMessage));
                alertText.setOnTouchListener(createLinkTouchListener(alertText));
                new AppAlertDialogBuilder(appContext)
                        .setCancelable(false)
                        .withTitleRes(R.string.location_service)
                        .setView(alertView)
                        .setNegativeButton(R.string.cancel, this::onLocationCancel)
                        .setPositiveButton(R.string.open_settings, this::openLocationSettings).show();
            } else {
                loadLocationWebView();
            }
        }
    }

    /**
     * Requests products, main page and config in one call. On success it saves the config and
     * products, stores the optional other_menu list, removes the listed custom menu keys from
     * preferences and, if the main page has entries, saves them and rebuilds the home. Each path
     * stops the swipe-refresh spinner.
     */
    private void fetchHomeData() {
        Map<String, String> requestParams = session.buildRequestParams();
        requestParams.put("requests[0]", "products");
        requestParams.put("requests[1]", "main_page");
        // The index 8 is only a distinct parameter name here; the three entries are sent as
        // separate keys in the same map.
        requestParams.put("requests[8]", "config");

        apiClient.request(session.getApiUrl("get"), requestParams, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                swipeRefresh.setRefreshing(false);
                try {
                    JSONObject responseObj = new JSONObject(response);
                    if (responseObj.getBoolean("success")) {
                        session.saveConfig(responseObj);
                        session.setProducts(responseObj.getJSONObject("products").getJSONArray("results"));

                        if (responseObj.has("other_menu")) {
                            session.getPrefs().edit().putString("other_menu", responseObj.getJSONObject("other_menu").getJSONArray("results").toString()).apply();
                        }

                        session.getPrefs().edit().remove("custom_top_menu_v5").apply();
                        session.getPrefs().edit().remove("custom_top_menu_v4").apply();
                        session.getPrefs().edit().remove("custom_top_menu_v3").apply();
                        session.getPrefs().edit().remove("custom_top_menu_v2").apply();
                        session.getPrefs().edit().remove("custom_top_menu").apply();
                        session.getPrefs().edit().remove("custom_bottom_menu").apply();

                        // Reloading only when results are non-empty stops a loop: loadHomeSections
                        // calls back into this method whenever the cached list is empty, so saving
                        // an empty list and reloading would fetch again and again.
                        if (responseObj.getJSONObject("main_page").getJSONArray("results").length() > 0) {
                            session.setMainPage(responseObj.getJSONObject("main_page").getJSONArray("results"));
                            loadHomeSections();
                        }
                    } else {
                        // A reply with success false shows the server's message; a missing or
                        // malformed field lands in the JSONException branch instead.
                        AlertHelper.show(appContext, responseObj.getString("message"), true);
                    }
                } catch (JSONException ex) {
                    String errorMsg = ex.getMessage() != null ? ex.getMessage() : getString(R.string.error_connecting);
                    AlertHelper.show(appContext, errorMsg, false);
                }
            }

            @Override
            public void onError(String error) {
                swipeRefresh.setRefreshing(false);
                AlertHelper.show(appContext, error == null ? getString(R.string.error_connecting) : error, false);
            }
        });
    }

    /**
     * Wraps the policy view in a bottom sheet that cannot be dismissed by tapping outside or
     * pressing back, so only its buttons close it; the buttons are wired when the sheet is shown.
     */
    private BottomSheetDialog createBottomSheet(View contentView) {
        BottomSheetDialog dialog = new BottomSheetDialog(appContext);
        dialog.setContentView(contentView);
        dialog.setCancelable(false);
        dialog.setOnShowListener(d -> setupPrivacySheet(contentView, d));
        return dialog;
    }

    /**
     * Fetches the privacy policy behind a blocking loading dialog. If the reply holds policy
     * content it is shown in a sheet without an accept button; a missing policy, a JSON error or a
     * network error opens the configured "privacy_url" (default "privacy-policy") instead. A reply
     * with success false only dismisses the loading dialog.
     */
    private void showPrivacyPolicy() {
        Map<String, String> requestParams = session.buildRequestParams();
        LoadingDialog progress = new LoadingDialog.LoadingDialogBuilder(appContext)
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
        requestParams.put("requests[0]", "privacy_policy");
        progress.show();

        apiClient.request(session.getApiUrl("get"), requestParams, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                progress.dismiss();
                try {
                    JSONObject responseObj = new JSONObject(response);
                    if (responseObj.getBoolean("success")) {
                        if (responseObj.has("privacy_policy")) {
                            String policyContent = responseObj.getJSONObject("privacy_policy").getString("content");
                            showPolicySheet(policyContent, false);
                        } else {
                            session.openLink(session.getConfigValue("privacy_url", "privacy-policy").toString());
                        }
                    }
                } catch (JSONException ex) {
                    session.openLink(session.getConfigValue("privacy_url", "privacy-policy").toString());
                }
            }

            @Override
            public void onError(String error) {
                progress.dismiss();
                session.openLink(session.getConfigValue("privacy_url", "privacy-policy").toString());
            }
        });
    }

    /**
     * Records the location request code before launching, so onLocationSettingsResult knows the
     * return is from location settings and checks GPS again.
     */
    private void openLocationSettings(DialogInterface dialog, int which) {
        pendingRequestCode = locationRequestCode;
        settingsLauncher.launch(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Cancelling the GPS prompt ends the app only when the home page marks location as required;
     * otherwise the home screen stays without location.
     */
    private void onLocationCancel(DialogInterface dialog, int which) {
        if (locationPermission.getHomePage().isRequired()) {
            ExitActivity.exit(appContext);
        }
    }

    /**
     * The home item is ignored because this screen is already home; every other bottom item is
     * handed to MenuNavigator.
     */
    public void menuClickListener(MenuItem item) {
        if (item.getItemId() != R.id.navb_home) {
            MenuNavigator.navigate(this, item);
        }
    }

    /**
     * Declining the privacy policy closes the sheet and exits the app; the flag stays unset, so
     * the policy is requested again on the next non-silent load.
     */
    private void onPrivacyDisagree(DialogInterface dialog, View view) {
        dialog.dismiss();
        ExitActivity.exit(appContext);
    }

    /**
     * Accepting stores show_privacy_policy as false, which makes loadUserData stop asking for the
     * privacy policy and payments.
     */
    private void onPrivacyAgree(DialogInterface dialog, View view) {
        dialog.dismiss();
        session.getPrefs().edit().putBoolean("show_privacy_policy", false).apply();
    }

    /**
     * Runs from the show listener so the content view is already laid out and getHeight returns
     * its measured size. Setting the peek height to that size opens the sheet at full content
     * height rather than the default partial peek, and clearing the dim flag leaves the screen
     * behind undimmed.
     */
    private void setupPrivacySheet(View contentView, DialogInterface dialog) {
        contentView.findViewById(R.id.disagree).setOnClickListener(v -> onPrivacyDisagree(dialog, v));
        contentView.findViewById(R.id.agree).setOnClickListener(v -> onPrivacyAgree(dialog, v));
        BottomSheetDialog d = (BottomSheetDialog) dialog;
        if (d.getWindow() != null) d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        FrameLayout sheetContainer = d.findViewById(R.id.design_bottom_sheet);
        if (sheetContainer != null) {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheetContainer);
            behavior.setPeekHeight(contentView.getHeight());
        }
    }

    /**
     * An open drawer is closed first. Otherwise the first press arms exit and shows a toast, and a
     * second press within 2000 ms exits through ExitActivity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (backPressedOnce) {
                ExitActivity.exit(appContext);
                return;
            }
            backPressedOnce = true;
            Toast.makeText(this, getString(R.string.click2exit), 2000).show();
            (new Handler()).postDelayed(this::resetBackPressed, 2000);
        }
    }

    /**
     * Results from settingsLauncher are ignored unless location settings were the last thing
     * launched.
     */
    private void onLocationSettingsResult(ActivityResult result) {
        if (pendingRequestCode == locationRequestCode) {
            checkLocationSettings();
        }
    }

    /**
     * Opens the app's notification settings, putting the package name and uid under both the older
     * extra keys and the android.provider.extra.APP_PACKAGE key so that either settings format
     * finds the app.
     */
    private void openNotificationSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("app_package", getPackageName());
        intent.putExtra("app_uid", getApplicationInfo().uid);
        intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
        this.startActivity(intent);
    }

    private static void onNotificationAlertClose(DialogInterface dialog, int which) {
        // Do nothing
    }

    /**
     * Keeps the screen on and sets the dialog window to full brightness while the notification
     * alert is open.
     */
    private static void setMaxBrightness(AlertDialog dialog, DialogInterface d) {
        Objects.requireNonNull(dialog.getWindow()).addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams attrs = dialog.getWindow().getAttributes();
        attrs.screenBrightness = 1.0F;
        dialog.getWindow().setAttributes(attrs);
    }

    private void onPermissionCancel(DialogInterface dialog, int which) {
        if (locationPermission.getHomePage().isRequired()) {
            ExitActivity.exit(appContext);
        }
    }

    /**
     * Opens the system app-details screen, where the user can grant the permission, and then exits
     * at once if location is required, so the app has to be started again after granting.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + appContext.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        appContext.startActivity(intent);
        if (locationPermission.getHomePage().isRequired()) {
            ExitActivity.exit(appContext);
        }
    }

    /**
     * Handles permission results in two ways. When the last request was the notification one, a
     * denied POST_NOTIFICATIONS result brings up an alert that can open notification settings; a
     * missing key does not count as denied, so no alert appears. In every other case only the
     * fine-location entry is acted on: granted leads to the GPS check, and denied shows the
     * configured rejection message, or exits when that message is empty and location is required.
     */
    private void onPermissionsResult(Map<String, Boolean> result) {
        if (pendingRequestCode == notificationRequestCode) {
            if (Boolean.FALSE.equals(result.get("android.permission.POST_NOTIFICATIONS"))) {
                AlertDialog alertDialog = new AppAlertDialogBuilder(appContext)
                        .setTitle(getString(R.string.info))
                        .setCancelable(false)
                        .setMessage(
                                getString(R.string.notification_alert_message).replace("{APP_NAME}", getString(R.string.app_name))
                        )
                        .setNegativeButton(R.string.open_settings, this::openNotificationSettings)
                        .setPositiveButton(R.string.close, HomeActivity::onNotificationAlertClose)
                        .create();
                alertDialog.setOnShowListener(dialog -> setMaxBrightness(alertDialog, dialog));
                alertDialog.show();
            }
        } else for (Map.Entry<String, Boolean> entry : result.entrySet()) {
            switch (entry.getKey()) {
                case "android.permission.ACCESS_FINE_LOCATION": {
                    // Unboxes the map value directly; the launcher's result map holds a Boolean
                    // for each requested permission.
                    if (entry.getValue()) {
                        checkLocationSettings();
                    } else {
                        String alertMessage = locationPermission.getRejected();
                        if (!alertMessage.isEmpty()) {
                            View alertView = View.inflate(appContext, R.layout.custom_alert_dialog_message, null);
                            TextView alertText = alertView.findViewById(R.id.message);
                            alertText.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(alertMessage, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(alertMessage));
                            alertText.setOnTouchListener(createLinkTouchListener(alertText));
                            new AppAlertDialogBuilder(appContext)
                                    .setCancelable(false)
                                    .withTitleRes(R.string.permission_request)
                                    .setView(alertView)
                                    .setNegativeButton(R.string.cancel, this::onPermissionCancel)
                                    .setPositiveButton(R.string.open_permissions, this::openAppSettings).show();
                        } else if (locationPermission.getHomePage().isRequired()) {
                            ExitActivity.exit(appContext);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returning true marks the click as handled by this listener, so onNavigationItemSelected is
     * not called and the server URL replaces the built-in contact screen.
     */
    private boolean onContactMenuClick(String url, MenuItem item) {
        session.openLink(session.absoluteUrl(url));
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Opens the server-provided URL for a custom drawer item; returning true consumes the click in
     * the same way.
     */
    private boolean onCustomMenuClick(String url, MenuItem item) {
        session.openLink(session.absoluteUrl(url));
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Shows policy HTML in a bottom sheet whose agree button stays disabled until the page
     * finishes loading. When showAcceptButton is false, disagree is hidden and agree becomes a
     * full-width Close button, but it still runs onPrivacyAgree and stores the accepted flag. Link
     * taps inside the WebView are blocked, and a load error hides the WebView while the buttons
     * remain.
     */
    final void showPolicySheet(String policyHtml, boolean showAcceptButton) {
        View dialogView = View.inflate(appContext, R.layout.tos_bottomsheetdialog, null);
        TextView dialogTitle = dialogView.findViewById(R.id.title);
        dialogTitle.setText(R.string.privacy_policy);
        WebView policyWebView = dialogView.findViewById(R.id.webView);
        if (!showAcceptButton) {
            dialogView.findViewById(R.id.disagree).setVisibility(View.GONE);
            MaterialButton agreeBtn = dialogView.findViewById(R.id.agree);
            agreeBtn.setText(R.string.close);
            agreeBtn.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        dialogView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
        policyWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true for every URL keeps the sheet's WebView on the policy and drops
                // link navigation.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                dialogView.findViewById(R.id.agree).setEnabled(true);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                policyWebView.setVisibility(View.GONE);
            }
        });
        policyWebView.getSettings().setUserAgentString("WebView");
        session.loadHtml(this, policyWebView, policyHtml);
        // Disabled here and enabled in onPageFinished, so the user cannot accept before the
        // content has loaded.
        dialogView.findViewById(R.id.agree).setEnabled(false);
        createBottomSheet(dialogView).show();
    }

    /**
     * Rebuilds the custom drawer group from server items with url and label. An empty array leaves
     * the current group in place. A label equal to the contact_us string rebinds the built-in
     * contact item to the URL instead of adding a new one. A JSON error stops the loop, so items
     * added before the bad entry remain.
     */
    final void addCustomMenuItems(JSONArray menuItems) {
        if (menuItems.length() > 0) {
            navMenu.removeGroup(R.id.custom);
            try {
                // One icon provider serves the whole loop; icons are picked by label.
                IconProvider iconProvider = new IconProvider(appContext);
                for (int i = 0; i < menuItems.length(); i++) {
                    JSONObject itemObj = menuItems.getJSONObject(i);
                    String itemUrl = itemObj.getString("url");
                    String itemLabel = itemObj.getString("label");
                    if (itemLabel.equals(getString(R.string.contact_us))) {
                        MenuItem existingItem = navMenu.findItem(R.id.navd_contact_us);
                        existingItem.setOnMenuItemClickListener(item -> onContactMenuClick(itemUrl, item));
                        applyTitleFont(existingItem);
                    } else {
                        // Item id 0 and order 0 for all, so the drawer shows them in the order
                        // they are added.
                        MenuItem customItem = navMenu.add(R.id.custom, 0, 0, itemLabel);
                        customItem.setIcon(iconProvider.getIcon(itemLabel));
                        customItem.setOnMenuItemClickListener(item -> onCustomMenuClick(itemUrl, item));
                        applyTitleFont(customItem);
                    }
                }
            } catch (JSONException err) {
            }
        }
    }

    final void loadToolbarConfig() {
        setTitle(ToolbarConfig.load(appContext).title);
    }

    /**
     * Adds the top menu as a new section when replace is false, or swaps section 0 in place when
     * it is true; replace needs the section added by loadHomeSections to already be there.
     */
    final void refreshTopMenu(boolean replace) {
        bindTopMenu(replace);
    }

    /**
     * Fills the top menu data from preferences, using the dot3 string until a balance is stored
     * and 0 unread notifications by default.
     */
    private void bindTopMenu(boolean replace) {
        TopMenuHolder.TopMenuData menuData = new TopMenuHolder.TopMenuData();
        menuData.transparentBackground = hasBgImage;
        menuData.balanceTitle = session.getPrefs().getString("balance_str", getString(R.string.dot3));
        menuData.unreadCount = session.getPrefs().getInt("notification_count", 0);
        if (replace) {
            sectionBuilder.replaceSection(0, menuData);
        } else {
            sectionBuilder.addSection(menuData);
        }
    }

    /**
     * Shows the hidden WebView and loads a short script that asks the browser for the current
     * position and passes latitude and longitude to w38s.setLatLong; errors from the browser are
     * ignored. The chrome client grants every WebView permission request and allows geolocation
     * for the asking origin without remembering the choice, so the page itself shows no prompt.
     */
    private void loadLocationWebView() {
        WebView locationWebView = findViewById(R.id.webView);
        locationWebView.setVisibility(View.VISIBLE);
        session.configureWebView(this, locationWebView);
        locationWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                request.grant(request.getResources());
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback geolocationCallback) {
                geolocationCallback.invoke(origin, true, false);
            }
        });
        session.loadHtml(this, locationWebView, "<script>\n        if (navigator.geolocation) {\n            navigator.geolocation.getCurrentPosition(function (e) {\n                w38s.setLatLong(e.coords.latitude, e.coords.longitude);\n            }, function (e) {});\n        }\n    </script>");
    }

    private void showPopupWebView(String htmlContent) {
    }

    final void showPopup(JSONObject popupData) {
    }

    /**
     * Builds a touch listener for HTML message views that finds the link under the touch point.
     * "tos" opens the terms sheet, "privacy-policy" opens the privacy dialog, and any other link
     * is opened through the session. Declining either sheet exits when location is required. It
     * returns false after a link is handled and true when the touch hits no link.
     */
    private View.OnTouchListener createLinkTouchListener(final TextView textView) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final CharSequence text = textView.getText();
                final int offset = session.offsetForTouch(textView, event.getX(), event.getY());
                // The cast relies on the text having been set from Html.fromHtml, which gives a
                // Spanned; both callers set it that way.
                URLSpan[] spans = ((Spanned) text).getSpans(offset, offset, URLSpan.class);

                if (spans.length > 0) {
                    Dialog sheet;
                    if (spans[0].getURL().equals("tos")) {
                        sheet = new TermsBottomSheetDialog(HomeActivity.this, true).setListener(new TermsBottomSheetDialog.TermsListener() {
                            @Override
                            public void onAgree() {
                            }

                            @Override
                            public void onDisagree() {
                                if (locationPermission.getHomePage().isRequired()) {
                                    ExitActivity.exit(appContext);
                                }
                            }
                        });
                    } else {
                        if (spans[0].getURL().equals("privacy-policy")) {
                            sheet = new PrivacyPolicyDialog(HomeActivity.this, true).setListener(new PrivacyPolicyDialog.PrivacyPolicyListener() {
                                @Override
                                public void onAgree() {
                                }

                                @Override
                                public void onDisagree() {
                                    if (locationPermission.getHomePage().isRequired()) {
                                        ExitActivity.exit(appContext);
                                    }
                                }
                            });
                        } else {
                            session.openLink(spans[0].getURL());
                            return false;
                        }
                    }
                    sheet.show();
                    return false;
                }
                return true;
            }
        };
    }

    /**
     * Requests account, navigation menu, unread count, popup and config; the reply is handled by
     * AccountCallback. A silent load, used by auto refresh in onResume, leaves out the privacy
     * policy and payments. A non-silent load adds them only while show_privacy_policy is still
     * true (the default until the user agrees).
     */
    private void loadUserData(boolean silent) {
        Map<String, String> requestParams = session.buildRequestParams();
        requestParams.put("requests[0]", "account");
        requestParams.put("requests[1]", "navigation_menu");
        requestParams.put("requests[2]", "unread_notification_count");
        requestParams.put("requests[3]", "popup");
        requestParams.put("requests[4]", "config");

        if (!silent) {
            if (session.getPrefs().getBoolean("show_privacy_policy", true)) {
                requestParams.put("requests[5]", "privacy_policy");
                requestParams.put("requests[6]", "payments");
            }
        }

        apiClient.request(session.getApiUrl("get"), requestParams, new AccountCallback(this, silent));
    }

    /**
     * Routes built-in drawer items to their screens; the privacy item fetches the policy sheet
     * instead. The drawer is closed for every item, including ids not listed here.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        Intent nextActivity;

        if (menuItem.getItemId() == R.id.navd_profile) {
            nextActivity = new Intent(HomeActivity.this, AccountActivity.class);
            startActivity(nextActivity);
        } else if (menuItem.getItemId() == R.id.navd_testimonial) {
            nextActivity = new Intent(HomeActivity.this, TestimonialActivity.class);
            startActivity(nextActivity);
        } else if (menuItem.getItemId() == R.id.navd_blog) {
            nextActivity = new Intent(HomeActivity.this, BlogActivity.class);
            startActivity(nextActivity);
        } else if (menuItem.getItemId() == R.id.navd_tos) {
            nextActivity = new Intent(HomeActivity.this, TosActivity.class);
            startActivity(nextActivity);
        } else if (menuItem.getItemId() == R.id.navd_privacy) {
            showPrivacyPolicy();
        } else if (menuItem.getItemId() == R.id.navd_faq) {
            nextActivity = new Intent(HomeActivity.this, FaqActivity.class);
            startActivity(nextActivity);
        } else if (menuItem.getItemId() == R.id.navd_contact_us) {
            nextActivity = new Intent(HomeActivity.this, ContactUsActivity.class);
            startActivity(nextActivity);
        } else if (menuItem.getItemId() == R.id.navd_transaction) {
            nextActivity = new Intent(HomeActivity.this, TransactionsActivity.class);
            startActivity(nextActivity);
        } else if (menuItem.getItemId() == R.id.navd_balance) {
            nextActivity = new Intent(HomeActivity.this, BalanceActivity.class);
            startActivity(nextActivity);
        } else if (menuItem.getItemId() == R.id.navd_notification) {
            nextActivity = new Intent(HomeActivity.this, NotificationActivity.class);
            startActivity(nextActivity);
        }

        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Sets up the screen in a fixed order: config flags and the API client, the layout, a stored
     * background image, the permission launchers (registered here, during creation), notification
     * permission, colors, drawer, bottom bar and header, then the one launch extra, and finally
     * the home sections and pull-to-refresh.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        justCreated = true;
        super.onCreate(savedInstanceState);
        // The cast expects the config value to be a Boolean; the false default covers the case
        // where it is missing.
        autoRefresh = (boolean) session.getConfigValue("home_auto_refresh", false);
        apiClient = new ApiClient(this);
        setContentView(R.layout.main_activity);

        overridePendingTransition(0, 0);

        toolbar = findViewById(R.id.toolbar);
        appBarLayout = findViewById(R.id.appBarLayout);
        topMenuToolbar = findViewById(R.id.topMenuV4toolbar);


        // The background image is stored as Base64; once it is decoded, the app bar and toolbar
        // backgrounds are cleared so the image shows through.
        String bgImageBase64 = session.getPrefs().getString("home_bg_image", "");
        if (!bgImageBase64.isEmpty()) {
            hasBgImage = true;
            byte[] bgImageBytes = Base64.decode(bgImageBase64, Base64.DEFAULT);
            Bitmap bgBitmap = BitmapFactory.decodeByteArray(bgImageBytes, 0, bgImageBytes.length);
            findViewById(R.id.coordinator).setBackground(new BitmapDrawable(this.getResources(), bgBitmap));

            appBarLayout.setBackground(null);
            toolbar.setBackground(null);
        }


        // Initialize location
        locationPermission = session.getPermissions().locationRequest();
        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onLocationSettingsResult);
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionsResult);

        // permission notification
        if (Build.VERSION.SDK_INT >= 33 && !session.hasPermissions("android.permission.POST_NOTIFICATIONS")) {
            pendingRequestCode = notificationRequestCode;
            permissionLauncher.launch(new String[]{"android.permission.POST_NOTIFICATIONS"});
        }

        swipeRefresh = findViewById(R.id.swipeRefreshLayout);

        // The main page color is only applied in light theme; dark theme uses a transparent
        // background, and a null value leaves the default.
        String mainBgColor = session.getMainPageBgColor();
        if (mainBgColor != null) {
            if (!session.isDarkTheme()) {
                swipeRefresh.setBackgroundColor(Color.parseColor(mainBgColor));
            } else {
                swipeRefresh.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        loadToolbarConfig();

        // Toolbar Setup
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's menu icon to the drawer; syncState shows the icon state
        // that matches the drawer.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navView = findViewById(R.id.nav_view);
        MenuItem testimonialItem = navView.getMenu().findItem(R.id.navd_testimonial);
        testimonialItem.setVisible(!(boolean) session.getConfigValue("hide_testimonial", false));

        navView.setNavigationItemSelectedListener(this);
        navMenu = navView.getMenu();

        // Applies the app's title font to each built-in drawer item; custom items get it in
        // addCustomMenuItems.
        for (int i = 0; i < navMenu.size(); i++) {
            applyTitleFont(navMenu.getItem(i));
        }

        if ((boolean) session.getConfigValue("hide_sidebar_menu", false)) {
            toolbar.setNavigationIcon(null);
        }

        bottomNavigation = findViewById(R.id.navigation_bottom);

        if (!(boolean) session.getConfigValue("hide_bottom_menu", false)) {
            Menu bottomMenu = bottomNavigation.getMenu();
            bottomMenu.findItem(R.id.navb_home).setChecked(true);

            for (int i = 0; i < bottomMenu.size(); i++) {
                applyTitleFont(bottomMenu.getItem(i));
            }
        } else {
            bottomNavigation.setVisibility(View.GONE);
        }

        View headerView = navView.getHeaderView(0);
        headerName = headerView.findViewById(R.id.navHeaderName);
        headerEmail = headerView.findViewById(R.id.navHeaderEmail);

        headerName.setText(session.getPrefs().getString("user_name", getString(R.string.dot3)));
        headerEmail.setText(session.getPrefs().getString("user_email", getString(R.string.dot3)));

        // Toolbar / Status bar color
        String toolbarColor = (String) session.getConfigValue("toolbar_color", "");
        if (!session.isDarkTheme() && !toolbarColor.isEmpty()) {
            int toolbarColorInt = Color.parseColor(toolbarColor);
            Window win = getWindow();
            win.setStatusBarColor(toolbarColorInt);
            toolbar.setBackgroundColor(toolbarColorInt);
        }

        // Toolbar text color
        String toolbarTextColor = (String) session.getConfigValue("toolbar_text_color", "");
        if (!session.isDarkTheme() && !toolbarTextColor.isEmpty()) {
            int textColorInt = Color.parseColor(toolbarTextColor);
            toolbar.setTitleTextColor(textColorInt);
            toggle.getDrawerArrowDrawable().setColor(textColorInt);
        }

        // Only the first matching launch extra is handled, in this order: webview, popup_webview,
        // popup, share_message. Each is removed after use so later reads of this intent do not act
        // on it again.
        if (getIntent().hasExtra("webview")) {
            session.openLink(getIntent().getStringExtra("webview"));
            getIntent().removeExtra("webview");
        } else if (getIntent().hasExtra("popup_webview")) {
            showPopupWebView(getIntent().getStringExtra("popup_webview"));
            getIntent().removeExtra("popup_webview");
        } else if (getIntent().hasExtra("popup")) {
            try {
                String popupJson = getIntent().getStringExtra("popup");
                if (popupJson != null) {
                    // A popup extra that is not valid JSON is skipped without notice.
                    showPopup(new JSONObject(popupJson));
                }
            } catch (JSONException ignored) {
            }
            getIntent().removeExtra("popup");
        } else if (getIntent().hasExtra("share_message")) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("share_message"));
            shareIntent.setType("text/plain");
            // The share title is optional; with none, the chooser gets a null title.
            Intent chooser = Intent.createChooser(shareIntent, getIntent().hasExtra("share_title") ? getIntent().getStringExtra("share_title") : null);
            getIntent().removeExtra("share_message");
            if (getIntent().hasExtra("share_title")) {
                getIntent().removeExtra("share_title");
            }
            startActivity(chooser);
        }

        setupDefaults();
        // Creates sectionBuilder, so the hook assignment below has to come after it.
        loadHomeSections();

        sectionBuilder.hook = "onCreate";

        // Pull-to-refresh refetches the full home data; both callbacks of fetchHomeData stop the
        // spinner.
        swipeRefresh.setOnRefreshListener(() -> {
            fetchHomeData();
        });
    }

    private void setupDefaults() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds an always-shown toolbar item with a custom action view; it starts hidden.
        toolbarButton = menu.add(R.string.dot3);
        toolbarButton.setActionView(R.layout.toolbar_button);
        toolbarButton.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        toolbarButton.setVisible(false);


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each lifecycle callback records its name in the builder's hook field; the null check
        // covers callbacks that run before loadHomeSections has created the builder.
        if (sectionBuilder != null) sectionBuilder.hook = "onDestroy";
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sectionBuilder != null) sectionBuilder.hook = "onPause";
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (sectionBuilder != null) sectionBuilder.hook = "onRestart";
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sectionBuilder != null) sectionBuilder.hook = "onResume";
        // Skips the resume that follows onCreate, since loadHomeSections has just loaded user
        // data; later resumes reload silently only when auto refresh is on.
        if (!justCreated && autoRefresh) {
            loadUserData(true);
        }
        justCreated = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sectionBuilder != null) sectionBuilder.hook = "onStop";
    }
}
