/*
 * Shows one product's details, with purchase, favorite, sales and review actions. onCreate takes a
 * product passed in the intent, or only its id, then always calls loadProductDetails for the
 * server copy. populateDetails fills the static views once a product is known. The server reply
 * adds images, shipping origin, totals and a description. Tapping the sold or review counts opens
 * a bottom sheet that loads pages of transactions or reviews. Both sheets share the paging fields
 * (currentPage, totalPages, loading) and the progress, list and scroll views, and each opening
 * resets them.
 */
package com.w38s;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.rpulsaonline.app.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.w38s.carouselview.CarouselView;

import java.util.HashMap;
import java.util.Map;

import app.adapters.TestimonialAdapter;
import app.adapters.TransactionAdapter;

import app.carousel.CarouselOffset;
import app.carousel.IndicatorAnimation;

import app.home.dialogs.Checkout;

import app.config.CheckoutInfo;
import app.config.MenuItem2;
import app.config.Product2;
import app.config.ToolbarItem;

import utils.ApiClient;
import util.DatabaseHelper;
import utils.ToastHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ProductDetailsActivity
 * <p>
 * The ProductDetailsActivity class loads the details of product that the user selected.
 * It also can receive 2 (two) kind of arguments:
 * <p>
 * * id            -> product ID to be loaded.
 * * productModel  -> product object
 */

public class ProductDetailsActivity extends ContactPickerActivity {
    ProgressBar progressBar;
    RelativeLayout progressLayout;
    WebView descriptionWebView;
    Product2 product;
    NestedScrollView scrollView;
    TransactionAdapter transactionAdapter;
    TestimonialAdapter reviewAdapter;
    ApiClient apiClient;
    /**
     * Optional draft values from the launching intent, handed on to the checkout dialog; either
     * may be null when the extra is absent.
     */
    String phoneNumber;
    String customerId;
    CarouselView carousel;
    /**
     * Display size in pixels, read once in onCreate; its width sizes both the carousel header and
     * each carousel image.
     */
    Point screenSize;
    RecyclerView recyclerView;
    /**
     * Whether a row for this voucher exists in the local favorites table; set in populateDetails
     * and flipped by toggleFavorite so the button icon and the table stay in step.
     */
    boolean favorite;
    /**
     * Product group found by session.getProductById; populateDetails leaves the screen when the
     * lookup returns null.
     */
    MenuItem2 provider;
    BottomSheetDialog bottomSheetDialog;
    /**
     * First page number of the review and transaction lists; also the page on which the full-sheet
     * progressLayout is hidden.
     */
    private final int defaultPage = 1;
    /**
     * Page last requested in the open sheet; reset to defaultPage each time a sheet opens and
     * raised by one before each further request.
     */
    private int currentPage;
    /**
     * Page count reported by the latest list response; stays 0 until the first page arrives, so no
     * scroll listener asks for more before then.
     */
    private int totalPages;
    /**
     * Counts from the product_details response; a sheet only opens when its count is nonzero.
     */
    private int totalTransactions = 0;
    private int totalReviews = 0;
    /**
     * True while a list page is being requested; the scroll listeners check it so one scroll
     * gesture doesn't queue several requests for the same page.
     */
    private boolean loading;
    /**
     * Scratch values written by the bottom-of-scroll check; they are reset with the other paging
     * state whenever a sheet opens.
     */
    private int lastVisiblePosition;
    private int itemCount;

    /**
     * Plays a fade as the screen closes, the same animation used on entry.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Reads the launch extras, sets up the description WebView and header, then picks the product
     * source. A serialized productModel takes precedence and is shown at once. Otherwise the int
     * extra id is used, and 0 means none was given, so an error toast shows and the screen closes.
     * In both cases loadProductDetails runs, because images, totals and shipping origin come only
     * from the server.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.product_details_activity);

        phoneNumber = getIntent().getStringExtra("phoneNumber");
        customerId = getIntent().getStringExtra("customerId");

        apiClient = new ApiClient(this);
        carousel = findViewById(R.id.carouselView);
        descriptionWebView = findViewById(R.id.webView);
        // A fixed user agent string is sent with description page loads.
        descriptionWebView.getSettings().setUserAgentString("WebView");
        descriptionWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links tapped inside the description go to session.openLink, and returning true
                // keeps the WebView from navigating away from the description.
                session.openLink(url);
                return true;
            }
        });

        // The sales_summary setting defaults to true and hides the whole summary when false.
        // hide_testimonial is read only when the summary is shown, and then hides just the review
        // row.
        if (!(Boolean) session.getConfigValue("sales_summary", true)) {
            findViewById(R.id.salesSummary).setVisibility(View.GONE);
        } else {
            if ((Boolean) session.getConfigValue("hide_testimonial", false)) {
                findViewById(R.id.layoutReview).setVisibility(View.GONE);
            }
        }

        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
        LinearLayout carouselHeader = findViewById(R.id.carouselHeader);

        if (session.isDarkTheme()) {
            // In dark theme the header takes the theme surface color, with black as fallback when
            // the attribute can't be resolved; setForceDarkAllowed exists only from API 29 (Q).
            carouselHeader.setBackgroundColor(MaterialColors.getColor(appContext, R.attr.colorSurface, Color.BLACK));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                descriptionWebView.setForceDarkAllowed(true);
        }

        // Header height is screen width minus one pixel, so the image area is almost square; for
        // example, a 1080 px wide display gives a 1079 px tall header.
        carouselHeader.getLayoutParams().height = screenSize.x - 1;

        int productId;
        if (getIntent().getSerializableExtra("productModel") == null) {
            if (getIntent().getIntExtra("id", 0) == 0) {
                ToastHelper.make(appContext, getString(R.string.error), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                onBackPressed();
                return;
            }
            // Populating product details from remote server.
            productId = getIntent().getIntExtra("id", 0);
        } else {
            // Using the product passed with the intent
            product = (Product2) getIntent().getSerializableExtra("productModel");
            populateDetails();
            productId = product.getId();
        }

        // Runs even when the product came with the intent; in that case onSuccess skips rebuilding
        // it and only adds the server-only fields.
        loadProductDetails(productId);
    }

    /**
     * Adds one overflow item only when the session allows the image toggle. It offers the opposite
     * of the current image preference, so either hide or show appears, never both.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (session.shouldShowProductImageButton()) {
            MenuItem menuItem;
            if (session.shouldShowProductImage()) {
                menuItem = menu.add(getString(R.string.hide_images));
                menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                menuItem.setOnMenuItemClickListener(this::hideImages);
            } else {
                menuItem = menu.add(getString(R.string.show_images));
                menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                menuItem.setOnMenuItemClickListener(this::showImages);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Fills every view that depends only on the product object. The call order matters: it needs
     * product to be set, and it is called either from onCreate or from the first successful server
     * reply. If session.getProductById finds no product group for the product's id, the screen
     * closes before any view is touched.
     */
    private void populateDetails() {
        if ((provider = session.getProductById(product.getProductId())) == null) {
            onBackPressed();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(product.getName());
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(this::onToolbarNavigationClick);

        // A description already stored in the session is shown at once; loadProductDetails later
        // stores the server copy and renders it only if this step left the section hidden.
        String description = session.getVoucherDescription(product.getProductId(), product.getId());

        if (description != null && !description.isEmpty()) {
            findViewById(R.id.description).setVisibility(View.VISIBLE);
            session.loadHtml(this, descriptionWebView, description);
        }
        // The favorite state is the count of favorites rows whose voucher_id matches the product
        // id; any nonzero count counts as favorite.
        SQLiteDatabase database = new DatabaseHelper(this).getReadableDatabase();
        favorite = DatabaseUtils.queryNumEntries(database, "favorites", "voucher_id=" + product.getId(), null) != 0L;
        ImageButton favoriteButton = findViewById(R.id.buttonFavorite);

        if (favorite) {
            favoriteButton.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.ic_favorite_primary_24dp));
        }

        // The same readable database handle is captured by the click listener and used for later
        // inserts and deletes.
        favoriteButton.setOnClickListener(view -> toggleFavorite(database, favoriteButton, view));

        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
        // A transparent expanded title hides the toolbar title while the header is open, so the
        // name appears only in the collapsed bar.
        collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));
        collapsingToolbarLayout.setCollapsedTitleTypeface(getTitleTypeface());
        collapsingToolbarLayout.setExpandedTitleTypeface(getTitleTypeface());

        TextView productName = findViewById(R.id.productName);
        productName.setText(session.getProductById(product.getProductId()).getTitle());
        ((RelativeLayout) productName.getParent()).setOnClickListener(view -> openProductPage(view));

        TextView providerName = findViewById(R.id.providerName);
        providerName.setText(product.getProviderName());

        TextView voucher = findViewById(R.id.voucher);
        voucher.setText(product.getName());

        TextView price = findViewById(R.id.price);
        price.setText(product.getPriceText());

        TextView paymentAmount = findViewById(R.id.paymentAmount);
        paymentAmount.setText(product.getPriceText());

        // Weight is shown only for products with a nonzero shipping value. Values under 1000 print
        // as grams, and larger ones as kilograms to one decimal; for example, 850 gives "850 gr",
        // while 1250 becomes 1.25 and then "1.3 kg" via roundToOneDecimal.
        if (product.getShipping() != 0) {
            TextView weight = findViewById(R.id.weight);
            weight.setText(product.getWeight() < 1000 ? product.getWeight() + " gr" : roundToOneDecimal(product.getWeight() / 1_000d) + " kg");
            weight.setVisibility(View.VISIBLE);
        }

        if (provider != null) {
            TextView labelProviderName = findViewById(R.id.labelProviderName);
            labelProviderName.setText(provider.getDescription());
            ((RelativeLayout) labelProviderName.getParent()).setOnClickListener(view -> openProviderPage(view));
        }

        // The buy label is picked by the first match: a product id starting with rental or sewa,
        // then donasi, then a lowercased voucher name starting with cek or bayar. When none match,
        // the layout's own label stays.
        MaterialButton buttonBuy = findViewById(R.id.buttonBuy);
        if (product.getProductId().startsWith("rental") || product.getProductId().startsWith("sewa")) {
            buttonBuy.setText(R.string.rent);
        } else if (product.getProductId().startsWith("donasi")) {
            buttonBuy.setText(R.string.donation);
        } else if (product.getName().toLowerCase().startsWith("cek")) {
            buttonBuy.setText(R.string.cek);
        } else if (product.getName().toLowerCase().startsWith("bayar")) {
            buttonBuy.setText(R.string.pay);
        }
        buttonBuy.setOnClickListener(view -> openPurchaseDialog(view));
        findViewById(R.id.layoutSold).setOnClickListener(view -> showTransactions(view));
        findViewById(R.id.layoutReview).setOnClickListener(view -> showReviews(view));
    }

    /**
     * Requests product_details for the id from the shared get endpoint. The reply carries two
     * success flags: the top-level one and the one inside product_details. If either is false, its
     * message is shown and the screen closes. A JSON parse error only shows a toast and leaves the
     * screen open. The progress bar is hidden on every outcome.
     */
    private void loadProductDetails(int productId) {
        Map<String, String> params = session.buildRequestParams();
        params.put("requests[product_details][id]", String.valueOf(productId));

        ApiClient client = new ApiClient(this);
        client.request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                ToastHelper.make(appContext, message, Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
            }

            @Override
            public void onSuccess(String response) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getBoolean("success")) {
                        if (obj.getJSONObject("product_details").getBoolean("success")) {
                            JSONObject j = obj.getJSONObject("product_details").getJSONObject("results");

                            // When only an id was passed, this is the first point where a product
                            // exists, so the static views are filled here.
                            if (product == null) {
                                product = Product2.fromJson(appContext, j);
                                populateDetails();
                            }

                            // The shipping row is revealed only for a nonempty shipping_from, with
                            // the {CITY} placeholder in the string resource replaced by that
                            // value.
                            if (!j.getString("shipping_from").isEmpty()) {
                                TextView shippingAddress = findViewById(R.id.shippingAddress);
                                shippingAddress.setText(getString(R.string.shipping_from).replace("{CITY}", j.getString("shipping_from")));
                                ((RelativeLayout) shippingAddress.getParent()).setVisibility(View.VISIBLE);
                            }

                            JSONArray images = j.getJSONArray("images");

                            // The carousel is built only when the image preference is on and at
                            // least one image is listed. Its page count equals the array length,
                            // and each page fetches its own image through loadImage as it is
                            // bound.
                            if (session.shouldShowProductImage() && images.length() > 0) {
                                carousel.setSize(images.length());
                                carousel.setResource(R.layout.product_details_carousel_item);
                                carousel.setAutoPlay(false);
                                carousel.setEnableSnapping(true);
                                carousel.setIndicatorAnimationType(IndicatorAnimation.THIN_WORM);
                                carousel.setCarouselOffset(CarouselOffset.CENTER);
                                carousel.setCarouselViewListener(((view, position) -> loadImage(images, view, position)));
                                carousel.show();
                                carousel.setVisibility(View.VISIBLE);
                            }

                            // These totals gate the sold and review taps; while both stay 0,
                            // showTransactions and showReviews do nothing.
                            totalTransactions = j.getInt("total_transactions");
                            totalReviews = j.getInt("total_reviews");

                            ((TextView) findViewById(R.id.sold)).setText(String.valueOf(totalTransactions));
                            ((TextView) findViewById(R.id.review)).setText(String.valueOf(totalReviews));

                            // A nonempty description is cached in the session under this product
                            // id for the next visit. It is drawn only if populateDetails didn't
                            // already show a cached copy, which avoids rendering it twice.
                            if (!j.getString("description").isEmpty()) {
                                Map<String, String> descriptions = new HashMap<>();
                                descriptions.put(String.valueOf(productId), j.getString("description"));
                                session.saveVouchersDescription(descriptions);

                                LinearLayout description = findViewById(R.id.description);
                                if (description.getVisibility() == View.GONE) {
                                    description.setVisibility(View.VISIBLE);
                                    session.loadHtml(ProductDetailsActivity.this, descriptionWebView, j.getString("description"));
                                }
                            }
                        } else {
                            ToastHelper.make(appContext, obj.getJSONObject("product_details").getString("message"), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                            onBackPressed();
                        }
                    } else {
                        ToastHelper.make(appContext, obj.getString("message"), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                        onBackPressed();
                    }
                } catch (JSONException e) {
                    ToastHelper.make(appContext, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                }
            }

            // Binds carousel page position to entry position in the images array. The path is made
            // absolute by session.absoluteUrl. Picasso shows image_default while loading and
            // image_broken on failure, and a missing array entry also shows image_broken.
            private void loadImage(JSONArray images, View view, int position) {
                ImageView imageView = view.findViewById(R.id.imageView);
                imageView.getLayoutParams().height = screenSize.x - 1;
                try {
                    RequestCreator load = Picasso.get().load(session.absoluteUrl(images.getString(position)));
                    load.placeholder(R.drawable.image_default);
                    load.error(R.drawable.image_broken);
                    load.into(imageView);
                } catch (JSONException e) {
                    imageView.setImageResource(R.drawable.image_broken);
                }
            }
        });
    }

    /**
     * Fetches page currentPage of reviews for this voucher and appends each entry to
     * reviewAdapter. totalPages is updated from the reply's pages value. loading goes back to
     * false on every outcome, so paging can resume after an error.
     */
    private void loadReviews() {
        loading = true;
        Map<String, String> params = session.buildRequestParams();
        params.put("requests[voucher_reviews][id]", String.valueOf(product.getId()));
        params.put("requests[voucher_reviews][page]", String.valueOf(currentPage));

        apiClient.request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                loading = false;
                progressBar.setVisibility(View.GONE);
                // The full-sheet progressLayout covers only the first load; later pages show just
                // the small progressBar.
                if (currentPage == defaultPage) {
                    progressLayout.setVisibility(View.GONE);
                }
                ToastHelper.make(appContext, message, Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
            }

            @Override
            public void onSuccess(String response) {
                if (currentPage == defaultPage) {
                    progressLayout.setVisibility(View.GONE);
                }

                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getBoolean("success")) {
                        JSONArray results = object.getJSONObject("voucher_reviews").getJSONArray("results");
                        totalPages = object.getJSONObject("voucher_reviews").getInt("pages");

                        for (int i = 0; i < results.length(); i++) {
                            JSONObject j = results.getJSONObject(i);

                            CheckoutInfo item = new CheckoutInfo();
                            // Review fields go into CheckoutInfo slots as follows: is_user to
                            // required, name to title, phone to subtitle, message to button label
                            // and date to hint; the adapter reads them back from those slots.
                            item.setRequired(j.getBoolean("is_user"));
                            item.setTitle(j.getString("name"));
                            item.setSubtitle(j.getString("phone"));
                            item.setButtonLabel(j.getString("message"));
                            item.setHint(j.getString("date"));
                            reviewAdapter.addItem(item);
                        }
                    } else {
                        ToastHelper.make(appContext, object.getString("message"), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                    }
                } catch (JSONException e) {
                    ToastHelper.make(appContext, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                }
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Same paging flow as loadReviews, but for voucher_transactions: each row is appended to
     * transactionAdapter and totalPages is taken from the reply.
     */
    private void loadTransactions() {
        loading = true;
        Map<String, String> params = session.buildRequestParams();
        params.put("requests[voucher_transactions][id]", String.valueOf(product.getId()));
        params.put("requests[voucher_transactions][page]", String.valueOf(currentPage));

        apiClient.request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                loading = false;
                progressBar.setVisibility(View.GONE);
                if (currentPage == defaultPage) {
                    progressLayout.setVisibility(View.GONE);
                }
                ToastHelper.make(appContext, message, Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
            }

            @Override
            public void onSuccess(String response) {
                if (currentPage == defaultPage) {
                    progressLayout.setVisibility(View.GONE);
                }

                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getBoolean("success")) {
                        JSONArray results = object.getJSONObject("voucher_transactions").getJSONArray("results");
                        totalPages = object.getJSONObject("voucher_transactions").getInt("pages");

                        for (int i = 0; i < results.length(); i++) {
                            JSONObject j = results.getJSONObject(i);

                            ToolbarItem item = new ToolbarItem();
                            // Transaction fields go into ToolbarItem slots as follows: is_user to
                            // badge, name to icon, phone to label, customer_id to url and date to
                            // icon position.
                            item.setShowBadge(j.getBoolean("is_user"));
                            item.setIcon(j.getString("name"));
                            item.setLabel(j.getString("phone"));
                            item.setUrl(j.getString("customer_id"));
                            item.setIconPosition(j.getString("date"));
                            transactionAdapter.addItem(item);
                        }
                    } else {
                        ToastHelper.make(appContext, object.getString("message"), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                    }
                } catch (JSONException e) {
                    ToastHelper.make(appContext, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                }
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void onToolbarNavigationClick(View view) {
        onBackPressed();
    }

    /**
     * Flips the favorite flag, deletes or inserts the row keyed by the voucher id, then updates
     * the icon and shows a confirmation. An insert stores the product id, provider id and voucher
     * id, so the entry can later be matched to its group and provider.
     */
    private void toggleFavorite(SQLiteDatabase database, ImageButton button, View view) {
        if (favorite) {
            favorite = false;
            database.delete("favorites", "voucher_id=" + product.getId(), null);
            button.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.ic_favorite_border_black_24dp));
            ToastHelper.make(view.getContext(), view.getContext().getString(R.string.deleted_from_favorites), Toast.LENGTH_SHORT, ToastHelper.STYLE_SUCCESS).show();
        } else {
            favorite = true;
            ContentValues values = new ContentValues();
            values.put("product_id", product.getProductId());
            values.put("provider_id", product.getProviderId());
            values.put("voucher_id", product.getId());
            database.insert("favorites", null, values);
            button.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.ic_favorite_primary_24dp));
            ToastHelper.make(view.getContext(), view.getContext().getString(R.string.added_to_favorites), Toast.LENGTH_SHORT, ToastHelper.STYLE_SUCCESS).show();
        }
    }

    /**
     * Opens the session's order screen filtered by this product's group id only.
     */
    private void openProductPage(View view) {
        Intent intent = session.newOrderIntent();
        intent.putExtra("product_id", product.getProductId());
        startActivity(intent);
    }

    /**
     * Like openProductPage, but also passes the provider id so the order screen narrows to this
     * provider.
     */
    private void openProviderPage(View view) {
        Intent intent = session.newOrderIntent();
        intent.putExtra("product_id", product.getProductId());
        intent.putExtra("provider_id", product.getProviderId());
        startActivity(intent);
    }

    /**
     * Hands the product and the draft customer id and phone from the launch intent to the Checkout
     * dialog. advance() is called last, once the voucher, drafts and listener are all set.
     */
    private void openPurchaseDialog(View view) {
        Checkout purchaseDialog = new Checkout(this);
        purchaseDialog.setVoucher(product);
        purchaseDialog.setDraftCustomerId(customerId);
        purchaseDialog.setDraftPhoneNumber(phoneNumber);
        purchaseDialog.setListener(new ActionListener(this));
        purchaseDialog.advance();
    }

    /**
     * Does nothing while the server reported no transactions.
     */
    private void showTransactions(View view) {
        if (totalTransactions != 0) {
            showTransactionsDialog();
        }
    }

    /**
     * Does nothing while the server reported no reviews.
     */
    private void showReviews(View view) {
        if (totalReviews != 0) {
            showReviewsDialog();
        }
    }

    /**
     * Scrolls the sheet down one page and only then advances the page number, so the request below
     * asks for the next page.
     */
    private void loadNextReviewPage() {
        scrollView.pageScroll(View.FOCUS_DOWN);
        currentPage++;
        loadReviews();
    }

    private void loadNextTransactionPage() {
        scrollView.pageScroll(View.FOCUS_DOWN);
        currentPage++;
        loadTransactions();
    }

    /**
     * Stores the preference and restarts this screen with its own intent, so onCreate runs again
     * and the carousel is built from the new setting.
     */
    private boolean showImages(MenuItem item) {
        session.setShowProductImage(true);
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        startActivity(intent);
        finish();
        return true;
    }

    /**
     * Mirror of showImages with the preference turned off; the restarted screen skips the
     * carousel.
     */
    private boolean hideImages(MenuItem item) {
        session.setShowProductImage(false);
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        startActivity(intent);
        finish();
        return true;
    }

    /**
     * Marks loading at once, so further scroll events are ignored, and shows the progress bar. The
     * actual request is posted to run on a later pass of the UI loop, after the bar's visibility
     * change.
     */
    private void requestReviewPage() {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.post(this::loadNextReviewPage);
    }

    private void requestTransactionPage() {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.post(this::loadNextTransactionPage);
    }

    /**
     * Scales by 10, rounds to the nearest whole number and scales back; for example, 1.25 becomes
     * 12.5, which rounds to 13, giving 1.3.
     */
    private double roundToOneDecimal(double value) {
        long factor = (long) Math.pow(10, 1);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Resets the shared paging state and builds a new adapter, so a sheet never shows rows from an
     * earlier opening. The first page is requested before the sheet is shown. The scroll view and
     * the paging listeners are attached in onShow, once the sheet's views exist. requestReviewPage
     * is only reached from those listeners, so scrollView is always set by then.
     */
    private void showReviewsDialog() {
        currentPage = defaultPage;
        loading = false;
        totalPages = 0;
        lastVisiblePosition = 0;
        itemCount = 0;

        View dialogView = View.inflate(appContext, R.layout.product_reviews_dialog, null);
        progressLayout = dialogView.findViewById(R.id.progressLayout);
        progressBar = dialogView.findViewById(R.id.progressBar);
        recyclerView = dialogView.findViewById(R.id.recyclerView);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(appContext);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        reviewAdapter = new TestimonialAdapter();
        recyclerView.setAdapter(reviewAdapter);
        loadReviews();

        bottomSheetDialog = new BottomSheetDialog(appContext);
        bottomSheetDialog.setContentView(dialogView);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                    // Peek height is set to the whole dialog view's height, so the sheet opens
                    // showing all its content instead of a partial peek.
                    behavior.setPeekHeight(dialogView.getHeight());
                }
                scrollView = dialogView.findViewById(R.id.nestedScrollView);
                // Loads the next page once the sheet is scrolled to the bottom
                scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (scrollView, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                    // The bottom is reached when scrollY equals content height minus viewport
                    // height; for example, 2400 minus 800 gives 1600. A new page is asked for only
                    // if pages remain, no request is running, and the last loaded row is visible.
                    if (scrollY == (scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight())) {
                        itemCount = layoutManager.getItemCount();
                        lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                        if (currentPage < totalPages && !loading && itemCount <= (lastVisiblePosition + 1)) {
                            requestReviewPage();
                        }
                    }
                });

                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // Covers a list too short to scroll: if the list is no taller than the
                        // scroll view, the bottom-of-scroll check can't fire, so more pages are
                        // requested from here while any remain.
                        if (currentPage < totalPages && !loading) {
                            if (recyclerView.getHeight() <= scrollView.getHeight()) {
                                requestReviewPage();
                            }
                        }
                    }
                });
                dialogView.findViewById(R.id.close).setOnClickListener(view -> bottomSheetDialog.dismiss());
            }
        });
        bottomSheetDialog.show();
    }

    /**
     * Same flow as showReviewsDialog, but for transactions: it resets the paging state, builds a
     * new TransactionAdapter, loads the first page, and attaches the paging listeners when the
     * sheet is shown.
     */
    private void showTransactionsDialog() {
        currentPage = defaultPage;
        loading = false;
        totalPages = 0;
        lastVisiblePosition = 0;
        itemCount = 0;

        View dialogView = View.inflate(appContext, R.layout.product_transactions_dialog, null);
        progressLayout = dialogView.findViewById(R.id.progressLayout);
        progressBar = dialogView.findViewById(R.id.progressBar);
        recyclerView = dialogView.findViewById(R.id.recyclerView);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(appContext);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        transactionAdapter = new TransactionAdapter();
        recyclerView.setAdapter(transactionAdapter);
        loadTransactions();

        bottomSheetDialog = new BottomSheetDialog(appContext);
        bottomSheetDialog.setContentView(dialogView);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                    behavior.setPeekHeight(dialogView.getHeight());
                }
                scrollView = dialogView.findViewById(R.id.nestedScrollView);
                // Loads the next page once the sheet is scrolled to the bottom
                scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (scrollView, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                    // Same bottom-of-scroll test as in the review sheet: content height minus
                    // viewport height equals the final scroll offset. The request fires only if
                    // pages remain, none is loading and the last row is visible.
                    if (scrollY == (scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight())) {
                        itemCount = layoutManager.getItemCount();
                        lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                        if (currentPage < totalPages && !loading && itemCount <= (lastVisiblePosition + 1)) {
                            requestTransactionPage();
                        }
                    }
                });

                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // Requests further pages while the transaction list is too short to fill
                        // the sheet, since no bottom-of-scroll event can occur then.
                        if (currentPage < totalPages && !loading) {
                            if (recyclerView.getHeight() <= scrollView.getHeight()) {
                                requestTransactionPage();
                            }
                        }
                    }
                });
                dialogView.findViewById(R.id.close).setOnClickListener(view -> bottomSheetDialog.dismiss());
            }
        });
        bottomSheetDialog.show();
    }
}
