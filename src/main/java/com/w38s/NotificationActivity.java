/*
 * Shows notifications in three tabs and offers two bulk actions from the options menu: marking
 * everything read and deleting notifications. Both actions show a loading dialog and call the API.
 * On success they restart this activity with its own intent, so every tab is rebuilt, and failures
 * appear in an alert. The delete filter chosen in the dialog is kept in filterType until confirm
 * sends it.
 */
package com.w38s;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import app.adapters.ProviderPagerAdapter;
import dialogs.AlertHelper;
import app.home.dialogs.AppAlertDialogBuilder;
import app.ui.NotificationsFragment;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.rpulsaonline.app.R;

import dialogs.LoadingDialog;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;
import utils.ToastHelper;

public class NotificationActivity extends BaseActivity {

    /**
     * Holds the delete type sent to the server, "already_read" or "all"; only the delete dialog
     * writes it.
     */
    String filterType;

    private void showDeleteDialog() {
        // Reset each time the dialog opens, so it matches the preselected first choice even if an
        // earlier dialog chose "all".
        filterType = "already_read";
        String[] filters = new String[]{
                getString(R.string.delete_already_read_notifications), getString(R.string.delete_all_notifications)};
        new AppAlertDialogBuilder(appContext)
                .withTitleRes(R.string.delete)
                .setSingleChoiceItems(filters, 0,
                        (dialogInterface, i) -> onFilterSelected(dialogInterface, i))
                .setCancelable(false)
                .setNegativeButton(R.string.cancel,
                        (dialogInterface, i) -> onCancelClicked(dialogInterface, i))
                .setPositiveButton(R.string.confirm,
                        (dialogInterface, i) -> onConfirmClicked(dialogInterface, i))
                .show();
    }

    /**
     * Index 0 maps to "already_read"; any other index, here only 1, maps to "all".
     */
    private void onFilterSelected(DialogInterface dialogInterface, int selected) {
        if (selected == 0) {
            this.filterType = "already_read";
        } else {
            this.filterType = "all";
        }
    }

    private static void onCancelClicked(DialogInterface dialogInterface, int selected) {
    }

    private void onConfirmClicked(DialogInterface dialogInterface, int selected) {
        deleteNotifications(this.filterType);
    }

    /**
     * The loading dialog cannot be cancelled and is dismissed first in both callbacks, so it
     * closes on a network error, on success and on a reply that is not valid JSON.
     */
    private void deleteNotifications(String type) {
        LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(appContext)
                .setMessage(getString(R.string.processing))
                .setCancelable(false)
                .build();
        dialog.show();

        Map<String, String> params = session.buildRequestParams();
        // The chosen filter is sent as the type parameter alongside the session's standard request
        // parameters.
        params.put("type", type);

        ApiClient client = new ApiClient(this);
        client.request(session.getApiUrl("delete-notifications"),
                params,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onError(String e) {
                        dialog.dismiss();
                        AlertHelper.show(appContext, e, false);
                    }

                    @Override
                    public void onSuccess(String response) {
                        dialog.dismiss();
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getBoolean("success")) {
                                ToastHelper.make(appContext, getString(R.string.all_notifications_deleted), Toast.LENGTH_SHORT, ToastHelper.STYLE_SUCCESS).show();

                                // Starting this activity's own intent and finishing the current
                                // instance reloads all three tabs with fresh data.
                                Intent intent = getIntent();
                                startActivity(intent);
                                finish();
                            } else {

                                // A reply with success false carries its reason in message.
                                AlertHelper.show(appContext, json.getString("message"), false);
                            }
                        } catch (JSONException e) {
                            String message = e.getMessage();
                            Objects.requireNonNull(message);
                            AlertHelper.show(appContext, message, false);
                        }
                    }
                });
    }

    /**
     * TabLayoutMediator calls this for each page; the title comes from the adapter in the order
     * the fragments were added, and every tab uses the all-caps custom layout.
     */
    private static void configureTab(ProviderPagerAdapter adapter, TabLayout.Tab tab, int position) {

        tab.setText(adapter.getPageTitle(position));
        tab.setCustomView(R.layout.tab_textview2_all_caps);
    }

    /**
     * Follows the same flow as deleteNotifications but adds no extra parameter and posts to
     * notifications-mark-as-read.
     */
    private void markAllAsRead() {
        LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(appContext)
                .setMessage(getString(R.string.processing))
                .setCancelable(false)
                .build();
        dialog.show();

        Map<String, String> params = session.buildRequestParams();
        ApiClient client = new ApiClient(this);
        client.request(session.getApiUrl("notifications-mark-as-read"),
                params,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onError(String e) {
                        dialog.dismiss();
                        AlertHelper.show(appContext, e, false);
                    }

                    @Override
                    public void onSuccess(String response) {
                        dialog.dismiss();
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getBoolean("success")) {
                                ToastHelper.make(appContext, getString(R.string.all_notifications_mark_as_read), Toast.LENGTH_SHORT, ToastHelper.STYLE_SUCCESS).show();

                                Intent intent = getIntent();
                                startActivity(intent);
                                finish();
                            } else {

                                AlertHelper.show(appContext, json.getString("message"), false);
                            }
                        } catch (JSONException e) {
                            String message = e.getMessage();
                            Objects.requireNonNull(message);
                            AlertHelper.show(appContext, message, false);
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notification_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ViewPager2 viewPager = findViewById(R.id.pager);
        TabLayout tabLayout = findViewById(R.id.tabs);

        ProviderPagerAdapter adapter = new ProviderPagerAdapter(this);
        // The order of addFragment calls sets the tab order (all, unread, already read); the
        // integers given to the fragments are 2, 0 and 1, which are not their tab indexes.
        adapter.addFragment(new NotificationsFragment(this, 2),
                null, getString(R.string.all));
        adapter.addFragment(new NotificationsFragment(this, 0),
                null, getString(R.string.unread));
        adapter.addFragment(new NotificationsFragment(this, 1),
                null, getString(R.string.already_read));

        // Keeps one page on each side of the current one alive, so moving to a neighbouring tab
        // does not recreate it.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
        new TabLayoutMediator(tabLayout,
                viewPager,
                (tab, position) -> configureTab(adapter, tab, position)
        ).attach();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notification, menu);
        // Returning true shows the inflated menu with mark_as_read and delete_all in the toolbar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.mark_as_read) {
            markAllAsRead();
            return true;
        } else if (id == R.id.delete_all) {
            showDeleteDialog();
            return true;
        }

        // Other items, including the up arrow, go to the base class.
        return super.onOptionsItemSelected(item);
    }
}
