/*
 * Shows an order screen for one product picked by intent extras: it resolves the product and any
 * preselected providers, sets up two input fields, and groups the product's vouchers into one tab
 * per provider. Vouchers and validator patterns come from the session cache or, when either is
 * empty, from an API call that stores them and rebuilds the tabs. Text typed in the phone field is
 * run against each validator regex, and tabs are shown only for matched providers present in
 * providerNames, so populateProviders must have filled that map before matching can find anything.
 * Scan, speech, contact and date helpers write into targetEditText or a given field. Permission
 * and location dialogs end by submitting or hiding activeSheet with sheetParams when a sheet is
 * set.
 */
package com.w38s;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.rpulsaonline.app.R;
import com.squareup.picasso.Picasso;

import app.adapters.ProductAdapter;
import app.adapters.ProviderPagerAdapter;

import utils.ApiClient;

import com.google.zxing.Result;

import app.config.MenuItem2;
import app.config.PermissionConfig;
import app.config.Product2;

import app.home.dialogs.AppAlertDialogBuilder;
import app.home.dialogs.Checkout;
import app.home.dialogs.PrivacyPolicyDialog;
import app.home.dialogs.TermsBottomSheetDialog;

import dialogs.AlertHelper;
import dialogs.LoadingDialog;

import scanner.BarcodeScannerView;

import app.screens.OrderFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivityV2 extends ContactPickerActivity implements BarcodeScannerView.ScanResultListener {

   /**
    * Tags which launched activity a result belongs to: 1 after opening location settings, 3 after
    * speech recognition; handleActivityResult branches on this value.
    */
   int pendingAction = 0;
   /**
    * Field that receives the next barcode scan or speech result; startInput and startSpeechInput
    * set it before they launch anything.
    */
   EditText targetEditText;

   TextInputEditText customerIdField;
   TextInputEditText phoneField;
   TextInputLayout customerIdLabel;
   TextInputLayout phoneLabel;
   TabLayout tabLayout;
   ViewPager2 pager;
   MenuItem2 product;
   /**
    * Set in populateProviders from the product subtitle; together with isDateMode it picks the end
    * icon shown on the checkout sheet.
    */
   boolean isBarcodeMode;
   boolean isDateMode;
   BottomSheetDialog scanSheet;
   BarcodeScannerView barcodeScanner;
   /**
    * Insertion-ordered map from provider id to optional label, parsed from the "provider_ids"
    * extra; it stays null when that extra is absent, and it both filters the vouchers and orders
    * the tabs.
    */
   LinkedHashMap<String, String> providerHints;
   /**
    * Provider id as a string mapped to the first provider name seen for it; matchProviderByInput
    * drops any matched id that is not a key here.
    */
   HashMap<String, String> providerNames = new HashMap<>();
   ArrayList<Product2> providers;
   /**
    * True when an extra named a provider; populateProviders resets it to false if no loaded
    * voucher has that provider id.
    */
   boolean hasPreselectedProvider = false;
   int selectedProviderId = 0;
   /**
    * Array of validator objects, each with a "regex" string and a "providers" array of integer
    * ids.
    */
   JSONArray validators;
   /**
    * Last normalized input that matched some regex; later input that begins with it skips
    * matching, and it is cleared when nothing matches or after a reload.
    */
   String lastMatchedInput;
   TextWatcher phoneTextWatcher;
   String removedNumber;

   final int stateIdle = 1;
   final int stateBusy = 2;
   final int stateDone = 3;
   int removedPosition = -1;
   PermissionConfig.PermissionRequest2 permissionMessages;
   PermissionConfig.LocationPermission permissionTexts;
   /**
    * Checkout sheet waiting on the location flow; the permission and location handlers either
    * submit it with sheetParams or hide it and set it to null.
    */
   Checkout activeSheet;
   Map sheetParams;

   ActivityResultLauncher<Intent> activityLauncher;
   ActivityResultLauncher<String[]> locationPermissionLauncher;

   /**
    * Adds an always-visible refresh action that reloads balance, validators and vouchers with
    * reload set, so the phone text is re-applied and tabs are matched again.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

      MenuItem refresh=menu.add(R.string.refresh);
      refresh.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
      refresh.setIcon(R.drawable.ic_baseline_refresh_white_24);
      refresh.setOnMenuItemClickListener(item -> {

         loadBalanceAndVouchers(true);

         // Returning false leaves the click unconsumed, so normal menu item handling still runs.
         return false;
      });

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public void onBackPressed() {
      // Plays the slide-right transition on every back navigation, including the early exits from
      // onCreate.
      super.onBackPressed();
      overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);

   }

   /**
    * The scanner reference survives onPause, so a still-open scan sheet gets its handler and
    * camera back when the activity resumes.
    */
   @Override
   protected void onResume() {
      super.onResume();
      if (barcodeScanner != null) {
         barcodeScanner.setResultHandler(this);
         barcodeScanner.startCamera();
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Permission texts are read first because every later permission and location dialog draws
      // its messages from them.
      permissionTexts = session.getPermissions().locationRequest();
      permissionMessages = session.getPermissions().cameraRequest();
      // Both launchers are registered in onCreate because AndroidX requires result registration
      // before the activity reaches the started state.
      activityLauncher = registerForActivityResult(
              new ActivityResultContracts.StartActivityForResult(),
              result -> handleActivityResult(result)
      );

      locationPermissionLauncher = registerForActivityResult(
              new ActivityResultContracts.RequestMultiplePermissions(),
              result -> handlePermissionResults(result)
      );

      overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

      setContentView(R.layout.order_activity_v2);
      Toolbar toolbar = findViewById(R.id.toolbar);

      toolbar.setTitle("");
      setSupportActionBar(toolbar);


      if (getSupportActionBar() != null) {
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);

         toolbar.setNavigationOnClickListener(this::onNavigationClick);
      }

      // The product id comes from the first non-null extra among "product_id", "key" and "id",
      // checked in that order.
      String productId = null;

      if (getIntent().getStringExtra("product_id") != null) {
         productId = getIntent().getStringExtra("product_id");
      } else if (getIntent().getStringExtra("key") != null) {
         productId = getIntent().getStringExtra("key");
      } else if (getIntent().getStringExtra("id") != null) {
         productId = getIntent().getStringExtra("id");
      }

      // With no product id there is nothing to order, so the screen closes at once.
      if (productId == null) {
         onBackPressed();
         return;
      }

      // A non-zero "provider_id" extra takes precedence; "provider_ids" is read only when it is
      // absent or zero.
      if (getIntent().getIntExtra("provider_id", 0) != 0) {
         hasPreselectedProvider = true;
         selectedProviderId = getIntent().getIntExtra("provider_id", 0);
      } else if (getIntent().hasExtra("provider_ids")) {

         // Entries are separated by ';', each one is "id" or "id|label"
         String[] providerIds = getIntent().getStringExtra("provider_ids").split(";");
         // Example: "5|Promo;7" gives {5: "Promo", 7: ""} and selects provider 5. The split limit
         // of 2 keeps any further '|' inside the label, and Integer.parseInt throws if an id is
         // not numeric.
         providerHints = new LinkedHashMap<>();

         for (String id : providerIds) {
            String[] arr = id.split("\\|", 2);

            providerHints.put(arr[0], arr.length > 1 ? arr[1] : "");

            // Only the first entry becomes the selected provider; later entries just add tabs.
            if (selectedProviderId == 0) {
               hasPreselectedProvider = true;
               selectedProviderId = Integer.parseInt(arr[0]);
            }

         }

      }

      // A product id the session does not know also closes the screen.
      product = session.getProductById(productId);
      if (product == null) {
         onBackPressed();
         return;
      }

      // Vouchers are filtered by product id and by the hint map, which may be null.
      providers = session.getVouchersFiltered(product.getId(), providerHints);
      validators = session.getValidators();

      customerIdField = findViewById(R.id.customerID);
      phoneField = findViewById(R.id.phoneNumber);
      customerIdLabel = findViewById(R.id.customerIdLabel);
      phoneLabel = findViewById(R.id.phoneNumberLabel);
      tabLayout = findViewById(R.id.tabs);
      pager = findViewById(R.id.pager);

      // Only afterTextChanged does any work. The watcher detaches itself while matching and
      // reattaches afterwards, so an edit made during matching cannot re-enter it.
      phoneTextWatcher = new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {

         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {


         }

         @Override
         public void afterTextChanged(Editable s) {

            phoneField.removeTextChangedListener(this);

            matchProviderByInput(OrderActivityV2.this.normalizePhone(s.toString()));
            phoneField.addTextChangedListener(this);
         }
      };

      phoneField.addTextChangedListener(phoneTextWatcher);


      // The hints replace the layout's defaults only when the product text is non-empty.
      if (product.getSubtitle() != null && !product.getSubtitle().isEmpty()) {
         customerIdLabel.setHint(product.getSubtitle());
      }

      if (product.getTarget() != null && !product.getTarget().isEmpty()) {
         phoneLabel.setHint(product.getTarget());
      }


      // The caption value sets the customer field type: "number" gives numeric, "email" gives
      // email text, and anything else gives plain text; null keeps the layout's type.
      if (product.getCaption() != null) {
         if (product.getCaption().equals("number")) {
            customerIdField.setInputType(InputType.TYPE_CLASS_NUMBER);
         } else if (product.getCaption().equals("email")) {
            customerIdField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
         } else {
            customerIdField.setInputType(InputType.TYPE_CLASS_TEXT);
         }
      }

      // The color value sets the phone field type: "text" gives plain text, "email" gives email
      // text, and anything else gives numeric; null keeps the layout's type.
      if (product.getColor() != null) {
         if (product.getColor().equals("text")) {
            phoneField.setInputType(InputType.TYPE_CLASS_TEXT);
         } else if (product.getColor().equals("email")) {
            phoneField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
         } else {
            phoneField.setInputType(InputType.TYPE_CLASS_NUMBER);
         }
      }


      // A custom colour is applied to status bar, toolbar and header only in the light theme and
      // only when non-empty; Color.parseColor throws IllegalArgumentException on a string it
      // cannot parse.
      if (!session.isDarkTheme() && getIntent().hasExtra("attr_background_color") && !getIntent().getStringExtra("attr_background_color").isEmpty()) {
         int color = Color.parseColor(getIntent().getStringExtra("attr_background_color"));
         getWindow().setStatusBarColor(color);
         toolbar.setBackgroundColor(color);

         LinearLayout header = findViewById(R.id.header);
         header.setBackgroundColor(color);

      }


      ImageView icon;
      View otherIcon;

      // Two icon views exist; "attr_circle_icon" chooses which one is shown and the other is
      // hidden.
      if (getIntent().getBooleanExtra("attr_circle_icon", false)) {
         icon = findViewById(R.id.iconCircle);
         icon.setVisibility(View.VISIBLE);
         otherIcon = findViewById(R.id.icon);


      } else {
         icon = findViewById(R.id.icon);
         icon.setVisibility(View.VISIBLE);
         otherIcon = findViewById(R.id.iconCircle);

      }

      otherIcon.setVisibility(View.GONE);


      // The icon is shown by default. Its URL is "attr_icon" when that is non-empty, otherwise the
      // session-resolved "/assets/<productId>.png", and a failed load shows the broken-image
      // drawable.
      if (getIntent().getBooleanExtra("attr_show_icon", true)) {

         Picasso picasso = Picasso.get();
         String iconUrl;

         if (getIntent().hasExtra("attr_icon") && !getIntent().getStringExtra("attr_icon").isEmpty()) {
            iconUrl = getIntent().getStringExtra("attr_icon");
         } else {
            iconUrl = session.resolveUrl("/assets/" + (product.getId()) + ".png");
         }


         picasso.load(iconUrl)
                 .error(R.drawable.image_broken)
                 .into(icon);

      } else {
         icon.setVisibility(View.GONE);
      }

      TextView title;

      // The toolbar title is "attr_title" when non-empty, otherwise the product title.
      if (getIntent().hasExtra("attr_title") && !getIntent().getStringExtra("attr_title").isEmpty()) {
         title = findViewById(R.id.title);
         title.setText(getIntent().getStringExtra("attr_title"));
      } else {
         title = findViewById(R.id.title);
         title.setText(product.getTitle());

      }

      // Each field gets three helpers: these views start contact picking, barcode scanning
      // (through the camera permission check) and speech input for the customer field and the
      // phone field.
      findViewById(R.id.c1).setOnClickListener(this::onCustomerIdLookupClick);
      findViewById(R.id.c2).setOnClickListener(this::onPhoneLookupClick);

      findViewById(R.id.s1).setOnClickListener(this::onCustomerIdScanClick);
      findViewById(R.id.s2).setOnClickListener(this::onPhoneScanClick);

      findViewById(R.id.f1).setOnClickListener(this::onCustomerIdSpeechClick);
      findViewById(R.id.f2).setOnClickListener(this::onPhoneSpeechClick);


      // The network is hit only when the cache lacks vouchers or validators; otherwise tabs are
      // built straight from the cache.
      if (providers.isEmpty() || validators.length() <= 0) {
         loadBalanceAndVouchers(false);
      } else {
         populateProviders();
      }

      LinearLayout lastNumbers = findViewById(R.id.lastNumbers);

      // The recent-entries list appears only when it is non-empty. Its header uses the customer
      // field hint when the product has a subtitle, otherwise the phone hint, followed by a fixed
      // suffix.
      ArrayList lastNumberList = session.getLastNumbers(product.getId());

      if (lastNumberList != null && !lastNumberList.isEmpty()) {

         TextView lastNumbersTitle;

         if (product.getSubtitle() != null) {

            lastNumbersTitle = findViewById(R.id.lastNumberTitle);
            lastNumbersTitle.setText(String.format("%s Terakhir", customerIdLabel.getHint()));
         } else {

            lastNumbersTitle = findViewById(R.id.lastNumberTitle);
            lastNumbersTitle.setText(String.format("%s Terakhir", phoneLabel.getHint()));

         }

         RecyclerView recyclerView;
         recyclerView = findViewById(R.id.recyclerView);
         recyclerView.setLayoutManager(new LinearLayoutManager(appContext));
         recyclerView.setItemAnimator(new DefaultItemAnimator());
         recyclerView.setAdapter(new LastNumberAdapter(OrderActivityV2.this, lastNumberList, lastNumbers));

         // This runs on every layout pass, so the list hides whenever the tab bar becomes visible
         // and returns when it is hidden again.
         tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> updateLastNumbersVisibility(lastNumberList, lastNumbers));
      }
   }

   /**
    * Shows the recent-entries list only while the tab bar is not visible; an empty list leaves its
    * visibility unchanged.
    */
   private void updateLastNumbersVisibility(ArrayList lastNumberList, LinearLayout lastNumbers) {
      if (!lastNumberList.isEmpty()) {

         if (tabLayout.getVisibility() == View.VISIBLE) {
            lastNumbers.setVisibility(View.GONE);
         } else {
            lastNumbers.setVisibility(View.VISIBLE);
         }

      }
   }

   /**
    * Forwards sheetParams to the active checkout sheet and does nothing when none is set.
    */
   final void submitActiveSheet() {
      if (activeSheet != null) {
         activeSheet.submitRequest(sheetParams);
      }
   }

   /**
    * Rebuilds providerNames from the current providers and checks whether the preselected provider
    * is among them. If it is, fixed tabs are shown and input matching is switched off; if not, the
    * preselection is cleared. It then sets up field visibility, focus and prefilled values.
    */
   private void populateProviders() {

      providerNames = new HashMap<>();
      boolean hasPreselectedProviderId = false;
      for (int i = 0; i < providers.size(); i++) {
         Product2 product2 = providers.get(i);

         if (product2.getProviderId() == selectedProviderId) {
            hasPreselectedProviderId = true;
         }

         if (!providerNames.containsKey(String.valueOf(product2.getProviderId()))) {
            providerNames.put(String.valueOf(product2.getProviderId()), product2.getProviderName());
         }

      }


      if (hasPreselectedProviderId) {

         // Detaching the watcher keeps phone typing from replacing the fixed provider tabs.
         phoneField.removeTextChangedListener(phoneTextWatcher);

         ArrayList<String> items = new ArrayList<>();

         // With hints, each hint key gets a tab in the order given, even one with no loaded
         // vouchers; without hints, only the selected id gets a tab.
         if (providerHints != null) {
            for (String key : providerHints.keySet()) {
               items.add(String.valueOf(key));
            }
         } else {
            items.add(String.valueOf(selectedProviderId));
         }


         showProviderTabs(items);
      } else {
         // A preselected id with no vouchers falls back to choosing tabs by matching the phone
         // input.
         hasPreselectedProvider = false;
         selectedProviderId = 0;
      }

      LinearLayout customerIdLayout = findViewById(R.id.customerIdLayout);
      LinearLayout phoneLayout = findViewById(R.id.phoneLayout);

      // The customer field shows only when the subtitle is non-null. A case-insensitive "barcode"
      // or "qrcode" in it sets barcode mode; otherwise "tanggal" sets date mode.
      if (product.getSubtitle() != null) {
         customerIdLabel.setHint(product.getSubtitle());
         customerIdLayout.setVisibility(View.VISIBLE);


         if (product.getSubtitle().toLowerCase().contains("barcode") || product.getSubtitle().toLowerCase().contains("qrcode")) {
            isBarcodeMode = true;
         } else if (product.getSubtitle().toLowerCase().contains("tanggal")) {
            isDateMode = true;

         }

         // Focus moves to an input only when no provider was preselected, so preselected tabs stay
         // in view.
         if (!hasPreselectedProvider) {
            customerIdField.requestFocus();
         }

      }

      // When isClickable is false the phone row is hidden, but an empty phone field is still
      // filled from the saved "user_phone" preference before checkout reads it.
      if (!product.isClickable() && phoneField.getText() != null && phoneField.getText().toString().isEmpty()) {
         phoneField.setText(session.getPrefs().getString("user_phone", ""));
      }

      phoneLayout.setVisibility((product.isClickable()) ? View.VISIBLE : View.GONE);

      // When the customer row is the only visible row, its bottom margin is removed.
      if (customerIdLayout.getVisibility() == View.VISIBLE && phoneLayout.getVisibility() == View.GONE) {
         ((LinearLayout.LayoutParams) customerIdLayout.getLayoutParams()).bottomMargin = 0;
      }

      if (!hasPreselectedProvider && phoneLayout.getVisibility() == View.VISIBLE) {
         phoneField.requestFocus();
      }


      // Prefilled "phone" text fires the watcher if it is still attached, so tabs are matched for
      // that number right away.
      if (getIntent().getStringExtra("phone") != null) {
         phoneField.setText(getIntent().getStringExtra("phone"));
      }
      if (getIntent().getStringExtra("customer_id") != null) {
         customerIdField.setText(getIntent().getStringExtra("customer_id"));
      }
   }

   /**
    * Hides tabs and pager first, so an empty list leaves both hidden. Otherwise it builds one
    * OrderFragment per provider id holding that provider's vouchers, attaches the tab mediator,
    * spaces the tabs and shows both views.
    */
   private void showProviderTabs(ArrayList<String> items) {

      pager.setVisibility(View.GONE);
      tabLayout.setVisibility(View.GONE);

      if (items.isEmpty()) {
         return;
      }

      tabLayout.removeAllTabs();

      ProviderPagerAdapter pagerAdapter = new ProviderPagerAdapter(this);

      for (int j = 0; j < items.size(); j++) {

         ArrayList<Product2> providerProducts = new ArrayList<>();
         for (int i = 0; i < providers.size(); i++) {
            Product2 product2 = providers.get(i);
            // Items must be numeric strings; parseInt runs once per voucher and throws on any
            // other text.
            if (product2.getProviderId() == Integer.parseInt(items.get(j))) {
               providerProducts.add(product2);
            }
         }

         // A tap on a voucher inside a tab opens the checkout sheet for it.
         pagerAdapter.addFragment(new OrderFragment(OrderActivityV2.this, providerProducts, (sheet, position, item) -> {

            showProviderSheet(sheet, position, item);

         }), items.get(j), providerNames.get(items.get(j)));
      }

      pager.setOffscreenPageLimit(1);
      pager.setAdapter(pagerAdapter);

      // The mediator calls setTabTitle for each page when it is attached.
      TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(
              tabLayout,
              pager,
              (tab, position) -> setTabTitle(pagerAdapter, tab, position)
      );

      tabLayoutMediator.attach();

      for (int i = 0; i < tabLayout.getTabCount(); i++) {
         // Tab views are the children of the TabLayout's first child. Margins are 16dp on the
         // outer edges and 6dp between tabs: with three tabs, tab 0 gets 16/6, tab 1 gets 6/6 and
         // tab 2 gets 6/16, and a single tab gets 16/6.
         View view = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);
         ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

         int left, right;
         if (tabLayout.getTabCount() == 1 || i == 0) {
            left = dpToPx(16);
            right = dpToPx(6);
         } else if (i == tabLayout.getTabCount() - 1) {
            left = dpToPx(6);
            right = dpToPx(16);
         } else {
            left = dpToPx(6);
            right = dpToPx(6);
         }
         p.setMargins(left, 0, right, 0);
         view.requestLayout();
      }

      tabLayout.setVisibility(View.VISIBLE);
      pager.setVisibility(View.VISIBLE);
   }

   /**
    * Uses the hint label for the tab's provider id when that label exists and is non-empty,
    * otherwise the adapter's page title. For example, with hints {5: "Promo", 7: ""}, tab 5 reads
    * "Promo" and tab 7 reads the adapter title.
    */
   private void setTabTitle(ProviderPagerAdapter pagerAdapter, TabLayout.Tab tab, int position) {
      tab.setCustomView(R.layout.tab_textview2);

      CharSequence providerName;
      if (providerHints != null) {

         String providerId = pagerAdapter.getProviderId(position);
         if (providerId == null || !providerHints.containsKey(providerId) || providerHints.get(providerId) == null) {
            providerName = pagerAdapter.getPageTitle(position);
         } else {
            String label = providerHints.get(providerId);
            Objects.requireNonNull(label);

            providerName = label.isEmpty() ? pagerAdapter.getPageTitle(position) : providerHints.get(providerId);
         }

      } else {
         providerName = pagerAdapter.getPageTitle(position);
      }

      tab.setText(providerName);
   }

   /**
    * Uses the system display density and truncates the result; at density 2.75, 6dp gives 16.5,
    * stored as 16px.
    */
   public int dpToPx(int dp) {
      return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
   }

   private void onPhoneSpeechClick(View view) {
      startSpeechInput(phoneField);
   }

   private void onCustomerIdSpeechClick(View view) {
      startSpeechInput(customerIdField);
   }

   private void onCustomerIdScanClick(View view) {
      startInput(customerIdField);
   }

   private void onPhoneScanClick(View view) {
      startInput(phoneField);
   }

   /**
    * The picked contact's number goes to setTextAtEnd for the phone field; name and photo are
    * ignored.
    */
   private void onPhoneLookupClick(View view) {
      pickContact(this::setPhone);
   }

   private void setPhone(String number, String name, String photoUri) {
      setTextAtEnd(phoneField, number);
   }

   private void onCustomerIdLookupClick(View view) {
      pickContact(this::setCustomerId);
   }

   private void setCustomerId(String number, String name, String photoUri) {
      setTextAtEnd(customerIdField, number);
   }

   /**
    * Creates a fresh scanner view, keeps it in the field and hosts it in a bottom sheet. The
    * camera starts only once the sheet is shown and stops when the sheet is dismissed.
    */
   private void startBarcodeScan() {

      View barcodeScanner = View.inflate(appContext, R.layout.barcode_scanner, null);

      ViewGroup contentFrame = barcodeScanner.findViewById(R.id.content_frame);
      contentFrame.addView(this.barcodeScanner = new BarcodeScannerView(this));

      scanSheet = new BottomSheetDialog(appContext);
      scanSheet.setContentView(barcodeScanner);
      scanSheet.setOnShowListener(this::onScannerSheetShow);
      scanSheet.setOnDismissListener(this::onScannerSheetHide);
      scanSheet.show();

   }

   /**
    * Setting the peek height to the full screen height makes the sheet open fully expanded; the
    * camera starts only if the sheet's container view is found.
    */
   private void onScannerSheetShow(DialogInterface dialog) {

      BottomSheetDialog d = (BottomSheetDialog) dialog;

      FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);

      if (bottomSheet != null) {
         DisplayMetrics displayMetrics = new DisplayMetrics();
         getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
         BottomSheetBehavior.from(bottomSheet).setPeekHeight(displayMetrics.heightPixels);

         barcodeScanner.setResultHandler(this);
         barcodeScanner.startCamera();
      }

   }

   /**
    * Clearing the reference stops onResume from restarting the camera after the sheet has closed.
    */
   private void onScannerSheetHide(DialogInterface dialog) {

      if (barcodeScanner != null) {
         barcodeScanner.stopCamera();
         barcodeScanner = null;
      }

   }

   /**
    * Writes the decoded text into whichever field started the scan, then closes the scan sheet.
    */
   @Override
   public void onScanResult(Result result) {
      targetEditText.setText(result.getText());
      if (scanSheet != null) scanSheet.dismiss();
   }


   /**
    * Shows a non-cancelable loading dialog and asks the "get" endpoint for the balance, the
    * validators and this product's vouchers. On success it caches validators and vouchers, saves
    * the balance string and rebuilds tabs; on failure it shows the error or the server message.
    */
   private void loadBalanceAndVouchers(boolean reload) {

      LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(appContext)
              .setMessage(getString(R.string.please_wait_))
              .setCancelable(false)
              .build();
      loadingDialog.show();

      Map<String, String> params = session.buildRequestParams();
      params.put("requests[0]", "balance");
      params.put("requests[2]", "validators");
      params.put("requests[vouchers][product]", product.getId());

      ApiClient apiClient = new ApiClient(this);

      apiClient.request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
         @Override
         public void onError(String error) {
            loadingDialog.dismiss();
            AlertHelper.show(appContext, error, false);
         }

         @Override
         public void onSuccess(String response) {

            loadingDialog.dismiss();

            try {

               JSONObject result = new JSONObject(response);

               if (result.getBoolean("success")) {

                  if (result.has("validators")) {


                     validators = result.getJSONObject("validators").getJSONArray("results");

                     // The fetched validators are cached in the session and also replace the field
                     // used by matching.
                     session.setValidators(validators);
                  }

                  if (result.has("vouchers")) {

                     session.saveVouchers(product.getId(), result.getJSONObject("vouchers").getJSONArray("results"));

                     // Providers are recomputed from the saved vouchers with the same hint filter
                     // used in onCreate.
                     providers = session.getVouchersFiltered(product.getId(), providerHints);
                  }

                  // The balance must be at balance.results.balance_str; if any part is missing,
                  // getJSONObject or getString throws, and the catch below shows the exception
                  // message.
                  session.getPrefs().edit().putString("balance_str", result.getJSONObject("balance").getJSONObject("results").getString("balance_str")).apply();
                  // Clearing the last match forces the next phone change to run every new regex
                  // again.
                  lastMatchedInput = null;
                  populateProviders();


                  // Re-setting the same text fires the watcher, so a manual refresh re-matches
                  // tabs against the new validators.
                  if (reload && phoneField.getText() != null) {
                     phoneField.setText(phoneField.getText().toString());
                  }

               } else {

                  AlertHelper.show(appContext, result.getString("message"), false);
               }

            } catch (JSONException e) {
               // requireNonNull throws a NullPointerException when the JSON exception has no
               // message.
               AlertHelper.show(
                       appContext,
                       Objects.requireNonNull(e.getMessage()),
                       false
               );
            }

         }
      });
   }

   /**
    * Opens a Checkout for the tapped voucher with the current phone and customer values already
    * filled in. Its favorite callback updates that voucher's availability in the tab's adapter,
    * and the chosen mode adds a scan or calendar end icon.
    */
   private void showProviderSheet(ProductAdapter productAdapter, int position, Product2 item) {

      Checkout sheet = new Checkout(OrderActivityV2.this);

      sheet.setFavoriteListener((index, value) -> {

         applyCheckedState(productAdapter, position, index, value);

      });
      sheet.setSkipCustomerForm(true);
      sheet.setVoucher(item);

      if (phoneField.getText() != null) {
         sheet.setPhoneNumber(phoneField.getText().toString());
      }

      if (customerIdField.getText() != null) {
         sheet.setCustomerId(customerIdField.getText().toString());

         if (isBarcodeMode) {
            sheet.setEndIcon(androidx.core.content.ContextCompat.getDrawable(appContext, R.drawable.ic_crop_free_primary_24dp));
         } else if (isDateMode) {
            sheet.setEndIcon(androidx.core.content.ContextCompat.getDrawable(appContext, R.drawable.ic_date_range_primary_24dp));
         }

      }

      sheet.setListener(new FormCallback(OrderActivityV2.this));
      sheet.advance();

   }

   /**
    * The index argument is unused: this sets the availability flag on the item at the adapter
    * position and hands the item back to the adapter.
    */
   private static void applyCheckedState(ProductAdapter productAdapter, int position, int index, boolean value) {

      Product2 product = productAdapter.getItem(position);
      product.setAvailable(value);
      productAdapter.updateItem(position, product);
   }

   /**
    * Runs every validator regex with find(), so a match anywhere in the input counts. Ids from
    * matching validators that appear in providerNames are collected in order without duplicates.
    * Example: "0812" matching validators with providers [5, 7] and [7] shows tabs 5 and 7.
    */
   private void matchProviderByInput(String value) {

      // Input that only extends the last matched prefix keeps the current tabs
      if (lastMatchedInput != null && value.startsWith(lastMatchedInput)) {
         return;
      }


      try {
         ArrayList<String> matchedIds = new ArrayList<>();
         for (int i = 0; i < validators.length(); i++) {
            JSONObject object = validators.getJSONObject(i);

            Pattern p = Pattern.compile(object.getString("regex"));

            // Any matching validator records the input, even one whose providers are all unknown;
            // in that case the empty-result branch clears it again.
            if (p.matcher(value).find()) {

               lastMatchedInput = value;
               JSONArray validatorProviders = object.getJSONArray("providers");

               for (int j = 0; j < validatorProviders.length(); j++) {

                  String providerId = String.valueOf(validatorProviders.getInt(j));
                  if (providerNames.containsKey(providerId) && !matchedIds.contains(providerId)) {
                     matchedIds.add(providerId);
                  }

               }

            }

         }

         if (!matchedIds.isEmpty()) {
            showProviderTabs(matchedIds);
         } else {

            // With no usable match, tabs and pager are hidden and the prefix is cleared, so the
            // next keystroke runs the full match again.
            pager.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);


            lastMatchedInput = null;
         }


      } catch (JSONException ignored) {
      }

   }

   /**
    * Records the target field. On API 23 and above without camera permission it shows an
    * explanation dialog whose Next button requests the permission; otherwise, including on older
    * versions where the permission is granted at install, it opens the scanner.
    */
   final void startInput(EditText target) {

      targetEditText = target;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            String cameraPermissionMessage = permissionMessages.getRequest();

            View alertView = View.inflate(appContext, R.layout.custom_alert_dialog_message, null);
            TextView message = alertView.findViewById(R.id.message);
            // The two-argument Html.fromHtml exists only from API 24, so older versions use the
            // one-argument form.
            message.setText(Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Html.fromHtml(cameraPermissionMessage) : Html.fromHtml(cameraPermissionMessage, Html.FROM_HTML_MODE_LEGACY));
            message.setOnTouchListener(createLinkTouchListener(message));


            new AppAlertDialogBuilder(appContext)
                    .setCancelable(false)
                    .setTitle(R.string.permission_request)
                    .setView(alertView)
                    .setNegativeButton(R.string.cancel, OrderActivityV2::ignoreCameraDialog)
                    .setPositiveButton(R.string.next, this::requestCameraPermission)
                    .show();


         } else {
            startBarcodeScan();
         }
      } else {
         startBarcodeScan();
      }
   }

   /**
    * Empty handler; the cancel button only dismisses the dialog.
    */
   private static void ignorePermissionDialog(DialogInterface dialog, int id) {

   }

   private static void ignoreCameraDialog(DialogInterface dialog, int id) {

   }

   /**
    * Request code 101 is what onRequestPermissionsResult checks to continue the scan.
    */
   private void requestCameraPermission(DialogInterface dialog, int id) {
      requestPermissions(new String[]{Manifest.permission.CAMERA}, 101);
   }

   /**
    * Only one permission is requested under code 101, so grantResult[0] holds its outcome. On
    * denial with a non-empty rejected text, a dialog offers the app settings; an empty text shows
    * nothing.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult) {
      super.onRequestPermissionsResult(requestCode, permission, grantResult);
      if (requestCode == 101) {
         if (grantResult[0] == PackageManager.PERMISSION_GRANTED) {
            startBarcodeScan();
         } else {

            String rejectMessage = permissionMessages.getRejected();

            if (!rejectMessage.isEmpty()) {


               View alertView = View.inflate(appContext, R.layout.custom_alert_dialog_message, null);
               TextView message = alertView.findViewById(R.id.message);
               message.setText(Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Html.fromHtml(rejectMessage) : Html.fromHtml(rejectMessage, Html.FROM_HTML_MODE_LEGACY));
               message.setOnTouchListener(createLinkTouchListener(message));

               new AppAlertDialogBuilder(appContext)
                       .setCancelable(false)
                       .setTitle(R.string.permission_request)
                       .setView(alertView)
                       .setNegativeButton(R.string.cancel, OrderActivityV2::ignorePermissionDialog)
                       .setPositiveButton(R.string.open_permissions, this::openCameraSettings)
                       .show();

            }
         }
      }
   }


   private void onNavigationClick(View view) {
      onBackPressed();
   }

   /**
    * Opens this app's system details screen. NEW_TASK is needed when starting from a non-activity
    * context, and NO_HISTORY and EXCLUDE_FROM_RECENTS keep that screen out of the back stack and
    * recents.
    */
   private void openCameraSettings(DialogInterface dialog, int id) {
      Intent i = new Intent();
      i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.setData(Uri.parse("package:" + appContext.getPackageName()));
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      appContext.startActivity(i);
   }

   /**
    * The camera stops, but the scanner reference is kept so onResume can restart it while the
    * sheet is open.
    */
   @Override
   protected void onPause() {
      super.onPause();
      if (barcodeScanner != null) {
         barcodeScanner.stopCamera();

      }
   }

   /**
    * Starts free-form speech recognition for the given field; pendingAction 3 tells
    * handleActivityResult to copy the text back.
    */
   private void startSpeechInput(EditText target) {

      targetEditText = target;

      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

      intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

      pendingAction = 3;
      activityLauncher.launch(intent);

   }

   /**
    * Shows a calendar in a dialog; the date listener is bound in the show callback so it can close
    * that dialog.
    */
   final void showDatePicker(EditText target) {

      CalendarView calendarView = new CalendarView(appContext);

      Dialog dialog = new AppAlertDialogBuilder(appContext)
              .setView(calendarView)
              .create();

      dialog.setOnShowListener(d -> bindDatePicker(calendarView, target, d));
      dialog.show();
   }

   private static void bindDatePicker(CalendarView calendarView, EditText target, DialogInterface d) {
      calendarView.setOnDateChangeListener(
              (view, year, month, dayOfMonth) -> onDateSelected(target, d, view, year, month, dayOfMonth)
      );
   }

   /**
    * The calendar month is zero-based, so one is added. Single-digit day and month values get a
    * leading zero, which gives day/month/year text, and the dialog closes after one pick.
    */
   private static void onDateSelected(EditText target, DialogInterface d, CalendarView view, int year, int month, int day) {

      String dayDisplay = String.valueOf(day);
      String monthDisplay = String.valueOf(month + 1);
      String yearDisplay = String.valueOf(year);

      if (dayDisplay.length() == 1) {
         dayDisplay = "0" + dayDisplay;
      }

      if (monthDisplay.length() == 1) {
         monthDisplay = "0" + monthDisplay;
      }

      target.setText(dayDisplay + "/" + monthDisplay + "/" + yearDisplay);

      d.dismiss();
   }

   /**
    * Only the fine-location entry is acted on. Granted leads to the GPS check. Denied shows a
    * dialog when there is rejected text; with no text, the sheet is hidden if the order page
    * requires location and submitted if it does not.
    */
   private void handlePermissionResults(Map result) {

      Set<Map.Entry> set = result.entrySet();

      for (Map.Entry entry : set) {
         String key = (String) entry.getKey();

         if (key.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if ((Boolean) entry.getValue()) {
               checkLocationAndPrompt();
            } else {

               String rejectMessage = permissionTexts.getRejected();

               if (!rejectMessage.isEmpty()) {


                  View alertView = View.inflate(appContext, R.layout.custom_alert_dialog_message, null);
                  TextView message = alertView.findViewById(R.id.message);
                  message.setText(Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Html.fromHtml(rejectMessage) : Html.fromHtml(rejectMessage, Html.FROM_HTML_MODE_LEGACY));
                  message.setOnTouchListener(createLinkTouchListener(message));

                  new AppAlertDialogBuilder(appContext)
                          .setCancelable(false)
                          .setTitle(R.string.permission_request)
                          .setView(alertView)
                          .setNegativeButton(R.string.cancel, this::onPermissionCancel)
                          .setPositiveButton(R.string.open_permissions, this::openAppSettings)
                          .show();

               } else {
                  if (activeSheet != null) {


                     if (permissionTexts.getOrderPage().isRequired()) {
                        activeSheet.hideSheet();
                        activeSheet = null;
                     } else {

                        activeSheet.submitRequest(sheetParams);


                     }

                  }
               }
            }
         }
      }
   }


   /**
    * Hides and drops the active sheet before leaving for the settings screen, so the order does
    * not go through without location.
    */
   private void openAppSettings(DialogInterface dialog, int id) {

      if (activeSheet != null) {
         activeSheet.hideSheet();
         activeSheet = null;
      }

      Intent i = new Intent();
      i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.setData(Uri.parse("package:" + appContext.getPackageName()));
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      appContext.startActivity(i);

   }


   /**
    * Cancelling follows the same rule as a silent denial: a required location hides the sheet, an
    * optional one submits it.
    */
   private void onPermissionCancel(DialogInterface dialog, int id) {
      if (activeSheet != null) {

         if (permissionTexts.getOrderPage().isRequired()) {
            activeSheet.hideSheet();
            activeSheet = null;
         } else {

            activeSheet.submitRequest(sheetParams);


         }

      }
   }

   /**
    * pendingAction 1 re-runs the location check whatever the result code. pendingAction 3 with
    * RESULT_OK puts the first recognized phrase into the field with all whitespace removed, so
    * "0812 3456" becomes "08123456".
    */
   private void handleActivityResult(ActivityResult result) {

      if (pendingAction == 1) {

         checkLocationAndPrompt();

      } else if (pendingAction == 3 && result.getResultCode() == RESULT_OK) {

         Intent intent = result.getData();
         if (targetEditText != null) {
            ArrayList<String> filterWord = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            targetEditText.setText(filterWord.get(0).replaceAll("\\s+", ""));
         }

      }
   }

   /**
    * When GPS is off, a dialog offers the location settings or cancel. When GPS is on, a loading
    * dialog fetches the location and submits the sheet once it closes. Without a LocationManager,
    * the sheet is submitted directly.
    */
   private void checkLocationAndPrompt() {

      LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
      if (lm != null) {

         if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            String inactiveMessage = permissionTexts.getGpsInactiveMessage();

            View alertView = View.inflate(appContext, R.layout.custom_alert_dialog_message, null);
            TextView message = alertView.findViewById(R.id.message);
            message.setText(Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Html.fromHtml(inactiveMessage) : Html.fromHtml(inactiveMessage, Html.FROM_HTML_MODE_LEGACY));
            message.setOnTouchListener(createLinkTouchListener(message));


            new AppAlertDialogBuilder(appContext)
                    .setCancelable(false)
                    .setTitle(R.string.location_service)
                    .setView(alertView)
                    .setNegativeButton(R.string.cancel, this::onLocationCancel)
                    .setPositiveButton(R.string.open_settings, this::openLocationSettings)
                    .show();


         } else {

            LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(appContext)

                    .requestLocation(this, true)

                    .build();

            loadingDialog.setOnDismissListener(this::onSheetDismissed);

            loadingDialog.show();


         }

      } else {
         if (activeSheet != null) {

            activeSheet.submitRequest(sheetParams);
         }

      }

   }

   /**
    * Runs when the location loading dialog closes, whatever its outcome, and submits the pending
    * sheet.
    */
   private void onSheetDismissed(DialogInterface dialogInterface) {

      if (activeSheet != null) {
         activeSheet.submitRequest(sheetParams);
      }

   }

   /**
    * Cancelling the GPS prompt follows the required-or-optional rule used for a denied permission.
    */
   private void onLocationCancel(DialogInterface dialog, int id) {

      if (activeSheet != null) {

         if (permissionTexts.getOrderPage().isRequired()) {
            activeSheet.hideSheet();
            activeSheet = null;
         } else {

            activeSheet.submitRequest(sheetParams);


         }

      }

   }

   /**
    * pendingAction 1 makes the return from the settings screen run the GPS check again.
    */
   private void openLocationSettings(DialogInterface dialog, int id) {
      pendingAction = 1;
      activityLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
   }

   /**
    * Turns the touch point into a character offset and looks for a URLSpan there; the text must be
    * a Spanned, as produced by Html.fromHtml. The "tos" and "privacy-policy" links open in-app
    * dialogs, and any other URL goes to session.openLink. A touch on a link returns false, and any
    * other touch returns true, which consumes it.
    */
   private View.OnTouchListener createLinkTouchListener(TextView message) {
      return new View.OnTouchListener() {
         @Override
         public boolean onTouch(View view, MotionEvent event) {
            Spanned s = (Spanned) message.getText();
            int offset = session.offsetForTouch(message, event.getX(), event.getY());
            URLSpan[] link = s.getSpans(offset, offset, URLSpan.class);
            if (link.length > 0) {

               Dialog dialog;

               if (link[0].getURL().equals("tos")) {

                  dialog = new TermsBottomSheetDialog(OrderActivityV2.this, true)
                          .setListener(new TermsBottomSheetDialog.TermsListener() {
                             @Override
                             public void onAgree() {

                             }

                             @Override
                             public void onDisagree() {

                                // Disagreeing exits the app only when the order page requires
                                // location; otherwise the dialog just closes.
                                if (permissionTexts.getOrderPage().isRequired()) {
                                   ExitActivity.exit(appContext);
                                }
                             }
                          });

               } else if (link[0].getURL().equals("privacy-policy")) {

                  dialog = new PrivacyPolicyDialog(OrderActivityV2.this, true)
                          .setListener(new PrivacyPolicyDialog.PrivacyPolicyListener() {
                             @Override
                             public void onAgree() {

                             }

                             @Override
                             public void onDisagree() {
                                if (permissionTexts.getOrderPage().isRequired()) {
                                   ExitActivity.exit(appContext);
                                }
                             }
                          });

               } else {

                  session.openLink(link[0].getURL());

                  return false;
               }

               dialog.show();

               return false;
            }

            return true;
         }
      };


   }

   /**
    * Holds the divider, name and icon views for one row of the recent-entries list.
    */
   static class LastNumberViewHolder extends RecyclerView.ViewHolder {
      final View divider;
      final TextView name;
      final ImageButton icon;

      LastNumberViewHolder(View view) {
         super(view);
         divider = view.findViewById(R.id.divider);
         name = view.findViewById(R.id.name);
         icon = view.findViewById(R.id.icon);
      }
   }


}
