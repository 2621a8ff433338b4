/*
 * Shows a product's vouchers, lets the user pick a provider by hand or from the phone number they
 * type, and starts checkout for a chosen voucher. onCreate resolves the product from intent
 * extras, and initData, posted 200 ms later, builds the list, inputs and search before loading
 * vouchers and validators from the session or the server. Provider choice runs through
 * filterVouchersByProvider, which sorts the shared vouchers list and refills the product adapter.
 * Buying creates a Checkout whose dispatch goes through location permission and GPS checks before
 * pendingCheckout.submitRequest sends checkoutParams. A camera bottom sheet fills barcode fields,
 * and a calendar dialog fills date fields.
 */
package com.w38s;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.Result;
import com.rpulsaonline.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import app.adapters.GridProductAdapter;

import scanner.BarcodeScannerView;

import app.config.MenuItem2;
import app.config.PermissionConfig;
import app.config.Product2;

import app.home.dialogs.AppAlertDialogBuilder;
import app.home.dialogs.Checkout;
import dialogs.AlertHelper;
import app.home.dialogs.PrivacyPolicyDialog;
import app.home.dialogs.TermsBottomSheetDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dialogs.LoadingDialog;

import utils.ApiClient;
import util.DatabaseHelper;
import utils.ToastHelper;

/**
 * Scan results arrive through onScanResult, which writes into whichever field targetField points
 * at.
 */
public class OrderActivity extends ContactPickerActivity implements BarcodeScannerView.ScanResultListener {

    /**
     * Set from the product subtitle in setupInputFields; they decide what the customer ID end icon
     * does, and at most one is true.
     */
    boolean barcodeMode;
    boolean dateMode;
    /**
     * Field that receives the next barcode scan; it is set before every scan request, either to
     * customerIdInput or to a field inside the checkout sheet.
     */
    EditText targetField;
    /**
     * Non-null only while the scanner sheet exists; onPause, onResume and onScannerDismissed all
     * key off this.
     */
    BarcodeScannerView scanner;
    BottomSheetDialog scannerSheet;
    /**
     * Maps provider ID as a String to display name; lookupProviderByPhone only accepts validator
     * providers that are keys here, so it must be filled by populateAllProviders first.
     */
    HashMap providerNames;
    /**
     * Product2 vouchers for this product, filtered by providerIds; filterVouchersByProvider sorts
     * this list in place.
     */
    ArrayList vouchers;
    GridProductAdapter productAdapter;
    /**
     * Entries carry a "regex" and a "providers" array; a phone number matching the regex makes
     * those providers candidates.
     */
    JSONArray validators;
    /**
     * Phone prefix that last matched a validator; longer input that still starts with it skips a
     * new lookup.
     */
    String lastMatchedPhone;
    ProviderAdapter providerAdapter;
    /**
     * True when the intent named one provider, which locks the provider field and disables
     * phone-based matching.
     */
    boolean hasPresetProvider = false;
    /**
     * Zero means no provider chosen; filterVouchersByProvider ignores zero.
     */
    int selectedProviderId = 0;
    /**
     * Parameters from Checkout.onDispatch, held while location permission and GPS checks run, then
     * passed to submitRequest.
     */
    Map checkoutParams;
    SQLiteDatabase mDatabase;
    /**
     * Checkout waiting for the location flow to finish; set to null when that flow cancels the
     * order.
     */
    Checkout pendingCheckout;
    TextInputLayout customerIdLayout;
    LinearLayout toolsLayout;
    ImageButton searchButton;
    TextInputLayout phoneLayout;
    TextInputEditText searchInput;
    TextInputEditText customerIdInput;
    TextInputEditText phoneInput;
    TextView voucherLabel;
    RecyclerView productList;
    final int defaultOne;
    final int defaultTwo;
    /**
     * Optional allow-list built from the "provider_ids" extra and passed to getVouchersFiltered;
     * it stays null when the extra is absent.
     */
    LinkedHashMap providerIds;
    PermissionConfig.LocationPermission locationMessages;
    PermissionConfig.PermissionRequest2 permissionMessages;
    /**
     * Becomes 1 once the location settings screen is opened, so returning from it re-runs
     * checkLocationService.
     */
    int locationSettingsPending;
    AutoCompleteTextView providerInput;
    ActivityResultLauncher locationSettingsLauncher;
    ActivityResultLauncher locationPermissionLauncher;
    GridLayoutManager gridManager;
    /**
     * Replaced on each phone edit and cancelled on the next keystroke, so only the last pause in
     * typing triggers a lookup.
     */
    Timer debounceTimer;
    TextWatcher searchWatcher;
    TabLayout tabs;
    /**
     * Product definition from the session; onCreate leaves the screen when it cannot be found.
     */
    MenuItem2 productConfig;

    public OrderActivity() {
        this.defaultOne = 1;
        this.defaultTwo = 2;
        this.locationSettingsPending = 0;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        
        Intent intent;
        super.onCreate(bundle);
        intent = getIntent();
        // The product may be passed under any of these extras, checked in this order
        String productKey = "product_id";
        // Example: an intent with no "product_id" but "key" = "K" gives productKey "K"; with none
        // of the three extras it becomes null and the screen closes.
        if (intent.getStringExtra(productKey) == null) {
            intent = getIntent();
            productKey = "key";
            if (intent.getStringExtra(productKey) == null) {
                intent = getIntent();
                productKey = "id";
                if (intent.getStringExtra(productKey) == null) {
                    productKey = null;
                } else {
                    productKey = getIntent().getStringExtra(productKey);
                }
            } else {
                productKey = getIntent().getStringExtra(productKey);
            }
        } else {
            productKey = getIntent().getStringExtra(productKey);
        }
        if (productKey == null) {
            // Leaves before setContentView, so none of the views or launchers used later exist on
            // this path.
            onBackPressed();
            return;
        }
        this.productConfig = this.session.getProductById(productKey);
        if (this.productConfig == null) {
            onBackPressed();
            return;
        }
        this.locationMessages = this.session.getPermissions().locationRequest();
        this.permissionMessages = this.session.getPermissions().cameraRequest();
        // Both launchers are registered here in onCreate, because activity result launchers must
        // be registered before the activity is started.
        this.locationSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), activityResult -> onLocationSettingsResult(activityResult));

        this.locationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), grantResults -> onPermissionResults(grantResults));

        // A single "provider_id" extra wins over "provider_ids"; the two are never both applied.
        if (getIntent().getIntExtra("provider_id", 0) != 0) {
            this.hasPresetProvider = true;
            this.selectedProviderId = getIntent().getIntExtra("provider_id", 0);
        } else if (getIntent().hasExtra("provider_ids")) {
            // Example: "5|Alpha;7" gives providerIds {"5": "Alpha", "7": ""}; split with limit 2
            // keeps any further "|" inside the value.
            String[] split = getIntent().getStringExtra("provider_ids").split(";");
            this.providerIds = new LinkedHashMap<>();
            for (String str : split) {
                String[] split2 = str.split("\\|", 2);
                this.providerIds.put(split2[0], split2.length > 1 ? split2[1] : "");
            }
        }
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        setContentView(R.layout.order_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    onNavigateBack(view);
                }
            });
        }
        toolbar.setTitle(this.productConfig.getTitle());
        // Read-only database handle kept for the life of the screen.
        this.mDatabase = new DatabaseHelper(this.appContext).getReadableDatabase();
        this.providerNames = new HashMap<>();
        this.providerAdapter = new ProviderAdapter();
        // Cached vouchers are read first so the list can fill without waiting for the network.
        this.vouchers = this.session.getVouchersFiltered(this.productConfig.getId(), this.providerIds);
        this.validators = this.session.getValidators();
        customerIdInput = findViewById(R.id.customerID);
        customerIdLayout = (TextInputLayout) customerIdInput.getParent().getParent();
        phoneInput = findViewById(R.id.phoneNumber);
        phoneLayout = (TextInputLayout) phoneInput.getParent().getParent();
        providerInput = findViewById(R.id.provider);
        toolsLayout = findViewById(R.id.tools);
        searchButton = findViewById(R.id.btnSearch);
        tabs = findViewById(R.id.tabs);
        searchButton.setVisibility(View.GONE);
        // Built once and only attached while the search box is open, so typing filters the product
        // adapter only during a search.
        this.searchWatcher = new TextWatcher() {

            public void afterTextChanged(Editable editable) {
                if (productAdapter != null) {
                    productAdapter.getFilter().filter(editable.toString());
                }
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
        };
        // Setup is deferred 200 ms after onCreate, so every view lookup above has already run when
        // initData uses them.
        new Handler().postDelayed(() -> initData(), 200L);
        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // The refresh gesture forces a server reload even when cached data exists.
        swipeRefreshLayout.setOnRefreshListener(() -> onRefresh(swipeRefreshLayout));
    }

    /**
     * The refresh action is added only when resolveHost returns one of three specific hosts;
     * elsewhere the swipe gesture is the only manual refresh.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if (session.resolveHost().equals("shop-beta.example") || session.resolveHost().equals("shop-gamma.example") || session.resolveHost().equals("shop-delta.example")) {
            MenuItem add = menu.add(R.string.refresh);
            add.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            add.setIcon(R.drawable.ic_baseline_refresh_white_24);
            add.setOnMenuItemClickListener(menuItem -> onRefreshMenuClick(menuItem));
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returning false leaves the click unconsumed for any other handler.
     */
    private boolean onRefreshMenuClick(MenuItem menuItem) {
        loadProductsFromServer(true);
        return false;
    }

    /**
     * The spinner stops at once because loadProductsFromServer shows its own loading dialog.
     */
    private void onRefresh(SwipeRefreshLayout refreshLayout) {
        loadProductsFromServer(true);
        refreshLayout.setRefreshing(false);
    }

    /**
     * setupProductList runs first so productAdapter exists for later calls, and setupInputFields
     * sets voucherLabel and setupSearch sets searchInput before populateAllProviders can select a
     * provider and call closeSearch, which uses both.
     */
    private void initData() {
        setupProductList();
        setupInputFields();
        setupSearch();
        // With cached vouchers the provider list is built now; the server load below then returns
        // early unless validators are also missing.
        if (this.vouchers.size() != 0) {
            populateAllProviders(false);
        }
        loadProductsFromServer(false);
    }

    /**
     * One provider entry shown in the provider dropdown; the selected flag is written but never
     * read here.
     */
    private static class ProviderItem {

        private int id;
        private String name;
        private boolean selected;

        private void setSelected(boolean selected) {
            this.selected = selected;
        }

        public int getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Keeps its own item list and overrides count, item and id, so the dropdown shows ProviderItem
     * names while getItemId returns the provider ID.
     */
    class ProviderAdapter extends ArrayAdapter {

        private final ArrayList items = new ArrayList<>();

        /**
         * Every add notifies the dropdown, so items show as soon as they are added.
         */
        private void addItem(ProviderItem providerItem) {
            this.items.add(providerItem);
            notifyDataSetChanged();
        }

        ProviderAdapter() {
            super(OrderActivity.this.appContext, R.layout.order_provider_list, R.id.name);
        }

        public int getCount() {
            return this.items.size();
        }

        /**
         * Returns the name, which is the text the dropdown puts into providerInput when an entry
         * is picked.
         */
        public Object getItem(int position) {
            return ((ProviderItem) this.items.get(position)).getName();
        }

        public long getItemId(int position) {
            return ((ProviderItem) this.items.get(position)).getId();
        }

        /**
         * Only the first row shows its divider; every other row hides it, whether or not
         * convertView is reused.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = super.getView(position, convertView, parent);
            int dividerVisibility = View.GONE;
            if (position == 0) {
                dividerVisibility = View.VISIBLE;
            }
            itemView.findViewById(R.id.divider).setVisibility(dividerVisibility);
            return itemView;
        }
    }

    /**
     * The slide-out animation must follow super.onBackPressed so it applies to the closing
     * transition.
     */
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * Releases the camera while the screen is in the background, only if a scanner sheet is open.
     */
    @Override
    protected void onPause() {
        super.onPause();
        BarcodeScannerView scannerView = this.scanner;
        if (scannerView != null) {
            scannerView.stopCamera();
        }
    }

    /**
     * Restarts the camera for an open scanner sheet, re-binding this activity as the result
     * handler.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BarcodeScannerView scannerView = this.scanner;
        if (scannerView != null) {
            scannerView.setResultHandler(this);
            this.scanner.startCamera();
        }
    }

    private void onNavigateBack(View view) {
        onBackPressed();
    }

    /**
     * Hides the tools and label, shows the search field with the keyboard, and attaches the filter
     * watcher only now; the end icon closes search and re-filters.
     */
    private void openSearch(TextInputLayout textInputLayout, View view) {
        this.searchButton.setVisibility(View.GONE);
        this.toolsLayout.setVisibility(View.GONE);
        textInputLayout.setVisibility(View.VISIBLE);
        this.searchInput.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(this.searchInput, InputMethodManager.SHOW_IMPLICIT);
        }
        this.voucherLabel.setVisibility(View.GONE);
        this.searchInput.addTextChangedListener(this.searchWatcher);
        textInputLayout.setEndIconOnClickListener(view2 -> onSearchClosed(view2));
    }

    /**
     * Flips the image preference, then rebuilds the layout manager and adapter mode from the new
     * value so list and adapter agree.
     */
    private void toggleImages(View view) {
        Context context;
        int messageId;
        if (this.session.shouldShowProductImage()) {
            this.session.setShowProductImage(false);
            context = this.appContext;
            messageId = R.string.image_hidden;
        } else {
            this.session.setShowProductImage(true);
            context = this.appContext;
            messageId = R.string.image_showing;
        }
        ToastHelper.make(context, getString(messageId), Toast.LENGTH_SHORT, ToastHelper.STYLE_INFO).show();
        this.gridManager = this.session.createProductLayoutManager(this.session.shouldShowProductImage());
        this.productList.setLayoutManager(this.gridManager);
        this.productAdapter.setGridMode(this.session.shouldShowProductImage());
    }

    /**
     * After flipping the sort preference, re-selecting the current provider re-sorts vouchers and
     * refills the list.
     */
    private void toggleSort(View view) {
        Context context;
        int messageId;
        if (this.session.isSortEnabled()) {
            this.session.setSort(false);
            context = this.appContext;
            messageId = R.string.sort_by_name;
        } else {
            this.session.setSort(true);
            context = this.appContext;
            messageId = R.string.sort_by_low_price;
        }
        ToastHelper.make(context, getString(messageId), Toast.LENGTH_SHORT, ToastHelper.STYLE_INFO).show();
        selectProvider(this.selectedProviderId);
    }

    /**
     * Closing search restores the full list for the current provider, since the filter text is
     * cleared.
     */
    private void onSearchClosed(View view) {
        closeSearch();
        filterVouchersByProvider(this.selectedProviderId, true);
    }

    /**
     * The watcher is removed before the text is cleared, so clearing does not run one more filter
     * pass with an empty query.
     */
    private void closeSearch() {
        this.searchInput.removeTextChangedListener(this.searchWatcher);
        this.voucherLabel.setVisibility(View.VISIBLE);
        this.searchButton.setVisibility(View.VISIBLE);
        ((TextInputLayout) this.searchInput.getParent().getParent()).setVisibility(View.GONE);
        this.searchInput.setText("");
        this.toolsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Cancel on the GPS dialog: when location is required for the order page, the checkout sheet
     * closes and the order is dropped; otherwise the order is sent without location.
     */
    private void onLocationDialogCancel(DialogInterface dialogInterface, int i) {
        if (this.pendingCheckout != null) {
            if (this.locationMessages.getOrderPage().isRequired()) {
                this.pendingCheckout.hideSheet();
                this.pendingCheckout = null;
            } else {
                this.pendingCheckout.submitRequest(this.checkoutParams);
            }
        }
    }

    /**
     * Marks the settings visit so onLocationSettingsResult re-checks GPS when the user returns.
     */
    private void onLocationSettingsOpen(DialogInterface dialogInterface, int i) {
        this.locationSettingsPending = 1;
        this.locationSettingsLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * The location loading dialog is dismissed after its location request, and the pending order
     * is then sent.
     */
    private void onLocationSheetDismiss(final DialogInterface dialogInterface) {
        if (this.pendingCheckout != null) {
            this.pendingCheckout.submitRequest(this.checkoutParams);
        }
    }

    /**
     * Result codes are ignored; the GPS state is simply checked again.
     */
    private void onLocationSettingsResult(ActivityResult activityResult) {
        if (this.locationSettingsPending == 1) {
            checkLocationService();
        }
    }

    /**
     * Three outcomes: GPS off shows a dialog with cancel or settings; GPS on gets a location
     * through a loading dialog whose dismissal submits; no LocationManager submits at once.
     */
    private void checkLocationService() {
        LocationManager locationManager = (LocationManager) this.appContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                String message = this.locationMessages.getGpsInactiveMessage();
                View inflate = View.inflate(this.appContext, R.layout.custom_alert_dialog_message, null);
                TextView textView = inflate.findViewById(R.id.message);
                // The message is HTML so it can hold links; the API N overload with legacy mode is
                // used where available.
                textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
                // Touches on links inside the message open the linked content through
                // createLinkTouchListener.
                textView.setOnTouchListener(createLinkTouchListener(textView));
                new AppAlertDialogBuilder(this.appContext).setCancelable(false).setTitle(R.string.location_service).setView(inflate).setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                    onLocationDialogCancel(dialogInterface, i);
                }).setPositiveButton(R.string.open_settings, (dialogInterface, i) -> {
                    onLocationSettingsOpen(dialogInterface, i);
                }).show();
                return;
            }
            // requestLocation is given this activity, and true for its second argument, before the
            // dialog is built and shown.
            LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(this.appContext).requestLocation(this, true).build();
            loadingDialog.setOnDismissListener(dialogInterface -> {
                onLocationSheetDismiss(dialogInterface);
            });
            loadingDialog.show();
            return;
        }
        Checkout checkout = this.pendingCheckout;
        if (checkout != null) {
            checkout.submitRequest(this.checkoutParams);
        }
    }

    
    /**
     * Same rule as the GPS cancel: a required location drops the order, otherwise it goes ahead
     * without location.
     */
    private void onPermissionDialogCancel(DialogInterface dialogInterface, int i) {
        if (this.pendingCheckout != null) {
            if (this.locationMessages.getOrderPage().isRequired()) {
                this.pendingCheckout.hideSheet();
                this.pendingCheckout = null;
                return;
            }
            this.pendingCheckout.submitRequest(this.checkoutParams);
        }
    }

    /**
     * Opens this app's system settings page, then drops the pending order, so the user has to buy
     * again after granting the permission.
     */
    private void onPermissionSettingsOpen(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + this.appContext.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        
        this.appContext.startActivity(intent);
        Checkout checkout = this.pendingCheckout;
        if (checkout != null) {
            checkout.hideSheet();
            this.pendingCheckout = null;
        }
    }

    /**
     * Only the fine location entry drives the flow; the coarse entry in the same result map is
     * skipped.
     */
    private void onPermissionResults(Map map) {
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            if (((String) entry.getKey()).equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (((Boolean) entry.getValue()).booleanValue()) {
                    // Granted: go on to check that GPS is switched on.
                    checkLocationService();
                } else {
                    String message = this.locationMessages.getRejected();
                    // An empty rejection message skips the dialog and applies the required or
                    // optional rule at once.
                    if (!message.isEmpty()) {
                        final View inflate = View.inflate(this.appContext, R.layout.custom_alert_dialog_message, null);
                        final TextView textView = inflate.findViewById(R.id.message);
                        textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
                        textView.setOnTouchListener(createLinkTouchListener(textView));
                        final Context context = this.appContext;
                        new AppAlertDialogBuilder(context).setCancelable(false).setTitle(R.string.permission_request).setView(inflate).setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                            onPermissionDialogCancel(dialogInterface, i);
                        }).setPositiveButton(R.string.open_permissions, (dialogInterface, i) -> {
                            onPermissionSettingsOpen(dialogInterface, i);
                        }).show();
                    } else {
                        Checkout checkout = this.pendingCheckout;
                        if (checkout != null) {
                            if (this.locationMessages.getOrderPage().isRequired()) {
                                this.pendingCheckout.hideSheet();
                                this.pendingCheckout = null;
                            } else {
                                this.pendingCheckout.submitRequest(this.checkoutParams);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Unless forced, the request is skipped when both vouchers and validators are already cached;
     * if either is empty the server is asked.
     */
    private void loadProductsFromServer(final boolean forceReload) {
        if (!forceReload) {
            if (this.vouchers.size() != 0 && this.validators.length() != 0) {
                return;
            }
        }
        final LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(this.appContext).setMessage(getString(R.string.loading)).setCancelable(false).build();
        loadingDialog.show();
        Map params = this.session.buildRequestParams();
        // Keys use indexed and nested names, with "vouchers" limited to this product's ID.
        params.put("requests[0]", "balance");
        params.put("requests[2]", "validators");
        params.put("requests[vouchers][product]", this.productConfig.getId());
        new ApiClient(this).request(this.session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            
            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                AlertHelper.show(OrderActivity.this.appContext, message, false);
            }

            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject result = new JSONObject(response);
                    // A false "success" shows the server's "message"; validators and vouchers are
                    // each applied only when present in the reply.
                    if (result.getBoolean("success")) {
                        if (result.has("validators")) {
                            // Validators are read from the "results" array and stored in the
                            // session for later screens.
                            OrderActivity.this.validators = result.getJSONObject("validators").getJSONArray("results");
                            OrderActivity.this.session.setValidators(OrderActivity.this.validators);
                        }
                        if (result.has("vouchers")) {
                            // Vouchers are saved for the product and read back through
                            // getVouchersFiltered, so the providerIds allow-list still applies.
                            OrderActivity.this.session.saveVouchers(OrderActivity.this.productConfig.getId(), result.getJSONObject("vouchers").getJSONArray("results"));
                            OrderActivity.this.vouchers = OrderActivity.this.session.getVouchersFiltered(OrderActivity.this.productConfig.getId(), OrderActivity.this.providerIds);
                            // A preset "provider_id" is applied again so the rebuilt provider list
                            // can re-select it.
                            if (OrderActivity.this.getIntent().getIntExtra("provider_id", 0) != 0) {
                                OrderActivity.this.hasPresetProvider = true;
                                OrderActivity.this.selectedProviderId = OrderActivity.this.getIntent().getIntExtra("provider_id", 0);
                            }
                            // Provider names, the phone match cache, the dropdown text and the
                            // product list are all reset so nothing refers to the old voucher set.
                            OrderActivity.this.providerNames = new HashMap<>();
                            OrderActivity.this.lastMatchedPhone = null;
                            OrderActivity.this.providerInput.setAdapter(null);
                            OrderActivity.this.providerInput.setText("");
                            if (OrderActivity.this.productAdapter != null) {
                                OrderActivity.this.productAdapter.clearItems();
                            }
                            // On a forced reload the rebuilt dropdown re-filters even when the
                            // user picks the provider already selected.
                            OrderActivity.this.populateAllProviders(forceReload);
                        }
                    } else {
                        AlertHelper.show(OrderActivity.this.appContext, result.getString("message"), false);
                    }
                } catch (JSONException e) {
                    Context context = OrderActivity.this.appContext;
                    String message = e.getMessage();
                    // requireNonNull throws if the exception carries no message, instead of
                    // passing null to AlertHelper.
                    Objects.requireNonNull(message);
                    AlertHelper.show(context, message, false);
                }
            }
        });
    }

    /**
     * Cancel handler for the camera rejection dialog; it does nothing.
     */
    private static void ignoreDialogClick(DialogInterface dialogInterface, int i) {
    }

    private void openAppSettings(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + this.appContext.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        this.appContext.startActivity(intent);
    }

    /**
     * Only request code 101, the one used by requestCameraPermission, is handled; an empty result
     * array is ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showScannerSheet();
                return;
            }
            String message = this.permissionMessages.getRejected();
            // A denied camera permission shows a dialog only when a rejection message is
            // configured; with an empty message nothing is shown.
            if (!message.isEmpty()) {
                View inflate = View.inflate(this.appContext, R.layout.custom_alert_dialog_message, null);
                TextView textView = inflate.findViewById(R.id.message);
                textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
                textView.setOnTouchListener(createLinkTouchListener(textView));
                new AppAlertDialogBuilder(this.appContext).setCancelable(false).setTitle(R.string.permission_request).setView(inflate).setNegativeButton(R.string.cancel, (dialogInterface, i2) -> {
                    ignoreDialogClick(dialogInterface, i2);
                }).setPositiveButton(R.string.open_permissions, (dialogInterface, i2) -> {
                    openAppSettings(dialogInterface, i2);
                }).show();
            }
        }
    }

    private void requestCameraPermission(DialogInterface dialogInterface, int i) {
        requestPermissions(new String[]{Manifest.permission.CAMERA}, 101);
    }

    /**
     * When location is required for the order page, refusing the camera explanation exits the app
     * through ExitActivity.
     */
    private void onCameraDenyCancel(DialogInterface dialogInterface, int i) {
        if (this.locationMessages.getOrderPage().isRequired()) {
            ExitActivity.exit(this.appContext);
        }
    }

    /**
     * Below Android M permissions are granted at install, so the scanner opens straight away;
     * otherwise an explanation dialog comes before the system prompt.
     */
    private void requestCameraAndScan() {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            showScannerSheet();
            return;
        }
        String message = this.permissionMessages.getRequest();
        View inflate = View.inflate(this.appContext, R.layout.custom_alert_dialog_message, null);
        TextView textView = inflate.findViewById(R.id.message);
        textView.setText(sdkInt >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
        textView.setOnTouchListener(createLinkTouchListener(textView));
        new AppAlertDialogBuilder(this.appContext).setCancelable(false).setTitle(R.string.permission_request).setView(inflate).setNegativeButton(R.string.cancel, (dialogInterface, i2) -> {
            onCameraDenyCancel(dialogInterface, i2);
        }).setPositiveButton(R.string.next, (dialogInterface, i2) -> {
            requestCameraPermission(dialogInterface, i2);
        }).show();
    }

    /**
     * A new BarcodeScannerView is made for each sheet and stored in scanner, so the lifecycle
     * methods and onScanResult can reach it.
     */
    private void showScannerSheet() {
        final View inflate = View.inflate(this.appContext, R.layout.barcode_scanner, null);
        ((ViewGroup) inflate.findViewById(R.id.content_frame)).addView(this.scanner = new BarcodeScannerView(this));
        this.scannerSheet = new BottomSheetDialog(this.appContext);
        this.scannerSheet.setContentView(inflate);
        this.scannerSheet.setOnShowListener(dialogInterface -> {
            onScannerShow(dialogInterface);
        });
        this.scannerSheet.setOnDismissListener(dialogInterface -> {
            onScannerDismissed(dialogInterface);
        });
        this.scannerSheet.show();
    }

    /**
     * The peek height is set to the full display height so the sheet opens fully; the camera
     * starts only when the sheet container is found.
     */
    private void onScannerShow(final DialogInterface dialogInterface) {
        FrameLayout frameLayout = (FrameLayout) ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
        if (frameLayout != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            BottomSheetBehavior.from(frameLayout).setPeekHeight(displayMetrics.heightPixels);
            this.scanner.setResultHandler(this);
            this.scanner.startCamera();
        }
    }

    /**
     * The layout manager comes from the image preference; the adapter listener opens product
     * details or runs checkout.
     */
    private void setupProductList() {
        this.productList = findViewById(R.id.recyclerView);
        gridManager = this.session.createProductLayoutManager(this.session.shouldShowProductImage());
        this.productList.setLayoutManager(gridManager);
        this.productList.setItemAnimator(new DefaultItemAnimator());
        this.productAdapter = new GridProductAdapter(this);
        this.productAdapter.setListener(new GridProductAdapter.ProductListener() {
            
            @Override
            public void onProductClick(int position) {
                // The phone and customer ID typed so far go to the details screen along with the
                // product.
                Intent intent = new Intent(OrderActivity.this.appContext, ProductDetailsActivity.class);
                if (OrderActivity.this.phoneInput.getText() != null) {
                    intent.putExtra("phoneNumber", OrderActivity.this.phoneInput.getText().toString());
                }
                if (OrderActivity.this.customerIdInput.getText() != null) {
                    intent.putExtra("customerId", OrderActivity.this.customerIdInput.getText().toString());
                }
                intent.putExtra("productModel", OrderActivity.this.productAdapter.getItem(position));
                OrderActivity.this.startActivity(intent);
            }

            @Override
            public void onBuyClick(int position) {
                // The checkout takes the voucher and the current inputs, and the end icon matches
                // the mode so its field behaves like customerIdInput.
                Checkout checkout = new Checkout(OrderActivity.this);
                checkout.setVoucher(OrderActivity.this.productAdapter.getItem(position));
                if (OrderActivity.this.phoneInput.getText() != null) {
                    checkout.setPhoneNumber(OrderActivity.this.phoneInput.getText().toString());
                }
                if (OrderActivity.this.customerIdInput.getText() != null) {
                    checkout.setCustomerId(OrderActivity.this.customerIdInput.getText().toString());
                    if (OrderActivity.this.barcodeMode) {
                        checkout.setEndIcon(ContextCompat.getDrawable(OrderActivity.this.appContext, R.drawable.ic_crop_free_primary_24dp));
                    } else if (OrderActivity.this.dateMode) {
                        checkout.setEndIcon(ContextCompat.getDrawable(OrderActivity.this.appContext, R.drawable.ic_date_range_primary_24dp));
                    }
                }
                checkout.setListener(new Checkout.CheckoutListener() {
                    
                    @Override
                    public void onDispatch(Checkout readyCheckout, Map map) {
                        OrderActivity.this.checkoutParams = map;
                        OrderActivity.this.pendingCheckout = readyCheckout;
                        if (OrderActivity.this.locationMessages.getOrderPage().isEnabled()) {
                            OrderActivity.this.locationPermissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
                        } else {
                            // Without location on the order page, the order is sent at once.
                            OrderActivity.this.pushSessionParams();
                        }
                    }

                    
                    @Override
                    public void pickCustomerContact(TextInputEditText textInputEditText) {
                        // Inside the checkout sheet the same mode rule applies: scan into the
                        // given field, pick a date, or fill from a contact.
                        if (OrderActivity.this.barcodeMode) {
                            OrderActivity.this.targetField = textInputEditText;
                            OrderActivity.this.requestCameraAndScan();
                        } else if (OrderActivity.this.dateMode) {
                            OrderActivity.this.showDatePicker(textInputEditText);
                        } else {
                            OrderActivity.this.pickContactFor(textInputEditText, (phone, name, photoUri) -> OrderActivity.this.setTextAtEnd(textInputEditText, phone));
                        }
                    }

                    
                    @Override
                    public void pickPhoneContact(TextInputEditText textInputEditText) {
                        OrderActivity.this.pickContactFor(textInputEditText, (phone, name, photoUri) -> OrderActivity.this.setTextAtEnd(textInputEditText, phone));
                    }

                    
                    @Override
                    public void onTransactionComplete(int id, String data) {
                        // Opens the transaction's details and finishes this screen, so going back
                        // skips the finished order.
                        Intent intent = new Intent(OrderActivity.this.appContext, TransactionDetailsActivity.class);
                        intent.putExtra("id", id);
                        if (data != null) {
                            intent.putExtra("data", data);
                        }
                        OrderActivity.this.startActivity(intent);
                        OrderActivity.this.finish();
                    }

                    @Override
                    public void showError(String message) {
                        AlertHelper.show(OrderActivity.this.appContext, message, false);
                    }
                });
                // Starts the checkout flow once its listener is in place.
                checkout.advance();
            }
        });
        this.productList.setAdapter(this.productAdapter);
    }

    /**
     * Always hides search, so choosing a provider shows its full voucher list.
     */
    private void selectProvider(int i) {
        filterVouchersByProvider(i, true);
    }

    /**
     * A null subtitle leaves the customer ID field as the layout defines it; otherwise the
     * subtitle text sets both its hint and its end icon action.
     */
    private void setupInputFields() {
        if (this.productConfig.getSubtitle() != null) {
            this.customerIdLayout.setHint(this.productConfig.getSubtitle());
            this.customerIdLayout.setVisibility(View.VISIBLE);
            // Matching is case-insensitive: a subtitle containing "barcode" or "qrcode" picks
            // barcode mode, "tanggal" picks date mode, and anything else picks a contact.
            if (this.productConfig.getSubtitle().toLowerCase().contains("barcode") || this.productConfig.getSubtitle().toLowerCase().contains("qrcode")) {
                this.barcodeMode = true;
                this.customerIdLayout.setEndIconDrawable(R.drawable.ic_crop_free_primary_24dp);
                this.customerIdLayout.setEndIconOnClickListener(view -> {
                    onScanClick(view);
                });
            } else if (this.productConfig.getSubtitle().toLowerCase().contains("tanggal")) {
                this.dateMode = true;
                this.customerIdLayout.setEndIconDrawable(R.drawable.ic_date_range_primary_24dp);
                this.customerIdLayout.setEndIconOnClickListener(view -> {
                    onDateIconClick(view);
                });
            } else {
                this.customerIdLayout.setEndIconOnClickListener(view -> {
                    onCustomerIdIconClick(view);
                });
            }
        }
        TextInputLayout providerLayout = (TextInputLayout) this.providerInput.getParent().getParent();
        providerLayout.setHint(this.productConfig.getDescription());
        // A preset provider cannot be changed by hand.
        if (this.hasPresetProvider && this.selectedProviderId != 0) {
            providerLayout.setEnabled(false);
        }
        ((TextView) findViewById(R.id.voucherLabel)).setText(this.productConfig.getTag());
        // voucherLabel is kept here because search and filtering toggle its visibility later.
        this.voucherLabel = findViewById(R.id.voucherLabel);
        this.voucherLabel.setText(this.productConfig.getTag());
        // The phone field appears only for clickable products.
        this.phoneLayout.setVisibility(this.productConfig.isClickable() ? View.VISIBLE : View.GONE);
        this.phoneLayout.setEndIconOnClickListener(view -> {
            onPhoneIconClick(view);
        });
        // A "phone" extra fills the field and runs a provider lookup at once, unless a provider
        // was preset.
        if (getIntent().getStringExtra("phone") != null) {
            this.phoneInput.setText(getIntent().getStringExtra("phone"));
            if (!this.hasPresetProvider) {
                lookupProviderByPhone(normalizePhone(getIntent().getStringExtra("phone")));
            }
        }
        if (getIntent().getStringExtra("customer_id") != null) {
            this.customerIdInput.setText(getIntent().getStringExtra("customer_id"));
        }
        this.phoneInput.addTextChangedListener(new TextWatcher() {
            // Preset providers never change from phone input.
            public void afterTextChanged(final Editable phoneEditable) {
                if (OrderActivity.this.hasPresetProvider && OrderActivity.this.selectedProviderId != 0) {
                    return;
                }
                // Match the provider only after the user stops typing for 400 ms
                OrderActivity.this.debounceTimer = new Timer();
                // TimerTask runs on a background thread, so the lookup is posted back to the UI
                // thread that owns the views.
                OrderActivity.this.debounceTimer.schedule(new TimerTask() {
                    public void run() {

                        OrderActivity.this.runOnUiThread(() -> lookupPhone(phoneEditable));
                    }
                    private void lookupPhone(final Editable phoneEditable) {
                        OrderActivity.this.lookupProviderByPhone(OrderActivity.this.normalizePhone(phoneEditable.toString()));
                    }
                }, 400);
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            // Each new keystroke cancels the pending lookup, which gives the 400 ms debounce.
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                if (OrderActivity.this.debounceTimer != null) {
                    OrderActivity.this.debounceTimer.cancel();
                }
            }
        });
    }

    /**
     * Scans go into the main customer ID field.
     */
    private void onScanClick(View view) {
        this.targetField = this.customerIdInput;
        requestCameraAndScan();
    }

    private void onDateIconClick(View view) {
        showDatePicker(this.customerIdInput);
    }

    /**
     * Any date tap fills the field and closes the dialog, so there is no confirm step.
     */
    private void showDatePicker(final EditText editText) {
        final CalendarView calendarView = new CalendarView(this.appContext);
        final Dialog dialog = new AppAlertDialogBuilder(this.appContext).setView(calendarView).create();
        dialog.setOnShowListener(dialogInterface -> {
            listenDateChanges(calendarView, editText, dialogInterface);
        });
        dialog.show();
    }

    /**
     * The listener is set only once the dialog is showing.
     */
    private static void listenDateChanges(final CalendarView calendarView, final EditText editText, final DialogInterface dialogInterface) {
        calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
            setDateFromPicker(editText, dialogInterface, view, year, month, dayOfMonth);
        });
    }

    /**
     * CalendarView months start at zero, hence the +1. Example: dayOfMonth 3, month 0 gives
     * "03/01/" followed by the year.
     */
    private static void setDateFromPicker(EditText editText, DialogInterface dialogInterface, CalendarView calendarView, int year, int month, int dayOfMonth) {
        String day = String.valueOf(dayOfMonth);
        String monthNumber = String.valueOf(month + 1);
        String yearNumber = String.valueOf(year);
        if (day.length() == 1) {
            day = "0" + day;
        }
        if (monthNumber.length() == 1) {
            monthNumber = "0" + monthNumber;
        }
        editText.setText(day + "/" + monthNumber + "/" + yearNumber);
        dialogInterface.dismiss();
    }

    /**
     * Only the contact's phone number is used; the name and photo are ignored.
     */
    private void onCustomerIdIconClick(View view) {
        pickContactFor(this.customerIdInput, (phone, name, photoUri) -> fillCustomerId(phone, name, photoUri));
    }

    private void fillCustomerId(String phone, String name, String photoUri) {
        setTextAtEnd(this.customerIdInput, phone);
    }

    private void onPhoneIconClick(View view) {
        pickContactFor(this.phoneInput, (phone, name, photoUri) -> fillPhone(phone, name, photoUri));
    }

    private void fillPhone(String phone, String name, String photoUri) {
        setTextAtEnd(this.phoneInput, phone);
    }

    /**
     * Skipped when the number still starts with the last matched prefix. Example: "0812" matched,
     * so typing "08123" reuses that match, while "0813" runs again.
     */
    private void lookupProviderByPhone(String phone) {
        if (this.lastMatchedPhone == null || !phone.startsWith(this.lastMatchedPhone)) {
            try {
                List matchedIds = new ArrayList();
                int firstProviderId = 0;
                // All validators are checked; find() matches anywhere in the number, so several
                // validators can add providers.
                for (int i = 0; i < this.validators.length(); i++) {
                    JSONObject validator = this.validators.getJSONObject(i);
                    if (Pattern.compile(validator.getString("regex")).matcher(phone).find()) {
                        this.lastMatchedPhone = phone;
                        JSONArray providers = validator.getJSONArray("providers");
                        for (int j = 0; j < providers.length(); j++) {
                            String providerId = String.valueOf(providers.getInt(j));
                            // Only providers present in the current vouchers count, each added
                            // once; the first one found becomes the selection.
                            if (this.providerNames.containsKey(providerId)) {
                                if (!matchedIds.contains(providerId)) {
                                    matchedIds.add(providerId);
                                }
                                if (firstProviderId == 0) {
                                    firstProviderId = providers.getInt(j);
                                }
                            }
                        }
                    }
                }
                if (firstProviderId != 0) {
                    // On one specific host from resolveHost, the dropdown is narrowed to the
                    // matched providers.
                    if (this.session.resolveHost().equals("shop-alpha.example")) {
                        populateMatchedProviders(matchedIds);
                    }
                    this.selectedProviderId = firstProviderId;
                    this.providerInput.setText((CharSequence) this.providerNames.get(String.valueOf(this.selectedProviderId)));
                    selectProvider(this.selectedProviderId);
                } else {
                    // No match clears the cache so the next edit tries again, and clears the
                    // provider text and the product list.
                    this.lastMatchedPhone = null;
                    if (this.session.resolveHost().equals("shop-alpha.example")) {
                        populateAllProviders(false);
                    }
                    this.providerInput.setText("");
                    this.productAdapter.clearItems();
                }
                // The tabs are hidden after any lookup, whether or not a provider matched.
                this.tabs.setVisibility(View.GONE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The image toggle button is shown only when the session allows it; sort and search are always
     * wired.
     */
    private void setupSearch() {
        this.searchInput = findViewById(R.id.search);
        final TextInputLayout textInputLayout = (TextInputLayout) this.searchInput.getParent().getParent();
        this.searchButton.setOnClickListener(view -> openSearch(textInputLayout, view));
        if (this.session.shouldShowProductImageButton()) {
            findViewById(R.id.showHideImage).setOnClickListener(view -> toggleImages(view));
        } else {
            findViewById(R.id.showHideImage).setVisibility(View.GONE);
        }
        findViewById(R.id.sort).setOnClickListener(view -> toggleSort(view));
    }

    /**
     * One dropdown item per distinct provider ID, in voucher order, named from the first voucher
     * with that ID; providerNames is filled alongside and never cleared here.
     */
    private void populateAllProviders(boolean forceSelect) {
        this.providerAdapter = new ProviderAdapter();
        this.providerInput.setAdapter(this.providerAdapter);
        for (int i = 0; i < this.vouchers.size(); i++) {
            String providerId = String.valueOf(((Product2) this.vouchers.get(i)).getProviderId());
            if (!this.providerNames.containsKey(providerId)) {
                this.providerNames.put(providerId, ((Product2) this.vouchers.get(i)).getProviderName());
                ProviderItem providerItem = new ProviderItem();
                providerItem.setId(((Product2) this.vouchers.get(i)).getProviderId());
                providerItem.setName(((Product2) this.vouchers.get(i)).getProviderName());
                providerItem.setSelected(false);
                this.providerAdapter.addItem(providerItem);
            }
        }
        // forceSelect is passed on so a click can re-filter even for the provider already
        // selected.
        this.providerInput.setOnItemClickListener((adapterView, view, position, id) -> onProviderItemClickedForced(forceSelect, adapterView, view, position, id));
        // A preset provider is selected only when the vouchers include it.
        if (this.hasPresetProvider && this.providerNames.containsKey(String.valueOf(this.selectedProviderId))) {
            this.providerInput.setText((CharSequence) this.providerNames.get(String.valueOf(this.selectedProviderId)));
            selectProvider(this.selectedProviderId);
        }
    }

    /**
     * The ID comes from providerAdapter at the clicked position, not from the id argument, so it
     * is always a provider ID.
     */
    private void onProviderItemClickedForced(final boolean forceSelect, AdapterView<?> adapterView, View view, int position, long id) {
        id = this.providerAdapter.getItemId(position);
        if (forceSelect || this.selectedProviderId != id) {
            this.selectedProviderId = (int) id;
            selectProvider((int) id);
        }
    }

    /**
     * Same as the forced handler, but picking the current provider again does nothing.
     */
    private void onProviderItemClicked(AdapterView<?> adapterView, View view, int position, long id) {
        id = this.providerAdapter.getItemId(position);
        if (this.selectedProviderId != id) {
            this.selectedProviderId = (int) id;
            selectProvider((int) id);
        }
    }

    /**
     * Items come out in voucher order, not in matchedIds order; matchedIds entries are String
     * provider IDs.
     */
    private void populateMatchedProviders(List matchedIds) {
        this.providerAdapter = new ProviderAdapter();
        this.providerInput.setAdapter(this.providerAdapter);
        List addedIds = new ArrayList();
        for (int i = 0; i < this.vouchers.size(); i++) {
            String providerId = String.valueOf(((Product2) this.vouchers.get(i)).getProviderId());
            if (matchedIds.contains(providerId)) {
                if (!addedIds.contains(providerId)) {
                    addedIds.add(providerId);
                    ProviderItem providerItem = new ProviderItem();
                    providerItem.setId(((Product2) this.vouchers.get(i)).getProviderId());
                    providerItem.setName(((Product2) this.vouchers.get(i)).getProviderName());
                    providerItem.setSelected(false);
                    this.providerAdapter.addItem(providerItem);
                }
            }
        }
        // The narrowed list uses the non-forced click handler.
        this.providerInput.setOnItemClickListener((adapterView, view, position, id) -> onProviderItemClicked(adapterView, view, position, id));
    }

    /**
     * Zero means no provider, so nothing changes. Otherwise the shared list is sorted in place, by
     * price or by name, before the provider's vouchers are copied into the adapter.
     */
    private void filterVouchersByProvider(int providerId, boolean hideSearch) {
        if (providerId == 0) {
            return;
        }
        if (this.session.isSortEnabled()) {
            Collections.sort(this.vouchers, (first, second) -> compareByPrice((Product2) first, (Product2) second));
        } else {
            Collections.sort(this.vouchers, (first, second) -> compareByName((Product2) first, (Product2) second));
        }
        if (hideSearch) {
            closeSearch();
        }
        // Re-attaches the current provider adapter so the dropdown shows the full set that was
        // built last.
        this.providerInput.setAdapter(this.providerAdapter);
        this.productAdapter.clearItems();
        for (int i = 0; i < this.vouchers.size(); i++) {
            if (((Product2) this.vouchers.get(i)).getProviderId() == providerId) {
                this.productAdapter.addItem((Product2) this.vouchers.get(i));
            }
        }
        // The tools row is changed only when search is closed; it is shown only if the provider
        // has vouchers.
        if (this.searchButton.getVisibility() == View.VISIBLE) {
            this.toolsLayout.setVisibility(this.productAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private static int compareByName(Product2 first, Product2 second) {
        return first.getName().compareTo(second.getName());
    }

    /**
     * Ascending by price: a 5000 voucher against a 10000 one gives a negative result, so the
     * cheaper one comes first.
     */
    private static int compareByPrice(Product2 first, Product2 second) {
        return first.getPrice() - second.getPrice();
    }

    /**
     * Maps the touch to a text offset through the session and checks for a URLSpan there; "tos"
     * and "privacy-policy" open in-app dialogs and any other URL goes to openLink.
     */
    private View.OnTouchListener createLinkTouchListener(final TextView textView) {
        return new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                CharSequence text = textView.getText();
                int offset = OrderActivity.this.session.offsetForTouch(textView, motionEvent.getX(), motionEvent.getY());
                URLSpan[] spans = ((Spanned) text).getSpans(offset, offset, URLSpan.class);
                if (spans.length > 0) {
                    if (spans[0].getURL().equals("tos")) {
                        new TermsBottomSheetDialog(OrderActivity.this, true).setListener(new TermsBottomSheetDialog.TermsListener() {
                            @Override
                            public void onAgree() {
                            }

                            @Override
                            public void onDisagree() {
                                // Refusing the terms exits the app only when location is required
                                // for the order page.
                                if (OrderActivity.this.locationMessages.getOrderPage().isRequired()) {
                                    ExitActivity.exit(OrderActivity.this.appContext);
                                }
                            }
                        }).show();
                    } else if (spans[0].getURL().equals("privacy-policy")) {
                        new PrivacyPolicyDialog(OrderActivity.this, true).setListener(new PrivacyPolicyDialog.PrivacyPolicyListener() {
                            @Override
                            public void onAgree() {
                            }

                            @Override
                            public void onDisagree() {
                                if (OrderActivity.this.locationMessages.getOrderPage().isRequired()) {
                                    ExitActivity.exit(OrderActivity.this.appContext);
                                }
                            }
                        }).show();
                    } else {
                        OrderActivity.this.session.openLink(spans[0].getURL());
                    }
                    // A touch on a link returns false; any other touch returns true and is
                    // consumed.
                    return false;
                }
                return true;
            }
        };
    }

    @Override
    public void onScanResult(Result result) {
        this.targetField.setText(result.getText());
        BottomSheetDialog bottomSheetDialog = this.scannerSheet;
        if (bottomSheetDialog != null) {
            bottomSheetDialog.dismiss();
        }
    }

    /**
     * Clearing scanner keeps onResume from restarting a camera whose sheet is closed.
     */
    private void onScannerDismissed(DialogInterface dialogInterface) {
        BarcodeScannerView scannerView = this.scanner;
        if (scannerView != null) {
            scannerView.stopCamera();
            this.scanner = null;
        }
    }

    /**
     * The path used when location is not needed: the parked order is sent directly.
     */
    private void pushSessionParams() {
        Checkout checkout = this.pendingCheckout;
        if (checkout != null) {
            checkout.submitRequest(this.checkoutParams);
        }
    }
}
