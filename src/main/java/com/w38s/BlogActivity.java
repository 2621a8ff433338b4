/*
 * Shows a paged list of blog posts, optionally filtered by a category passed in the launching
 * intent. loadPosts asks the API for the current page, and for the category list only while the
 * adapter has none. It appends each parsed post to BlogAdapter and records the total page count.
 * More pages are requested either when the scroll view reaches its exact bottom or when the list
 * is no taller than the scroll view. Both paths go through scheduleLoadMore, which raises the
 * loading flag so only one request runs at a time. Pull-to-refresh relaunches the screen, which
 * resets all paging state.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rpulsaonline.app.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.BlogAdapter;
import app.config.Item;
import app.config.Order;
import androidx.recyclerview.widget.DividerItemDecoration;
import dialogs.AlertHelper;
import utils.ApiClient;

public class BlogActivity extends BaseActivity {

    /**
     * currentPage starts at 1 and totalPages stays 0 until the first response, so no further page
     * is requested before the first one arrives.
     */
    int totalItemCount = 0, currentPage = 1, totalPages = 0, lastVisibleItem = 0;
    boolean loading = false;
    /**
     * The last page is fetched when the visible rows come within this many items of the end of the
     * list.
     */
    int prefetchThreshold = 1;
    NestedScrollView scrollView;
    ProgressBar progressBar;
    RecyclerView recyclerView;
    BlogAdapter blogAdapter;
    ApiClient apiClient;

    private void loadPosts() {

        Map<String, String> requestParams = session.buildRequestParams();
        // Categories are requested only while the adapter has none, so after the first successful
        // response later pages skip them.
        if(blogAdapter.getCategories() == null)
            requestParams.put("requests[0]", "blog_category");
        requestParams.put("requests[blog][page]", String.valueOf(currentPage));
        if(getIntent().hasExtra("category"))
            requestParams.put("requests[blog][category]", getIntent().getStringExtra("category"));
        apiClient.request(session.getApiUrl("get"),
            requestParams, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String response) {

                    // The full-screen progress layout belongs to the first page only; later pages
                    // use the small progress bar.
                    if(currentPage == 1) findViewById(R.id.progressLayout).setVisibility(View.GONE);

                    try {

                        JSONObject json = new JSONObject(response);
                        if(json.getBoolean("success")) {

                            if(json.has("blog_category")) {

                                ArrayList<Item> items = new ArrayList<>();
                                JSONArray categoriesArray = json.getJSONObject("blog_category").getJSONArray("results");
                                for(int i = 0; i < categoriesArray.length(); i ++) {

                                    JSONObject category = categoriesArray.getJSONObject(i);
                                    Item item = new Item();
                                    // Category fields are stored in the generic Item type: id in
                                    // quantity, name in label, slug in description and post count
                                    // in position.
                                    item.setQuantity(category.getInt("id"));
                                    item.setLabel(category.getString("name"));
                                    item.setDescription(category.getString("slug"));
                                    item.setPosition(category.getInt("total_posts"));
                                    items.add(item);

                                }
                                blogAdapter.setCategories(items);

                            }

                            // The server's page count is the upper bound that both load-more
                            // checks compare against currentPage.
                            totalPages = json.getJSONObject("blog").getInt("pages");
                            JSONArray posts = json.getJSONObject("blog").getJSONArray("results");
                            for(int i = 0; i < posts.length(); i ++) {

                                JSONObject item = posts.getJSONObject(i);
                                Order post = new Order();
                                post.setId(item.getInt("id"));
                                post.setTitle(item.getString("title"));
                                post.setContent(item.getString("content"));
                                post.setSlug(item.getString("slug"));
                                post.setAuthor(item.getString("author"));
                                post.setThumbnail(item.getString("thumbnail"));
                                JSONArray category = item.getJSONArray("category");
                                ArrayList<String> categories = new ArrayList<>();
                                for(int j = 0; j < category.length(); j ++)
                                    categories.add(category.getString(j));
                                post.setCategories(categories);
                                post.setCommentCount(item.getInt("total_comments"));
                                post.setDate(item.getString("date"));
                                // Posts are appended, so each page extends the list rather than
                                // replacing it.
                                blogAdapter.addPost(post);

                            }

                        } else AlertHelper.show(appContext, json.getString("message"), false);

                    } catch(JSONException e) {
                        AlertHelper.show(appContext, Objects.requireNonNull(e.getMessage()), false);
                    }

                    // Clearing the flag on every outcome, including a parse failure, lets a later
                    // scroll request the next page.
                    loading = false;
                    progressBar.setVisibility(View.GONE);

                }
                @Override
                public void onError(String error) {

                    // A failed later page steps currentPage back so the next trigger retries the
                    // same page instead of skipping it.
                    if(currentPage == 1) {
                        findViewById(R.id.progressLayout).setVisibility(View.GONE);
                    } else currentPage -= 1;

                    AlertHelper.show(appContext, error, false);

                    loading = false;
                    progressBar.setVisibility(View.GONE);

                }
            });

    }

    private void loadNextPage() {

        // Scrolls to the bottom so the progress bar just made visible can be seen, then advances
        // the page and fetches it.
        scrollView.fullScroll(View.FOCUS_DOWN);
        currentPage ++;
        loadPosts();

    }

    private void restartActivity() {

        // Relaunching the same intent keeps the category filter while dropping the loaded posts
        // and page counters.
        startActivity(getIntent());
        finish();

    }

    private void checkLoadMore(LinearLayoutManager layoutManager, NestedScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

        // Fires only at the exact bottom: with content 3000 px tall in an 1800 px viewport,
        // scrollY must be 1200.
        if(scrollY == (scrollView.getChildAt(0).getMeasuredHeight() - scrollView
            .getMeasuredHeight())) {

            totalItemCount = layoutManager
                .getItemCount();
            lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            // With 20 items loaded and a threshold of 1, the last visible position must reach 19,
            // since 20 <= 19 + 1.
            if (currentPage < totalPages && !loading && totalItemCount <= (lastVisibleItem + prefetchThreshold))
                scheduleLoadMore();

        }

    }

    private void scheduleLoadMore() {

        // Setting the flag before posting blocks repeat scroll events from starting a second
        // request. Posting to the progress bar delays the fetch to a later pass of the main
        // thread.
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.post(this::loadNextPage);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.blog_activity);
        setSupportActionBar(findViewById(R.id.toolbar));

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        apiClient = new ApiClient(this);

        ((SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout)).setOnRefreshListener(this::restartActivity);

        scrollView = findViewById(R.id.nestedScrollView);
        progressBar = findViewById(R.id.progressBar);

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
         blogAdapter = new BlogAdapter();
        recyclerView.setAdapter(blogAdapter);

        // Gunakan NestedScrollView untuk mendeteksi scroll
        scrollView.setOnScrollChangeListener(
            (NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) ->
            checkLoadMore(layoutManager, v, scrollX, scrollY, oldScrollX, oldScrollY));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // This covers a list too short to fill the scroll view, which can never be
                // scrolled to a bottom. It keeps loading pages until the list is taller or the
                // pages run out.
                if (currentPage < totalPages && !loading && recyclerView.getHeight() <= scrollView.getHeight())
                    scheduleLoadMore();
            }
        });

        // The first page is requested directly, without setting the loading flag.
        loadPosts();

    }

}
