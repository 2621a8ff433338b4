/*
 * Shows the user's favourite vouchers as a paged list. The ids are read once from the local
 * favorites table and then fetched from the API ten at a time whenever the scroll view reaches its
 * bottom; each reply's records are appended to a GridProductAdapter. Rows can be swiped away with
 * an undo snackbar, deleted all at once, or bought through a Checkout, and any ids the API no
 * longer returns are removed from the table. voucherIds holds the full ordered id list and
 * loadedIds holds only the current page, while currentPage, pageCount and loading decide when the
 * next request may start. Refresh and delete-all both restart the activity from its own intent.
 */
package com.w38s;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.rpulsaonline.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import app.adapters.GridProductAdapter;

import app.config.Product2;

import app.home.dialogs.AppAlertDialogBuilder;
import app.home.dialogs.Checkout;
import dialogs.AlertHelper;

import utils.ApiClient;
import util.DatabaseHelper;
import utils.MenuNavigator;
import util.SwipeDecorator;
import utils.ToastHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesActivity extends ContactPickerActivity {
    /**
     * Holds every favourite voucher id in table order as Integer values, filled once by
     * loadFavoriteIds.
     */
    ArrayList voucherIds = new ArrayList();
    /**
     * Holds the ids of the most recently requested page only; its last element marks where the
     * next page starts in voucherIds.
     */
    ArrayList loadedIds = new ArrayList();
    int pageSize = 10;
    int currentPage = 1;
    int pageCount = 0;
    /**
     * True while a page request is in flight, so further scrolling does not start a second
     * request.
     */
    boolean loading = false;
    /**
     * The next page loads once the last visible position is within this many items of the end.
     */
    int prefetchThreshold = 1;
    int totalItemCount = 0;
    int lastVisiblePosition = 0;

    RecyclerView recyclerView;

    GridLayoutManager layoutManager;
    GridProductAdapter adapter;
    ProgressBar progressBar;
    BottomNavigationView bottomNav;
    ApiClient api;
    SQLiteDatabase database;

    /**
     * Voucher id whose deletion waits behind the undo snackbar; 0 means nothing is deleted when
     * the snackbar closes.
     */
    int undoVoucherId;

    public void menuClickListener(MenuItem item) {
        MenuNavigator.navigate(this, item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorites_activity);
        // Without a stored username and token, the user is sent to login and nothing else is set
        // up.
        if (session.getUsername().isEmpty() || session.getToken().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        api = new ApiClient(this);
        overridePendingTransition(0, 0);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DatabaseHelper dbHelper = new DatabaseHelper(appContext);
        database = dbHelper.getReadableDatabase();

        // Count/show items
        long count = DatabaseUtils.queryNumEntries(database,"favorites");
        // The double cast keeps the division fractional so Math.ceil rounds a partial page up: 23
        // rows give 3 pages. With zero rows pageCount is 0, and onScrollBottom never loads more.
        pageCount = (int)Math.ceil((double) count / pageSize);
        if (count == 0) {
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
            findViewById(R.id.nestedScrollView).setVisibility(View.GONE);
        }

        bottomNav = findViewById(R.id.navigation_bottom);
        // hide_bottom_menu defaults to false, so the bottom menu shows unless the config hides it.
        // When it is hidden, the toolbar's up arrow acts as back.
        boolean useBottomMenu = !(boolean) session.getConfigValue(
                "hide_bottom_menu", false
        );
        if (useBottomMenu) {
            Menu menu = bottomNav.getMenu();
            MenuItem item = menu.findItem(R.id.navb_favorite);
            item.setChecked(true);
            for (int i = 0; i < menu.size(); i++) {
                applyTitleFont(menu.getItem(i));
            }
        } else {
            toolbar.setNavigationOnClickListener(v -> onNavigationClicked(v));
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            bottomNav.setVisibility(View.GONE);
        }
        progressBar = findViewById(R.id.progressBar);
        SwipeRefreshLayout refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(() -> onRefresh());
        NestedScrollView scrollView = findViewById(R.id.nestedScrollView);

        recyclerView = findViewById(R.id.recyclerView);
        // The layout follows the stored show-image preference; the options menu can swap it later.
        layoutManager = session.createProductLayoutManager(session.shouldShowProductImage());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new GridProductAdapter(this);
        adapter.setSelectable(true);
        adapter.setMoreListener(new FavoritesListener(this));
        adapter.setListener(new GridProductAdapter.ProductListener() {
            @Override
            public void onProductClick(int position) {
                Intent intent = new Intent(appContext, ProductDetailsActivity.class);
                intent.putExtra("productModel", adapter.getItem(position));
                startActivity(intent);
            }

            @Override
            public void onBuyClick(int position) {
                Checkout checkout = new Checkout(FavoritesActivity.this);
                checkout.setVoucher(adapter.getItem(position));
                // No phone number or customer id is preset, so the user enters or picks them
                // inside the checkout.
                checkout.setPhoneNumber(null);
                checkout.setCustomerId(null);
                checkout.setListener(new Checkout.CheckoutListener() {
                    // Only the picked phone is written into the field; the contact name and photo
                    // are not used.
                    private void applyCustomerContact(TextInputEditText customerInput, String phone, String name, String photoUri) {
                        setTextAtEnd(customerInput, phone);
                    }

                    private void applyPhoneContact(TextInputEditText phoneInput, String phone, String name, String photoUri) {
                        setTextAtEnd(phoneInput, phone);
                    }



                    @Override
                    public void pickCustomerContact(TextInputEditText customerInput) {
                        pickContactFor(
                                customerInput,
                                (phone, name, photoUri) -> applyCustomerContact(customerInput, phone, name, photoUri)
                        );
                    }

                    @Override
                    public void pickPhoneContact(TextInputEditText phoneInput) {
                        pickContactFor(
                                phoneInput,
                                (phone, name, photoUri) -> applyPhoneContact(phoneInput, phone, name, photoUri)
                        );
                    }

                    @Override
                    public void onDispatch(Checkout checkout, Map param) {
                        // Checkout both collects and submits the request; the activity adds
                        // nothing to the parameters.
                        checkout.submitRequest(param);
                    }

                    @Override
                    public void onTransactionComplete(int trxId, String data) {
                        Intent intent = new Intent(appContext, TransactionDetailsActivity.class);
                        intent.putExtra("id", trxId);
                        if (data != null) {
                            intent.putExtra("data", data);
                        }
                        startActivity(intent);
                        // Favorites is finished so that going back from the transaction details
                        // does not return here.
                        finish();
                    }

                    @Override
                    public void showError(String message) {
                        AlertHelper.show(appContext, message, false);
                    }
                });
                checkout.advance();
            }
        });
        recyclerView.setAdapter(adapter);
        setupSwipeToDelete();

        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            onScrollBottom(v, scrollX, scrollY, oldScrollX, oldScrollY);
        });

        // The ids must be loaded first, because loadNextPage returns early when voucherIds is
        // empty.
        loadFavoriteIds();
        loadNextPage();

        Map param = session.buildRequestParams();
        // A separate request whose only effect here is to drop the cached custom bottom menu on
        // success.
        api.request(session.getApiUrl("get"), param, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {

            }

            @Override
            public void onSuccess(String responseBody) {
                try {
                    JSONObject response = new JSONObject(responseBody);
                    if (response.getBoolean("success")) {
                        session.getPrefs().edit().remove("custom_bottom_menu").apply();
                    }
                } catch (JSONException igny) {}
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The show and hide entries take turns: only the one that changes the current preference
        // is visible. Each click swaps them, stores the preference and rebuilds the layout
        // manager.
        if (session.shouldShowProductImageButton()) {
            MenuItem showImages = menu.add(getString(R.string.show_images));
            showImages.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItem hideImages = menu.add(getString(R.string.hide_images));
            hideImages.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

            showImages.setOnMenuItemClickListener(menuItem -> {
                showImages.setVisible(false);
                hideImages.setVisible(true);
                session.setShowProductImage(true);
                ToastHelper.make(appContext, getString(R.string.image_showing), Toast.LENGTH_SHORT, ToastHelper.STYLE_INFO).show();
                layoutManager = session.createProductLayoutManager(true);
                recyclerView.setLayoutManager(layoutManager);
                adapter.setGridMode(true);
                return true;
            });

            hideImages.setOnMenuItemClickListener(menuItem -> {
                hideImages.setVisible(false);
                showImages.setVisible(true);
                session.setShowProductImage(false);
                ToastHelper.make(appContext, getString(R.string.image_hidden), Toast.LENGTH_SHORT, ToastHelper.STYLE_INFO).show();
                layoutManager = session.createProductLayoutManager(false);
                recyclerView.setLayoutManager(layoutManager);
                adapter.setGridMode(false);
                return true;
            });

            if (session.shouldShowProductImage()) {
                showImages.setVisible(false);
            } else {
                hideImages.setVisible(false);
            }
        }
        menu.add(getString(R.string.delete_all)).setOnMenuItemClickListener(item ->
                onDeleteAllSelected(item)
        );
        return true;
    }

    private boolean onDeleteAllSelected(MenuItem item) {
        confirmDeleteAll();
        return true;
    }

    private void restoreFavorite(int position, Product2 product, View v) {
        // Clearing the pending id stops onDismissed from deleting the row, and the product goes
        // back to its old position.
        undoVoucherId = 0;
        adapter.insertItem(position, product);
    }

    private void showDeleteUndo(int position, View view) {
        // The row leaves the adapter at once, but it stays in the table until the snackbar is
        // dismissed without an undo.
        Product2 deleteItem = adapter.getItem(position);
        adapter.removeItem(position);
        final Snackbar snackbar = Snackbar.make(view, R.string.deleted_from_favorites, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.cancel, v -> restoreFavorite(position, deleteItem, v));
        snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                // The snackbar also dismisses after its action is pressed, so the zero check is
                // what tells an undo apart from a timeout or a swipe.
                if (undoVoucherId != 0) {
                    database.delete("favorites", "voucher_id="+undoVoucherId, null);
                    if (DatabaseUtils.queryNumEntries(database, "favorites") == 0) {
                        findViewById(R.id.empty).setVisibility(View.VISIBLE);
                    }
                }
                bottomNav.animate().translationY(0).alpha(1.0f).setListener(null);
            }

            @Override
            public void onShown(Snackbar snackbar) {
                super.onShown(snackbar);
                // The id is recorded when the snackbar appears. The bottom navigation slides down
                // by its own height so it does not cover the snackbar, and it slides back on
                // dismiss.
                undoVoucherId = deleteItem.getId();
                bottomNav.animate().translationY(bottomNav.getHeight()).alpha(1.0f).setListener(null);
            }
        });
        snackbar.setActionTextColor(Color.YELLOW);
        snackbar.show();
    }

    private void setupSwipeToDelete() {
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
            new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    // Dragging is disabled; only left or right swipes are handled.
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                    showDeleteUndo(viewHolder.getAdapterPosition(), viewHolder.itemView);
                }

                @Override
                public void onChildDraw(Canvas c, RecyclerView recyclerView,
                               RecyclerView.ViewHolder viewHolder, float dX, float dY,
                               int actionState, boolean isCurrentlyActive) {
                    // Draws a danger-coloured background with a delete icon behind the row, then
                    // applies the default swipe translation.
                    new SwipeDecorator.Builder(
                            appContext, c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                            .withBackgroundColor(ContextCompat.getColor(appContext, R.color.danger))
                            .withIcon(R.drawable.ic_delete_forever_white_24dp)
                            .enable()
                            .decorate();
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private void confirmDeleteAll() {
        new AppAlertDialogBuilder(appContext)
                .withTitleRes(R.string.delete_all)
                .setMessage(getString(R.string.clear_favorite_message))
                .setNegativeButton(R.string.no, (d, w) -> onDeleteAllCancelled(d, w))
                .setPositiveButton(R.string.yes, (d, w) -> deleteAllFavorites(d, w))
            .show();
    }

    private static void onDeleteAllCancelled(DialogInterface d, int w) {}

    private void deleteAllFavorites(DialogInterface d, int w) {
        // Every row is deleted with no undo, and the activity then restarts so it shows the empty
        // state.
        database.delete("favorites", null, null);
        ToastHelper.make(appContext,
                getString(R.string.favorites_deleted_all),
                Toast.LENGTH_SHORT,
                ToastHelper.STYLE_SUCCESS).show();
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        startActivity(intent);
        finish();
    }

    private void onNavigationClicked(View view) {
        onBackPressed();
    }

    private void loadFavoriteIds() {
        // Rows are sorted by last_order ascending, then by id descending; this order decides which
        // vouchers land on which page.
        Cursor cursor = database.rawQuery("select * from favorites order by last_order, id desc", null);
        int rowCount = cursor.getCount();
        cursor.moveToFirst();
        // An empty cursor gives a rowCount of 0, so the loop never reads from it.
        for(int ctr = 0; ctr < rowCount; ctr++) {
            voucherIds.add(cursor.getInt(cursor.getColumnIndex("voucher_id")));
            cursor.moveToNext();
        }
        cursor.close();
    }

    private void loadNextPage()
    {
        if (voucherIds.isEmpty()) return;
        int idx = 0;
        if (!loadedIds.isEmpty()) {
            // The next page starts right after the last id of the previous page. With pageSize 10,
            // the first call takes indexes 0-9 and the second starts at 10.
            idx = voucherIds.indexOf(loadedIds.get(loadedIds.size() - 1)) + 1;
            loadedIds.clear();
        }
        int total = voucherIds.size();
        StringBuilder ids = new StringBuilder();
        // Collects up to pageSize ids; fewer remain near the end, so 23 ids give a last page of
        // indexes 20-22. Each id is preceded by a comma, so the parameter reads like ",5,8,9".
        for (int i = idx; i < idx + pageSize; i++) {
            if (i < total) {
                if (loadedIds.size() < pageSize) {
                    loadedIds.add((Integer) voucherIds.get(i));
                    ids.append(",");
                    ids.append(voucherIds.get(i));
                } else {
                    break;
                }
            }
        }

        Map param = session.buildRequestParams();
        // The id list goes to the vouchers_by_id part of the combined get request.
        param.put("requests[vouchers_by_id][id]", ids.toString());
        api.request(session.getApiUrl("get"), param, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String responseBody) {
                // The placeholder shimmer belongs to the first page only, so only that reply hides
                // it.
                if (currentPage == 1) {
                    ShimmerFrameLayout shimmer = findViewById(R.id.shimmer);
                    shimmer.stopShimmer();
                    shimmer.setVisibility(View.GONE);
                }
                try {
                    JSONObject response = new JSONObject(responseBody);
                    if (response.getBoolean("success")) {
                        JSONObject vouchers = response.getJSONObject("vouchers_by_id");
                        if (vouchers.getBoolean("success")) {
                            JSONArray data = vouchers.getJSONArray("results");
                            Map<String, String> descList = new HashMap();
                            // Starts from this page's ids and drops each one the API returns.
                            // Whatever remains no longer exists on the server and is deleted from
                            // the table.
                            ArrayList missingIds = new ArrayList(loadedIds);
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject object = data.getJSONObject(i);
                                // The Integer cast makes remove match the value rather than treat
                                // it as an index.
                                missingIds.remove((Integer) object.getInt("id"));
                                if (object.has("description")) {
                                    descList.put(
                                            String.valueOf(object.getInt("id")),
                                            object.getString("description")
                                    );
                                }
                                Product2 obj = Product2.fromJson(appContext, object);
                                adapter.addItem(obj);
                            }
                            for (Object id : missingIds) {
                                database.delete("favorites", "voucher_id=" + id, null);
                            }
                            // Descriptions are cached in the session only when at least one record
                            // carried one.
                            if (!descList.isEmpty()) {
                                session.saveVouchersDescription(descList);
                            }
                        } else {
                            AlertHelper.show(appContext, response.getJSONObject("vouchers_by_id").getString("message"), false);
                        }
                    } else {
                        AlertHelper.show(appContext, response.getString("message"), false);
                    }
                } catch (JSONException e) {
                    AlertHelper.show(appContext, Objects.requireNonNull(e.getMessage()), false);
                }
                // Clearing loading and restoring the bottom navigation runs after every outcome,
                // so scrolling can request the next page again.
                loading = false;
                bottomNav.animate().translationY(0).alpha(1.0f).setListener(null);
                progressBar.setVisibility(View.GONE);
            }
            @Override
            public void onError(String message) {
                if (currentPage == 1) {
                    ShimmerFrameLayout shimmer = findViewById(R.id.shimmer);
                    shimmer.stopShimmer();
                    shimmer.setVisibility(View.GONE);
                }
                AlertHelper.show(appContext, message, false);
                loading = false;
                bottomNav.animate().translationY(0).alpha(1.0f).setListener(null);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void onRefresh() {
        // Relaunches the activity from its own intent with an empty animation extra and finishes
        // this instance, which rebuilds the list from the table.
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        startActivity(intent);
        finish();
    }

    private void onScrollBottom(NestedScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        View view = scrollView.getChildAt(0);
        int diff = view.getMeasuredHeight() - scrollView.getMeasuredHeight();
        // Only an exact match with the scrollable height counts as the bottom.
        if (scrollY == diff) { // Bottom scroll...
            totalItemCount = layoutManager.getItemCount();
            lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            // Needs a remaining page, no request in flight, and the last visible item within
            // prefetchThreshold of the end. For example, 10 items with position 9 visible give 10
            // <= 10, so the next page loads.
            if (currentPage < pageCount && !loading && totalItemCount <= lastVisiblePosition + prefetchThreshold) {
                loading = true;
                // currentPage is advanced before the request. loadNextPage finds its own start
                // from loadedIds, not from currentPage.
                currentPage++;
                loadNextPage();
                progressBar.setVisibility(View.VISIBLE);
                bottomNav.animate().translationY(bottomNav.getHeight()).alpha(1.0f).setListener(null);
            }
        }
    }
}
