/*
 * Shows vouchers in pages, taking their ids from a bracketed, comma-separated "product" extra.
 * onCreate splits the ids and computes pageCount, and loadNextPage then fetches up to pageSize ids
 * per request from the "get" endpoint. The results are added to the adapter as Product2 items, and
 * any descriptions are saved to the session. Reaching the bottom of the scroll view loads the next
 * page when pages remain and no load is running. The shared loading, pageNumber and lastIndex
 * fields track progress and are rolled back on error.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.GridProductAdapter;
import app.config.Product2;
import app.home.dialogs.Checkout;
import dialogs.AlertHelper;
import utils.ApiClient;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.rpulsaonline.app.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductChoicesActivity extends ContactPickerActivity {

    GridLayoutManager layoutManager;
    RecyclerView recyclerView;
    ApiClient apiClient;
    GridProductAdapter adapter;
    /**
     * Raw list of id strings built with Arrays.asList in onCreate, so it is fixed-size.
     */
    List voucherIds;
    /**
     * Number of ids put into the current request; the error path uses it to rewind lastIndex.
     */
    int batchCount = 0;
    /**
     * Index of the last id sent so far. A value of 0 means the next batch starts at index 0.
     */
    int lastIndex = 0;
    int pageSize = 10;
    /**
     * Starts at 1 for the load made from onCreate; onScrolled increments it before each later
     * load.
     */
    int pageNumber = 1;
    /**
     * Total number of pages, e.g. 23 ids with pageSize 10 gives 3.
     */
    int pageCount = 0;
    /**
     * Set before a load and cleared when it ends, so scrolling cannot start overlapping requests.
     */
    boolean loading = false;
    int prefetchThreshold = 1;
    /**
     * Despite its name, onScrolled stores the layout manager's item count here.
     */
    int firstVisibleItem = 0;
    int lastVisibleItem = 0;

    private void loadNextPage() {

        // Reset first so the count covers only the batch being built now.
        batchCount = 0;

        int voucherSize = voucherIds.size();

        // An empty id list sends no request.
        if (voucherSize == 0) return;

        int startIndex = 0;

        // Continue after the last id sent in the previous batch
        if(lastIndex > 0) startIndex = lastIndex + 1;

        // For example, lastIndex 9 gives startIndex 10 and endIndex 20.
        int endIndex = startIndex + pageSize;

        StringBuilder stringBuilder = new StringBuilder();

        // The loop stops at endIndex, at the end of the list, or after pageSize ids, whichever
        // comes first. Each id is appended with a leading comma, e.g. ",12,34,56".
        for (int index = startIndex; index < endIndex && (index < voucherSize && batchCount < pageSize); index++, batchCount++) {
            lastIndex = index;
            stringBuilder.append(",").append(voucherIds.get(index));
        }

        Map<String, String> params = session.buildRequestParams();

        params.put("requests[vouchers_by_id][id]", stringBuilder.toString());

        apiClient.request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String errorMessage) {

                // Rewinds so a retry resends the same batch. For example, a failed batch of
                // indexes 10 to 19 leaves lastIndex 19, which becomes 9, and the retry starts at
                // 10. After a failed first page, lastIndex goes negative and the retry restarts at
                // 0.
                lastIndex -= batchCount;

                // The post-decrement compares the old value. A failed first page hides the shimmer
                // and leaves pageNumber at 0. A later failure undoes the increment made in
                // onScrolled.
                if (pageNumber-- == 1) {

                    ShimmerFrameLayout shimmer = findViewById(R.id.shimmer);

                    shimmer.stopShimmer();

                    shimmer.setVisibility(View.GONE);
                }

                AlertHelper.show(appContext, errorMessage, false);

                loading = false;

                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String result) {

                try {

                    JSONObject jsonObject = new JSONObject(result);

                    if (jsonObject.getBoolean("success")) {

                        // The nested "vouchers_by_id" block carries its own success flag and
                        // message, which are checked separately from the top-level ones.
                        if (jsonObject.getJSONObject("vouchers_by_id").getBoolean("success")) {

                            JSONArray jsonArray = jsonObject.getJSONObject("vouchers_by_id").getJSONArray("results");

                            Map<String, String> descriptions = new HashMap<>();

                            for (int index = 0; index < jsonArray.length(); index++) {

                                JSONObject resultObject = jsonArray.getJSONObject(index);

                                if(resultObject.has("description")){

                                    // Descriptions are keyed by the voucher id as a string; items
                                    // without one are still added.
                                    descriptions.put(String.valueOf(resultObject.getInt("id")), resultObject.getString("description"));
                                }

                                Product2 product = Product2.fromJson(appContext, resultObject);

                                adapter.addItem(product);
                            }

                            // The session is only written when the batch carried at least one
                            // description.
                            if(descriptions.size() > 0) session.saveVouchersDescription(descriptions);

                        } else {

                            AlertHelper.show(appContext, jsonObject.getJSONObject("vouchers_by_id").getString("message"), false);
                        }

                    } else {

                        AlertHelper.show(appContext, jsonObject.getString("message"), false);
                    }

                } catch (JSONException e) {

                    AlertHelper.show(appContext, Objects.requireNonNull(e.getMessage()), false);
                }

                // Reached after success, a server failure message or a parse error, so the guard
                // is always released once the response is handled.
                loading = false;

                // Only the first page shows the shimmer placeholder, so only that load removes it.
                if (pageNumber == 1) {

                    ShimmerFrameLayout shimmer = findViewById(R.id.shimmer);

                    shimmer.stopShimmer();

                    shimmer.setVisibility(View.GONE);
                }

                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        });
    }

    private void restartActivity() {
        // Relaunching with the same intent reloads everything from the first page.
        startActivity(getIntent());
        finish();
    }

    private static void smoothScrollDown(NestedScrollView nestedScrollView) {
        nestedScrollView.pageScroll(View.FOCUS_DOWN);
    }

    private void onScrolled(NestedScrollView scrollView, NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

        // True only when the scroll position is exactly at the bottom, i.e. the child's height
        // minus the viewport height.
        if (scrollY == nestedScrollView.getChildAt(0).getMeasuredHeight() - nestedScrollView.getMeasuredHeight()) {

            firstVisibleItem = layoutManager.getItemCount();
            lastVisibleItem = layoutManager.findLastVisibleItemPosition();

            // For example, pageCount 3, pageNumber 1 and no load running starts page 2. The final
            // check passes when the item count is at most one more than the last visible position.
            if (pageNumber < pageCount && !loading && firstVisibleItem <= lastVisibleItem + prefetchThreshold) {

                loading = true;

                pageNumber += 1;

                ProgressBar progressBar = findViewById(R.id.progressBar);

                progressBar.setVisibility(View.VISIBLE);

                // Posted so the scroll runs after the progress bar becomes visible and is laid
                // out, bringing it into view.
                progressBar.post(() -> smoothScrollDown(scrollView));

                loadNextPage();
            }
        }
    }

    /**
     * Called with the hide-images item first and the show-images item second, so after switching,
     * hide is offered and show is hidden. The third parameter is unused.
     */
    private boolean switchToGrid(MenuItem showListItem, MenuItem showGridItem, MenuItem showGridItem2) {

        session.setShowProductImage(true);

        layoutManager = session.createProductLayoutManager(true);

        recyclerView.setLayoutManager(layoutManager);

        adapter.setGridMode(true);

        showListItem.setVisible(true);

        showGridItem.setVisible(false);

        return true;
    }

    /**
     * Called with the show-images item first and the hide-images item second, so after switching,
     * show is offered and hide is hidden.
     */
    private boolean switchToList(MenuItem showListItem, MenuItem showGridItem, MenuItem showListItem2) {

        session.setShowProductImage(false);

        layoutManager = session.createProductLayoutManager(false);

        recyclerView.setLayoutManager(layoutManager);

        adapter.setGridMode(false);

        showListItem.setVisible(true);

        showGridItem.setVisible(false);

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras are required; without either, the screen leaves before any layout is set.
        if(getIntent().getStringExtra("title") == null || getIntent().getStringExtra("product") == null){
            onBackPressed();
            return;
        }

        setContentView(R.layout.product_choices_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle(getIntent().getStringExtra("title"));

        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String product = getIntent().getStringExtra("product");

        // Drops the first and last characters and splits on ", ", e.g. "[12, 34, 56]" gives "12",
        // "34" and "56". An input of "[]" yields one empty string rather than an empty list.
        voucherIds = Arrays.asList(product.substring(1, product.length() - 1).split(", "));

        pageCount = (int) Math.ceil((double) voucherIds.size() / pageSize);

        apiClient = new ApiClient(this);

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        swipeRefreshLayout.setOnRefreshListener(this::restartActivity);

        NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);

        recyclerView = findViewById(R.id.recyclerView);

        // The initial layout follows the stored show-image preference.
        layoutManager = session.createProductLayoutManager(session.shouldShowProductImage());

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new GridProductAdapter(this);

        adapter.setListener(new GridProductAdapter.ProductListener() {
            @Override
            public void onProductClick(int position) {

                Intent intent = new Intent(appContext, ProductDetailsActivity.class);

                intent.putExtra("productModel", adapter.getItem(position));

                startActivity(intent);
            }

            @Override
            public void onBuyClick(int position) {

                Checkout checkout = new Checkout(ProductChoicesActivity.this);

                checkout.setVoucher(adapter.getItem(position));
                // No phone number or customer id is prefilled for a purchase started from this
                // list.
                checkout.setPhoneNumber(null);
                checkout.setCustomerId(null);

                checkout.setListener(new Checkout.CheckoutListener() {

                    @Override
                    public void onTransactionComplete(int transactionId, String transactionData) {

                        Intent intent = new Intent(appContext, TransactionDetailsActivity.class);
                        intent.putExtra("id", transactionId);

                        if (transactionData != null) intent.putExtra("data", transactionData);

                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onDispatch(Checkout checkout, Map<String, String> requestParams) {

                        checkout.submitRequest(requestParams);
                    }

                    @Override
                    public void pickCustomerContact(TextInputEditText firstField) {

                        // Only the first value delivered by the picker is written into the field.
                        pickContactFor(firstField, (text, id, number) -> submitSecondField(firstField, text, id, number));
                    }

                    private void submitSecondField(TextInputEditText firstField, String text, String id, String number) {

                        setTextAtEnd(firstField, text);
                    }

                    @Override
                    public void pickPhoneContact(TextInputEditText secondField) {

                        pickContactFor(secondField, (text, id, number) -> submitFirstField(secondField, text, id, number));
                    }

                    private void submitFirstField(TextInputEditText secondField, String text, String id, String number) {

                        setTextAtEnd(secondField, text);
                    }

                    @Override
                    public void showError(String errorMessage) {
                        AlertHelper.show(appContext, errorMessage, false);
                    }
                });

                // The listener is attached before advance is called.
                checkout.advance();
            }
        });

        recyclerView.setAdapter(adapter);

        // The cast selects the NestedScrollView listener type; the same view reaches onScrolled
        // twice, once captured and once from the callback.
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (nestedScrollView2, scrollX, scrollY, oldScrollX, oldScrollY) ->
                onScrolled(nestedScrollView, nestedScrollView2, scrollX, scrollY, oldScrollX, oldScrollY)
        );

        // Loads the first page while the shimmer shows; the callbacks stop the shimmer.
        loadNextPage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The image toggles are added only when the session allows them.
        if (session.shouldShowProductImageButton()) {

            MenuItem showListItem = menu.add(getString(R.string.show_images));

            showListItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

            MenuItem showGridItem = menu.add(getString(R.string.hide_images));

            showGridItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

            // Only the option that would change the current mode stays visible.
            if (session.shouldShowProductImage()) {

                showListItem.setVisible(false);

            } else {

                showGridItem.setVisible(false);
            }

            showListItem.setOnMenuItemClickListener(item -> switchToGrid(showGridItem, showListItem, item));

            showGridItem.setOnMenuItemClickListener(item -> switchToList(showListItem, showGridItem, item));
        }

        return super.onCreateOptionsMenu(menu);
    }
}
