/*
 * Lists transactions for one status in a RecyclerView and loads further pages from the API as the
 * user scrolls. Status and filter labels travel in the arguments bundle, while the paging state
 * (page, totalPages, loading) lives in fields that onViewCreated and resetList set back to page
 * one. loadTransactions writes the filters and page into a shared parameter map, sends the
 * request, and on success appends each result to the adapter. The first page drives the shimmer,
 * list and info views; later pages drive the activity's progress bar and bottom navigation.
 * Swipe-to-refresh and the refresh button both restart with a new adapter.
 */
package app.screens;

import com.google.android.material.divider.MaterialDividerItemDecoration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.rpulsaonline.app.R;

import java.util.Map;
import java.util.Objects;

import app.adapters.TransactionAdapter2;

import dialogs.AlertHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppStore;
import app.config.Labels;
import app.config.Transaction;

import utils.ApiClient;

public class TransactionsFragment extends Fragment {
    /**
     * Pages start at 1. page == firstPage decides whether a load replaces the view with the
     * shimmer or only appends rows.
     */
    private final int firstPage;
    private String status;
    private Labels filters;
    private final ResponseListener listener;
    private final TransactionAdapter2.TransactionClickListener itemListener;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private TransactionAdapter2 adapter;
    private LinearLayout infoLayout;
    private ShimmerFrameLayout shimmerLayout;
    /**
     * Built once per view and reused by every load, so each entry put in loadTransactions stays in
     * the map until it is overwritten.
     */
    private Map params;
    private AppStore store;
    private int page;
    private int lastVisible;
    private int totalItemCount;
    private boolean loading;
    /**
     * Page count from the last successful response. It is 0 until then, which blocks scroll
     * loading because page < totalPages fails.
     */
    private int totalPages;

    public TransactionsFragment() {
        this(null, null, null, null);
    }

    public TransactionsFragment(
        String status,
        Labels filters,
        ResponseListener listener,
        TransactionAdapter2.TransactionClickListener itemListener
    ) {
        this.firstPage = 1;
        this.status = status;
        this.filters = filters;
        this.listener = listener;
        this.itemListener = itemListener;
        // Status and filters are stored in the arguments, and onViewCreated reads them back from
        // there.
        setArguments(new Bundle());
        getArguments().putString("status", status);
        getArguments().putSerializable("filters", filters);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.transactions_fragment, parent, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        this.status = requireArguments().getString("status");
        this.filters = (Labels) requireArguments().getSerializable("filters");
        // Paging state is reset whenever a view is created, so a new view always starts from page
        // one.
        this.page = firstPage;
        this.loading = false;
        this.totalPages = 0;
        this.lastVisible = 0;
        this.totalItemCount = 0;

        this.store = AppStore.getInstance(getContext());
        this.swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        this.params = this.store.buildRequestParams();
        this.shimmerLayout = rootView.findViewById(R.id.shimmer);
        this.recyclerView = rootView.findViewById(R.id.recyclerView);
        this.infoLayout = rootView.findViewById(R.id.layoutInfo);
        this.adapter = new TransactionAdapter2(store.shouldShowProductImage());
        this.adapter.setListener(itemListener);

        // The first request goes out before the RecyclerView is configured; the adapter already
        // exists to receive results whenever the callback runs.
        this.loadTransactions();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new MaterialDividerItemDecoration(rootView.getContext(), MaterialDividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Scroll events can arrive after the fragment has lost its activity, and the
                // lookups below need one.
                if (getActivity() == null) {
                    return;
                }

                totalItemCount = layoutManager.getItemCount();
                lastVisible = layoutManager.findLastVisibleItemPosition();

                // Load the next page once the end of the list is reached
                if (!swipeRefresh.isRefreshing() && page < totalPages && !loading) {
                    // Returns unless the last item is visible. With 20 items, position 19 gives 20
                    // > 20, which is false, so loading proceeds; position 17 gives 20 > 18 and
                    // returns.
                    if (totalItemCount > lastVisible + 1) {
                        return;
                    }

                    // loading is set before page advances, so further scroll events do nothing
                    // until a response or error clears it.
                    loading = true;
                    page++;

                    getActivity().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    BottomNavigationView navigationView = getActivity().findViewById(R.id.navigation_bottom);
                    // The bottom navigation slides down by its own height while the page loads.
                    // The callbacks slide it back for any page past the first.
                    navigationView.animate().translationY(navigationView.getHeight()).alpha(1.0f).setListener(null);

                    loadTransactions();
                }
            }
        });

        swipeRefresh.setOnRefreshListener(() -> {
            resetList();
        });

        rootView.findViewById(R.id.buttonRefresh).setOnClickListener(this::refreshList);
    }

    private void loadTransactions() {
        if (getActivity() == null) {
            return;
        }

        // Only the first page hides the list and shows the shimmer; later pages keep the existing
        // rows on screen.
        if (page == firstPage) {
            if (!shimmerLayout.isShimmerStarted()) {
                shimmerLayout.startShimmer();
            }
            recyclerView.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
            shimmerLayout.setVisibility(View.VISIBLE);
        }

        // Each filter is sent only when its label is non-empty, and status all sends no status
        // entry.
        if (!filters.getSubtitle().isEmpty()) {
            params.put("requests[transactions][produk]", filters.getSubtitle());
        }
        if (!filters.getHint().isEmpty()) {
            params.put("requests[transactions][sid]", filters.getHint());
        }
        if (!filters.getFromDate().isEmpty()) {
            params.put("requests[transactions][dari_tanggal]", filters.getFromDate());
        }
        if (!filters.getToDate().isEmpty()) {
            params.put("requests[transactions][ke_tanggal]", filters.getToDate());
        }
        if (!status.equals("all")) {
            params.put("requests[transactions][status]", status);
        }

        // The page number is always written, replacing the previous value in the shared map.
        params.put("requests[transactions][page]", String.valueOf(page));

        new ApiClient(getActivity()).request(
            store.getApiUrl("get"),
            params,
            new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String responseBody) {
                    // The listener gets the raw body of every successful response, before parsing
                    // and even when success is false.
                    if (listener != null) {
                        listener.onResponse(responseBody);
                    }
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }

                    // loading is cleared before the activity check, so paging is not left blocked
                    // when the fragment has been detached.
                    loading = false;

                    if (getActivity() == null) {
                        return;
                    }

                    shimmerLayout.stopShimmer();
                    shimmerLayout.setVisibility(View.GONE);

                    try {
                        JSONObject response = new JSONObject(responseBody);

                        if (response.getBoolean("success")) {
                            JSONObject jsonTransactions = response.getJSONObject("transactions");
                            // totalPages is refreshed from each response, so the scroll listener's
                            // page < totalPages check follows the latest count.
                            totalPages = jsonTransactions.getInt("pages");
                            JSONArray jsonResults = jsonTransactions.getJSONArray("results");

                            // An empty result shows the info layout only on the first page; an
                            // empty later page leaves the list unchanged.
                            if (jsonResults.length() > 0) {
                                for (int i = 0; i < jsonResults.length(); i++) {
                                    adapter.addItem(Transaction.fromJson(getContext(), jsonResults.getJSONObject(i)));
                                }

                                if (page == firstPage) {
                                    infoLayout.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (page == firstPage) {
                                    recyclerView.setVisibility(View.GONE);
                                    infoLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            // When success is false, the response's message is shown through
                            // AlertHelper, and on the first page the info layout replaces the
                            // list.
                            if (page == firstPage && getContext() != null) {
                                recyclerView.setVisibility(View.GONE);
                                infoLayout.setVisibility(View.VISIBLE);
                            }
                            if (getContext() != null) {
                                AlertHelper.show(getContext(), response.getString("message"), true);
                            }
                        }
                    } catch (JSONException e) {
                        // A body that is not the expected JSON lands here, and the exception
                        // message is shown instead.
                        if (page == firstPage && getContext() != null) {
                            recyclerView.setVisibility(View.GONE);
                            infoLayout.setVisibility(View.VISIBLE);
                        }
                        if (getContext() != null) {
                            AlertHelper.show(getContext(), Objects.requireNonNull(e.getMessage()), false);
                        }
                    }

                    // Later pages undo the progress bar and hidden navigation that the scroll
                    // listener set up.
                    if (page > firstPage) {
                        BottomNavigationView navigationView = getActivity().findViewById(R.id.navigation_bottom);
                        navigationView.animate().translationY(0.0f).alpha(1.0f).setListener(null);
                        getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                    }
                }

                // Unlike onSuccess, this path stops the shimmer only when the first page failed.
                @Override
                public void onError(String errorMessage) {
                    if (swipeRefresh.isRefreshing()) {
                        swipeRefresh.setRefreshing(false);
                    }

                    loading = false;

                    if (getActivity() == null) {
                        return;
                    }

                    if (page == firstPage && getContext() != null) {
                        shimmerLayout.stopShimmer();
                        shimmerLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        infoLayout.setVisibility(View.VISIBLE);
                    }

                    if (getContext() != null) {
                        AlertHelper.show(getContext(), errorMessage, false);
                    }

                    if (page > firstPage) {
                        BottomNavigationView navigationView = getActivity().findViewById(R.id.navigation_bottom);
                        navigationView.animate().translationY(0.0f).alpha(1.0f).setListener(null);
                        getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                    }
                }
            }
        );
    }

    /**
     * The button turns the spinner on itself, so the callbacks that turn it off, and the scroll
     * check that waits on it, behave as they do after a swipe.
     */
    private void refreshList(View view) {
        swipeRefresh.setRefreshing(true);
        resetList();
    }

    /**
     * Resets paging to page one and installs a new empty adapter, so old rows are dropped rather
     * than cleared one by one.
     */
    private void resetList() {
        this.page = firstPage;
        this.loading = false;
        this.totalPages = 0;
        this.lastVisible = 0;
        this.totalItemCount = 0;

        infoLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        shimmerLayout.startShimmer();

        adapter = new TransactionAdapter2(store.shouldShowProductImage());
        adapter.setListener(itemListener);

        loadTransactions();

        // The callbacks read the adapter field when they run, so results of the request just sent
        // go into the new adapter, which the RecyclerView is then pointed at.
        recyclerView.setAdapter(null);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Receives each successful response body as a raw string.
     */
    public interface ResponseListener {
        void onResponse(String responseBody);
    }
}
