/*
 * Lists notifications of one status in a paged RecyclerView inside a NestedScrollView, with
 * pull-to-refresh and a detail dialog for each item. loadPage posts the current page and status to
 * the "get" endpoint and appends the parsed results to the adapter. page, totalPages and loading
 * are shared by the response callbacks and by the two scroll listeners that request the next page.
 * The loading flag starts true and is cleared only when a response arrives, so only one page
 * request runs at a time and refresh is ignored while one is pending. While a later page loads,
 * the host activity's bottom navigation slides away, its progress bar shows and the container's
 * bottom padding is removed; the success callback restores them.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.rpulsaonline.app.R;

import java.util.Map;

import app.adapters.NotificationsAdapter;
import utils.ApiClient;
import app.config.AppStore;
import app.config.Member;
import app.home.dialogs.AppAlertDialogBuilder;
import dialogs.AlertHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment {

    ConstraintLayout container;
    /**
     * Holds the host container's starting bottom padding so it can be put back after a next-page
     * load clears it.
     */
    int containerPaddingBottom = 0;

    private int status;

    private Activity activity;
    private final AppStore api;
    private final ApiClient requester;
    private final NotificationsAdapter adapter;
    private final LinearLayoutManager layoutManager;

    private View rootView;
    private NestedScrollView scrollView;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;

    /**
     * page is 1-based and totalPages comes from the server's "pages" value; another page is
     * fetched only while page is below totalPages.
     */
    private int page, totalPages;
    private boolean loading;
    /**
     * With visibleThreshold 1, a next page is wanted once the last visible item is at most one
     * position from the end of the list.
     */
    private int visibleThreshold, totalItemCount, lastVisibleItem;

    public NotificationsFragment() {
        this(null, 0);
    }

    /**
     * The status is also stored in the arguments bundle, and onCreateView reads it back from
     * there, so a fragment recreated through the no-argument constructor still gets its status.
     */
    public NotificationsFragment(Activity activity, int status) {
        this.activity = activity;
        this.api = AppStore.getInstance(activity);
        this.requester = new ApiClient(activity);
        this.adapter = new NotificationsAdapter();
        this.layoutManager = new LinearLayoutManager(activity);
        this.resetPaging();
        this.status = status;
        setArguments(new Bundle());
        getArguments().putInt("status", status);
    }

    private void loadPage() {
        Map<String, String> params = api.buildRequestParams();
        // Each request carries the status filter and the page number under the nested
        // requests[notifications] keys, added to the base parameters from buildRequestParams.
        params.put("requests[notifications][status]", String.valueOf(status));
        params.put("requests[notifications][page]", String.valueOf(page));

        requester.request(api.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String result) {
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                // If the first page fails, only the full-screen progress layout is hidden; a later
                // page is rolled back by one so the same page is requested again next time.
                if (page == 1) {
                    rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                } else {
                    page--;
                }

                AlertHelper.show(activity, result, false);

                loading = false;
                progressBar.setVisibility(View.GONE);
                if (page > 1 && getActivity() != null) {
                    ((BottomNavigationView)getActivity().findViewById(R.id.navigation_bottom)).animate().translationY(0).alpha(1.0f)
                            .setListener(null);
                    getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            }

            @Override
            public void onSuccess(String result) {
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                if (page == 1) {
                    rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }
                try {
                    JSONObject json = new JSONObject(result);

                    if (json.getBoolean("success")) {
                        // totalPages is taken from every successful response, so the paging limit
                        // follows the latest reply.
                        totalPages = json.getJSONObject("notifications").getInt("pages");
                        JSONArray list = json.getJSONObject("notifications").getJSONArray("results");

                        // Each result becomes a Member appended to the adapter; a missing or
                        // mistyped field throws JSONException, which ends the loop, keeps the
                        // items already added and shows the exception message.
                        for (int i=0; i<list.length(); i++) {
                            JSONObject object = list.getJSONObject(i);

                            Member member = new Member();
                            member.setId(object.getInt("id"));
                            member.setTitle(object.getString("title"));
                            member.setMessage(object.getString("message"));
                            member.setLink(object.getString("link"));
                            member.setRead(object.getBoolean("is_already_read"));
                            member.setFeedback(object.getBoolean("is_feedback"));
                            member.setForAdmin(object.getBoolean("is_for_admin"));
                            member.setDate(object.getString("date"));

                            adapter.add(member);
                        }

                        // The empty-state layout appears only when the first page comes back
                        // empty; an empty later page leaves the list as it is.
                        if (page == 1 && list.length() == 0) {
                            rootView.findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);
                        }
                    } else {
                        AlertHelper.show(activity, json.getString("message"), false);
                    }
                } catch (JSONException exception) {
                    AlertHelper.show(activity, exception.getMessage(), false);
                }

                loading = false;
                progressBar.setVisibility(View.GONE);
                // Only later pages changed the host activity's views, so only they restore the
                // bottom navigation, hide the activity's progress bar and put back the container
                // padding.
                if (page > 1 && getActivity() != null) {
                    ((BottomNavigationView)getActivity().findViewById(R.id.navigation_bottom)).animate().translationY(0).alpha(1.0f)
                            .setListener(null);
                    getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                    if (container != null) {
                        container.setPadding(0, 0, 0, containerPaddingBottom);
                    }
                }
            }
        });
    }

    /**
     * position is captured at click time and reused in the success callback to update that same
     * adapter slot; the call returns at once if the fragment is no longer attached to an activity.
     */
    private void markAsRead(final int position, int id) {
        if (getActivity() == null) {
            return;
        }
        final AppStore api = AppStore.getInstance(activity);
        Map<String, String> params = api.buildRequestParams();
        params.put("id", String.valueOf(id));
        ApiClient requester = new ApiClient(getActivity());
        requester.request(api.getApiUrl("notifications-mark-as-read"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String result) {

            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // The item is marked read locally only after the server reports success.
                    if (json.getBoolean("success")) {
                        Member member = adapter.getItem(position);
                        member.setRead(true);
                        adapter.update(member, position);
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    /**
     * loading starts true so the scroll listeners cannot ask for another page before the first
     * response arrives.
     */
    private void resetPaging() {
        page = 1;
        totalPages = 0;
        loading = true;
        visibleThreshold = 1;
        totalItemCount = 0;
        lastVisibleItem = 0;
    }

    /**
     * During a pending request a refresh only stops the swipe spinner; otherwise paging is reset,
     * the list cleared and page 1 fetched with the full-screen progress layout shown.
     */
    public void refresh() {
        if (!loading) {
            resetPaging();
            adapter.clear();
            rootView.findViewById(R.id.layoutInfo).setVisibility(View.GONE);
            rootView.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
            loadPage();
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept and returned on later calls, so the list and paging state are
        // not rebuilt.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.notifications_fragment, container, false);
        activity = requireActivity();
        status = requireArguments().getInt("status");
        if (getActivity() != null) {
            // The host container and its starting bottom padding are read once here and reused by
            // the paging code.
            this.container = getActivity().findViewById(R.id.container);
            this.containerPaddingBottom = this.container.getPaddingBottom();
        }
        scrollView = rootView.findViewById(R.id.nestedScrollView);
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        progressBar = rootView.findViewById(R.id.progressBar);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new NotificationsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                final Member member = adapter.getItem(position);

                // The row's icon drawable is copied through its constant state, so the dialog
                // shows the same icon without sharing the drawable instance with the list row.
                ImageView icon = layoutManager.findViewByPosition(position).findViewById(R.id.icon);

                final View dialogView = View.inflate(activity, R.layout.info_fragment_notifications_read_dialog, null);
                ((ImageView) dialogView.findViewById(R.id.icon)).setImageDrawable(icon.getDrawable().getConstantState().newDrawable());
                ((TextView) dialogView.findViewById(R.id.title)).setText(member.getTitle());
                ((TextView) dialogView.findViewById(R.id.message)).setText(member.getMessage());
                AppAlertDialogBuilder builder = new AppAlertDialogBuilder(activity);
                builder.setView(dialogView);
                final Dialog dialog = builder.create();
                // Button listeners are attached once the dialog is shown; the close button only
                // dismisses it, while the action button also opens the notification's link.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface dialogInterface) {
                        dialogView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogInterface.dismiss();
                            }
                        });
                        dialogView.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialogInterface.dismiss();
                                api.openLink(member.getLink());
                            }
                        });
                    }
                });
                dialog.show();

                // Opening an unread notification also marks it read on the server.
                if (!member.isRead()) {
                    markAsRead(position, member.getId());
                }
            }
        });
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Reached the bottom of the scroll content
                if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // For example with 10 items, last visible position 9 and threshold 1, the
                    // check 10 <= 10 passes, and page 2 is requested if totalPages is above 1 and
                    // no request is pending.
                    if (page < totalPages && !loading && (totalItemCount <= lastVisibleItem + visibleThreshold)) {
                        loading = true;
                        progressBar.setVisibility(View.VISIBLE);
                        // The page increment and request are posted, so the progress bar is laid
                        // out before the view scrolls to the bottom to show it.
                        progressBar.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(View.FOCUS_DOWN);
                                page++;
                                if (getActivity() != null) {
                                    if (container != null) {
                                        // While the next page loads, the bottom padding is removed
                                        // and the bottom navigation slid down by its own height;
                                        // the success callback undoes both.
                                        container.setPadding(0, 0, 0, 0);
                                    }
                                    getActivity().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                                    BottomNavigationView bottomNavigationView = (BottomNavigationView)getActivity().findViewById(R.id.navigation_bottom);
                                    bottomNavigationView.animate().translationY(bottomNavigationView.getHeight()).alpha(1.0f)
                                            .setListener(null);
                                }
                                loadPage();
                            }
                        });
                    }
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Handles lists too short to scroll: when the RecyclerView is no taller than the
                // scroll view, the next page is fetched without waiting for a scroll to the
                // bottom.
                if (page < totalPages && !loading && recyclerView.getHeight() <= scrollView.getHeight()) {
                    loading = true;
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                            page++;
                            loadPage();
                        }
                    });
                }
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // The first page is requested as soon as the view is built; loading is already true from
        // resetPaging, which blocks the scroll listeners until it returns.
        loadPage();

        return rootView;
    }

}
