/*
 * Loads testimonials from the API one page at a time and appends each page's entries to a
 * TestimonialAdapter. page, totalPages and loading are shared between the request callbacks and
 * two scroll triggers. One trigger is reaching the bottom of the NestedScrollView; the other is
 * any RecyclerView scroll while the list is no taller than the scroll view. Either trigger sets
 * loading, shows the progress bar and posts loadNextPage, which increments page and calls
 * loadTestimonials. Both callbacks clear loading, so a new page is requested only after the last
 * one answers. Pull-to-refresh restarts the activity from its own Intent.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.TestimonialAdapter;
import app.config.CheckoutInfo;

import com.rpulsaonline.app.R;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dialogs.AlertHelper;

import utils.ApiClient;

public class TestimonialActivity extends BaseActivity {
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    NestedScrollView nestedScrollView;
    ProgressBar progressBar;
    TestimonialAdapter adapter;
    ApiClient apiClient;
    /**
     * 1-based page to request; advanced before each request and moved back if that request fails.
     */
    int page = 1;
    /**
     * Stays 0 until the first success, so page < totalPages blocks every scroll trigger until the
     * server reports a page count.
     */
    int totalPages = 0;
    boolean loading = false;
    /**
     * With 10 items the check 10 <= last + 1 holds only once position 9, the final item, is
     * visible.
     */
    int prefetchThreshold = 1;
    /**
     * In onScrollChanged this holds the adapter's item count, not a position.
     */
    int firstVisibleItem = 0;
    int lastVisibleItem = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testimonial_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onNavigationBack(view));
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        apiClient = new ApiClient(this);
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(() -> reloadPage());
        progressBar = findViewById(R.id.progressBar);
        nestedScrollView = findViewById(R.id.nestedScrollView);
        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(appContext);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        adapter = new TestimonialAdapter();
        recyclerView.setAdapter(adapter);
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (scrollView, x, y, oldX, oldY) -> {
            onScrollChanged(scrollView, x, y, oldX, oldY);
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Covers a list too short to fill the scroll view, which cannot reach the bottom
                // check in onScrollChanged.
                if (page < totalPages && !loading && recyclerView.getHeight() <= nestedScrollView.getHeight()) {
                    loading = true;
                    requestNextPage();
                }
            }
        });

        loadTestimonials();
    }

    /**
     * Sends the current page with the session's common parameters and adds the results to the
     * adapter; every path through both callbacks clears loading and hides the progress bar.
     */
    private void loadTestimonials() {
        Map<String, String> postDataParams = session.buildRequestParams();
        postDataParams.put("requests[testimonial][page]", String.valueOf(page));
        ApiClient apiClient1 = apiClient;
        String apiUrl = session.getApiUrl("get");
        apiClient1.request(apiUrl, postDataParams, new ApiClient.ApiCallback() {
            @Override
            public void onError(String response) {
                // A failed first page only removes the full-screen loader; a later one undoes the
                // increment, so after page 3 fails page is 2 and the next scroll asks for 3 again.
                if (page == 1) {
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                } else {
                    page -= 1;
                }

                AlertHelper.show(appContext, response, false);
                loading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String result) {
                if (page == 1)
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getBoolean("success")) {
                        // Refreshed on every success, so the page count can change between
                        // requests.
                        totalPages = jsonObject.getJSONObject("testimonial").getInt("pages");
                        JSONArray data = jsonObject.getJSONObject("testimonial").getJSONArray("results");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject item = data.getJSONObject(i);
                            CheckoutInfo entry = new CheckoutInfo();
                            // Fields are mapped onto CheckoutInfo setters: is_user to required,
                            // name to title, phone to subtitle, message to button label and date
                            // to hint.
                            entry.setRequired(item.getBoolean("is_user"));
                            entry.setTitle(item.getString("name"));
                            entry.setSubtitle(item.getString("phone"));
                            entry.setButtonLabel(item.getString("message"));
                            entry.setHint(item.getString("date"));
                            adapter.addItem(entry);
                        }
                    } else {
                        AlertHelper.show(appContext, jsonObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    // A missing or mistyped field fails the whole page; entries added before the
                    // error stay in the adapter.
                    AlertHelper.show(appContext, Objects.requireNonNull(e.getMessage()), false);
                }
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void onScrollChanged(NestedScrollView scrollView, int scrollX, int scrollY, int oldX, int oldY) {
        // Fires only when the scroll position equals the content height minus the view height,
        // that is, at the very bottom.
        if (scrollY == scrollView.getChildAt(0).getMeasuredHeight() - scrollView.getMeasuredHeight()) {
            firstVisibleItem = layoutManager.getItemCount();
            lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            if (page < totalPages && !loading && firstVisibleItem <= lastVisibleItem + prefetchThreshold) {
                loading = true;
                requestNextPage();
            }
        }
    }

    private void requestNextPage() {
        progressBar.setVisibility(View.VISIBLE);
        // Runs loadNextPage in a later pass of the UI thread, after the progress bar has been made
        // visible.
        progressBar.post(() -> loadNextPage());
    }

    private void loadNextPage() {
        nestedScrollView.fullScroll(View.FOCUS_DOWN);
        // Must come before loadTestimonials, which reads page for the request.
        page += 1;
        loadTestimonials();
    }

    private void onNavigationBack(View view) {
        onBackPressed();
    }

    private void reloadPage() {
        // Restarting from the same Intent gives a new activity with page 1 and an empty adapter.
        startActivity(getIntent());
        finish();
    }
}
