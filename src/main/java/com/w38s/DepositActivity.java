/*
 * Creates a deposit request and lists past deposits page by page. The first call to `loadData`
 * fetches the deposit terms, the balance and page one of history in one request. The terms fill
 * the payment dropdown and only then wire the submit button. `submitDeposit` checks the entered
 * amount against the global terms and then the chosen payment's limits before posting to the
 * `deposit` API. On success it opens `DepositDetailsActivity`. Further history pages load when
 * either scroll listener finds the list bottom reached and `loading` is false. `loading` and
 * `currentPage` are shared between the listeners and the request callbacks.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.rpulsaonline.app.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import app.adapters.DepositAdapter;
import app.config.Invoice;
import app.config.Query;
import app.config.Schedule;
import dialogs.AlertHelper;
import dialogs.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;

public class DepositActivity extends BaseActivity{
    /**
     * Null until the first successful load. After that, `getCreatedAt` holds the minimum amount,
     * `getStartTime` the maximum, `getEndTime` the required multiple and `getItems` the payment
     * `Query` objects.
     */
    Schedule depositTerms;
    /**
     * Index into `depositTerms.getItems()`; valid because `paymentNames` is filled in the same
     * order. Stays 0 until the user picks an entry.
     */
    int selectedPayment = 0;

    TextInputEditText amountInput;
    AutoCompleteTextView paymentInput;

    MaterialButton submitButton;

    ArrayList<String> paymentNames;

    ApiClient apiClient;

    MenuItem balanceItem;
    /**
     * Kept so `onCreateOptionsMenu` can use a balance that arrived before the menu was built.
     */
    String balanceTitle;

    int balance;

    DepositAdapter historyAdapter;

    ProgressBar progressBar;

    /**
     * How close, in items, the last visible row must be to the item count before the next page is
     * requested.
     */
    int scrollThreshold = 1;
    int currentPage = 1;

    int totalPages = 0;

    int totalItemCount = 0, lastVisibleItem = 0;

    /**
     * Starts true so the scroll listeners cannot request page two before the first load finishes.
     */
    boolean loading = true;

    SwipeRefreshLayout swipeRefresh;

    /**
     * Checks run in a fixed order: terms open, payments present, amount entered, payment chosen,
     * global min/max, multiple, then the payment's own limits. The first failure shows an alert
     * and stops. It is reached only after `populatePayments`, so `depositTerms` is set.
     */
    private void submitDeposit(){
        if (!depositTerms.isActive()) {
            // An empty configured closed message falls back to the built-in string.
            String msg = (String) session.getConfigValue("deposit_closed_message",getString(R.string.deposit_unavailable));
            if(msg.isEmpty()) {
                msg = getString(R.string.deposit_unavailable);
            }
            AlertHelper.show(appContext,msg,false);
        } else if (paymentNames.isEmpty()) {
            AlertHelper.show(appContext,getString(R.string.payment_not_found),false);
        } else if (amountInput.getText() == null || amountInput.getText().length() == 0) {
            String errorMessage = getString(R.string.error_deposit_amount);
            AlertHelper.show(appContext, errorMessage
                    .replace("{MIN}",session.formatCurrency(depositTerms.getCreatedAt()))
                    .replace("{MAX}",session.formatCurrency(depositTerms.getStartTime())),
                    false);
        } else if (paymentInput.getText() == null || paymentInput.getText().toString().isEmpty()){
            AlertHelper.show(appContext, "Silakan pilih pembayaran." ,false);
        } else {
            // Keeps digits only, undoing the watcher's grouping, e.g. "150.000" becomes "150000".
            String amount = amountInput.getText().toString()
                    .replaceAll("\\D", "");
            long amountLong = Long.parseLong(amount);
            if(amountLong < depositTerms.getCreatedAt() || amountLong > depositTerms.getStartTime()) {
                String errorMessage = getString(R.string.error_deposit_amount);
                AlertHelper.show(appContext, errorMessage
                        .replace("{MIN}",session.formatCurrency(depositTerms.getCreatedAt()))
                        .replace("{MAX}",session.formatCurrency(depositTerms.getStartTime()))
                        ,false);
            } else if (depositTerms.getEndTime() != 0 && amountLong % depositTerms.getEndTime() != 0) {
                String errorMessage = getString(R.string.error_deposit_multiple);
                AlertHelper.show(appContext, errorMessage.replace("{AMOUNT}", session.formatCurrency(depositTerms.getEndTime())),false);
            } else {
                Query payment = (Query) depositTerms.getItems().get(selectedPayment);
                // A payment max of 0 means no upper limit; that case also picks the message
                // variant without a maximum.
                if(amountLong < payment.getMinAmount() || (amountLong > payment.getMaxAmount() && payment.getMaxAmount() != 0)) {
                    String errorMessage = getString(payment.getMaxAmount() == 0 ? R.string.error_deposit_amount2 : R.string.error_deposit_amount3);
                    AlertHelper.show(appContext, errorMessage.replace("{PAYMENT}",payment.getName())
                            .replace("{MIN}", session.formatCurrency(payment.getMinAmount()))
                            .replace("{MAX}", session.formatCurrency(payment.getMaxAmount())),
                            false
                    );
                }else {
                    LoadingDialog loadingDialog = new LoadingDialog.
                            LoadingDialogBuilder(appContext).
                            setMessage(getString(R.string.processing)).
                            setCancelable(false).
                            build();
                    loadingDialog.show();
                    Map<String, String> params = session.buildRequestParams();
                    params.put("amount", amount);
                    params.put("payment", payment.getId());
                    apiClient.request(session.getApiUrl("deposit"), params, new ApiClient.ApiCallback() {
                        @Override
                        public void onError(String message) {
                            loadingDialog.dismiss();
                            AlertHelper.show(appContext, message, false);
                        }

                        @Override
                        public void onSuccess(String response) {
                            loadingDialog.dismiss();
                            try {
                                JSONObject root = new JSONObject(response);
                                // Two flags are read: `success` for the request and `status` for
                                // whether the deposit was created. Only both true opens the
                                // details screen with the returned id.
                                if (root.getBoolean("success")) {
                                    if (root.getBoolean("status")) {
                                        Intent intent = new Intent(appContext, DepositDetailsActivity.class);
                                        intent.putExtra("id", root.getJSONObject("results").getInt("id"));
                                        startActivity(intent);
                                    } else {
                                        AlertHelper.show(appContext, root.getString("message"), false);
                                    }
                                } else {
                                    AlertHelper.show(appContext, root.getString("message"), true);
                                }
                            } catch (JSONException e) {
                                AlertHelper.show(appContext, Objects.requireNonNull(e.getMessage()), false);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Appends names in item order so a dropdown position equals an index into the terms' items.
     * The submit click is attached here, so it cannot fire before the terms exist.
     */
    private void populatePayments(){
        for(int i = 0; i < depositTerms.getItems().size(); i++){
            paymentNames.add(((Query) depositTerms.getItems().get(i)).getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(appContext,
                android.R.layout.simple_list_item_1,
                paymentNames);

        paymentInput.setAdapter(adapter);
        paymentInput.setOnItemClickListener(this::onPaymentSelected);
        submitButton.setOnClickListener(this::onSubmitClick);
    }

    /**
     * Asks for terms and balance only while `depositTerms` is null, so once they parse, later
     * pages request just the history page in `currentPage`. Pull-to-refresh is disabled until the
     * callback runs.
     */
    private void loadData(){
        swipeRefresh.setEnabled(false);
        Map<String, String> params = session.buildRequestParams();
        if(depositTerms == null) {
            params.put("requests[0]","deposit_terms");
            params.put("requests[1]","balance");
        }
        params.put("requests[deposit_history][page]",String.valueOf(currentPage));

        apiClient.request(session.getApiUrl("get"),params,new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                loading = false;
                // Undoes the page increment from `loadNextPage` so a later scroll retries the same
                // page.
                if(currentPage > 1){
                    currentPage--;
                }
                swipeRefresh.setEnabled(true);
                if(currentPage == 1){
                    ((ShimmerFrameLayout) findViewById(R.id.shimmer)).stopShimmer();
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }
                progressBar.setVisibility(View.GONE);
                AlertHelper.show(appContext, message,false);
            }

            @Override
            public void onSuccess(String response) {
                if(currentPage == 1){
                    ((ShimmerFrameLayout) findViewById(R.id.shimmer)).stopShimmer();
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }
                try {
                    JSONObject root = new JSONObject(response);
                    if(root.getBoolean("success")){

                        // Response keys map onto `Schedule` setters: min to `createdAt`, max to
                        // `startTime` and multiple to `endTime`. The seven day strings go to the
                        // config's seven text fields in order from Sunday.
                        if(root.has("deposit_terms")){
                            JSONObject depositTerms = root.getJSONObject("deposit_terms").getJSONObject("results");

                            DepositActivity.this.depositTerms = new Schedule();
                            DepositActivity.this.depositTerms.setActive(depositTerms.getBoolean("allow_deposit"));
                            DepositActivity.this.depositTerms.setCreatedAt(depositTerms.getLong("min"));
                            DepositActivity.this.depositTerms.setStartTime(depositTerms.getLong("max"));
                            DepositActivity.this.depositTerms.setEndTime(depositTerms.getLong("multiple"));

                            JSONObject days = depositTerms.getJSONObject("days");
                            Schedule.ScheduleConfig config = new Schedule.ScheduleConfig();
                            config.setLabel(days.getString("sun"));
                            config.setDescription(days.getString("mon"));
                            config.setColor(days.getString("tue"));
                            config.setSound(days.getString("wed"));
                            config.setRepeat(days.getString("thu"));
                            config.setLocation(days.getString("fri"));
                            config.setNotes(days.getString("sat"));

                            DepositActivity.this.depositTerms.setConfig(config);

                            JSONArray payments = depositTerms.getJSONArray("payments");
                            ArrayList<Query> items = new ArrayList<>();
                            for (int i = 0; i < payments.length(); i++) {

                                JSONObject payment = payments.getJSONObject(i);

                                Query query = new Query();

                                query.setId(payment.getString("id"));
                                query.setName(payment.getString("name"));
                                // Payment keys are stored under `Query` setters: rate to limit,
                                // round to offset and template to filter.
                                query.setLimit(payment.getInt("rate"));
                                query.setOffset(payment.getInt("round"));
                                query.setMinAmount(payment.getInt("min"));
                                query.setMaxAmount(payment.getInt("max"));
                                query.setFilter(payment.getString("template"));
                                items.add(query);
                            }
                            DepositActivity.this.depositTerms.setItems(items);
                            // Runs once per activity instance in practice, because terms are
                            // requested again only while `depositTerms` is null.
                            populatePayments();
                        }



                        if(root.has("balance")){
                            balance = root.getJSONObject("balance").getJSONObject("results").getInt("balance");
                            balanceTitle = root.getJSONObject("balance").getJSONObject("results").getString("balance_str");
                            if (balanceItem != null) balanceItem.setTitle(balanceTitle);
                        }

                        // The history object is required; if it is absent, `getJSONObject` throws
                        // and the catch shows the parser message.
                        JSONObject depositHistory = root.getJSONObject("deposit_history");

                        totalPages = depositHistory.getInt("pages");

                        JSONArray items = depositHistory.getJSONArray("results");
                        for (int i = 0; i < items.length(); i++) {
                            historyAdapter.addItem(Invoice.fromJson(appContext, items.getJSONObject(i)));
                        }

                        // The empty view appears only when page one returns no rows.
                        if(currentPage == 1 && items.length() == 0){
                            findViewById(R.id.empty).setVisibility(View.VISIBLE);
                        }
                    }else{
                        AlertHelper.show(appContext,root.getString("message"),true);
                    }
                } catch (JSONException e) {
                    AlertHelper.show(appContext,Objects.requireNonNull(e.getMessage()),false);
                }
                // Reset after success, server error or parse error alike, re-enabling paging and
                // refresh.
                swipeRefresh.setEnabled(true);
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void onPaymentSelected(AdapterView<?> parent, View view, int position, long id) {
        selectedPayment = position;
    }

    private void onSubmitClick(View view) {
        submitDeposit();
    }

    /**
     * Refresh restarts the activity with its own intent, so paging, terms and the list all start
     * over.
     */
    private void refresh() {
        startActivity(getIntent());
        finish();
    }

    /**
     * Scrolls to the bottom so the progress bar is in view, then loads the following page.
     */
    private void loadNextPage(NestedScrollView view) {
        view.pageScroll(View.FOCUS_DOWN);
        currentPage++;
        loadData();
    }

    /**
     * The bottom is reached when `scrollY` equals the content height minus the viewport height,
     * e.g. 3000 - 1200 = 1800. `view` and `scrollView` are the same `NestedScrollView` here.
     */
    private void onListScrolled(LinearLayoutManager layoutManager, NestedScrollView view, NestedScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (scrollY == ( scrollView.getChildAt( 0 ).getMeasuredHeight() - scrollView.getMeasuredHeight() )) {
            totalItemCount = layoutManager.getItemCount();
            lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            // Loads only when pages remain, no request is in flight, and the last visible row is
            // within `scrollThreshold` of the item count.
            if (currentPage < totalPages && !loading && (totalItemCount <= lastVisibleItem + scrollThreshold)) {
                loading = true;
                progressBar.setVisibility(View.VISIBLE);
                // Posting defers the load until the progress bar change has been applied.
                progressBar.post(() -> loadNextPage(view));
            }
        }
    }

    /**
     * Regroups the digits with the Indonesian locale's '.' separator after each edit, e.g.
     * "1500000" becomes "1.500.000", and puts the cursor at the end.
     */
    private TextWatcher createAmountWatcher(){
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                amountInput.removeTextChangedListener(this); // Remove the listener temporarily to avoid infinite loop
                try {
                    String cleanString = editable.toString().replaceAll("\\D", "");
                    DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
                    formatter.applyPattern("#,##0.###");
                    // Text with no digits makes `parseLong` throw; the catch leaves the text as
                    // typed.
                    String formatted = formatter.format(Long.parseLong(cleanString));
                    amountInput.setText(formatted);
                    if (amountInput.getText() != null) {
                        amountInput.setSelection(amountInput.getText().length());
                    }
                } catch (NumberFormatException e) {
                }
                amountInput.addTextChangedListener(this); // Re-add the listener
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deposit_activity);
        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        amountInput = findViewById(R.id.amount);
        amountInput.addTextChangedListener(createAmountWatcher());

        paymentInput = findViewById(R.id.payment);
        submitButton = findViewById(R.id.button);

        progressBar = findViewById(R.id.progressBar);

        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(this::refresh);

        paymentNames = new ArrayList<>();

        apiClient = new ApiClient(this);

        historyAdapter = new DepositAdapter();

        NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);
        RecyclerView rvHistories = findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(appContext);

        rvHistories.setLayoutManager(layoutManager);
        rvHistories.setItemAnimator(new DefaultItemAnimator());
        rvHistories.setAdapter(historyAdapter);

        nestedScrollView.setOnScrollChangeListener(
                (NestedScrollView.OnScrollChangeListener) (scrollView, scrollX, scrollY, oldScrollX, oldScrollY) -> onListScrolled(layoutManager, nestedScrollView, scrollView,
                        scrollX, scrollY, oldScrollX, oldScrollY));

        // When the list is no taller than the scroll container, the nested view cannot scroll to
        // its bottom; this listener triggers the next page in that case.
        rvHistories.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (currentPage < totalPages && !loading && ( recyclerView.getHeight() <= nestedScrollView.getHeight() ) ) {
                    loading = true;
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.post(() -> loadNextPage(nestedScrollView));
                }
            }
        });

        loadData();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows the loaded balance if it arrived first; otherwise the placeholder is replaced in
        // `loadData`.
        balanceItem = menu.add(balanceTitle == null ? getString(R.string.dot3) : balanceTitle);
        balanceItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        balanceItem.setCheckable(false);
        return super.onCreateOptionsMenu(menu);
    }
}
