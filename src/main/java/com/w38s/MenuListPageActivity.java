/*
 * Fetches one menu page by the id in the launching intent and builds the screen from the JSON the
 * server returns. The page has a toolbar title, a header with an icon and two text lines, an
 * optional button and two menu buttons. It also has a list of link items and options for the back
 * arrow and the bottom bar. onCreate checks the session, loadPage requests the data and bindPage
 * fills the views. Every tap on page content ends in session.openLink, and when the page cannot be
 * shown the activity calls onBackPressed and then finish.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.MenuAdapter;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.rpulsaonline.app.R;
import com.squareup.picasso.Picasso;

import app.config.MenuItem2;

import dialogs.AlertHelper;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;
import utils.MenuNavigator;
import utils.ToastHelper;

public class MenuListPageActivity extends BaseActivity {

    /**
     * Kept as a field because bindPage attaches the back-arrow listener only after the data
     * arrives.
     */
    Toolbar toolbar;

    /**
     * Any missing key or wrong type throws JSONException, which onSuccess in loadPage turns into
     * an error toast and leaving the screen; views filled before the failing key keep what was
     * set.
     */
    private void bindPage(JSONObject json) throws JSONException {
        // The shimmer placeholder is stopped and hidden before any key is read.
        ShimmerFrameLayout shimmer = findViewById(R.id.shimmer);
        shimmer.stopShimmer();
        shimmer.setVisibility(View.GONE);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(json.getString("title"));
        }

        JSONObject data = json.getJSONObject("header");

        ImageView icon = findViewById(R.id.icon);
        // The icon is made visible only for a non-empty URL; Picasso shows image_broken if loading
        // fails.
        if (!data.getString("icon").isEmpty()) {
            Picasso.get().load(data.getString("icon"))
                    .error(R.drawable.image_broken)
                    .into(icon);
            icon.setVisibility(View.VISIBLE);
        }

        TextView label = findViewById(R.id.label);
        // header.text must hold at least two strings: index 0 is the label and index 1 the
        // summary.
        label.setText(data.getJSONArray("text").getString(0));

        TextView summary = findViewById(R.id.summary);
        summary.setText(data.getJSONArray("text").getString(1));

        // The button is optional; when present it is an array of [text, link], with the text shown
        // here and the link opened by onButtonClick.
        if (data.has("button")) {
            MaterialButton button = findViewById(R.id.button);
            button.setText(data.getJSONArray("button").getString(0));
            button.setOnClickListener(view -> onButtonClick(data, view));
            button.setVisibility(View.VISIBLE);
        }

        // menu needs at least two entries, each an array of [text, link]; only entries 0 and 1 are
        // read.
        JSONArray menu = data.getJSONArray("menu");
        MaterialButton menu1 = findViewById(R.id.menu1);
        menu1.setText(menu.getJSONArray(0).getString(0));
        menu1.setEnabled(true);
        menu1.setOnClickListener(view -> onMenu1Click(menu, view));

        MaterialButton menu2 = findViewById(R.id.menu2);
        menu2.setText(menu.getJSONArray(1).getString(0));
        menu2.setEnabled(true);
        menu2.setOnClickListener(view -> onMenu2Click(menu, view));

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        MenuAdapter adapter = new MenuAdapter(this);
        adapter.setItemClickListener(position -> onItemClick(adapter, position));
        recyclerView.setAdapter(adapter);

        // Each item needs icon, label, summary and url; a missing key stops the loop with
        // JSONException, after the earlier items have been added.
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            MenuItem2 listItem = new MenuItem2();
            listItem.setIcon(item.getString("icon"));
            listItem.setTitle(item.getString("label"));
            listItem.setSubtitle(item.getString("summary"));
            listItem.setLink(item.getString("url"));
            adapter.addItem(listItem);
        }

        // From here json refers to the options object, not the page root.
        json = json.getJSONObject("options");

        // Without show_back_btn, no navigation listener or up arrow is set.
        if (json.getBoolean("show_back_btn")) {
            toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        BottomNavigationView bottomNavigationView = findViewById(R.id.navigation_bottom);
        // The bottom bar is shown only when options allow it and the hide_bottom_menu config value
        // is not true; otherwise the content view's padding is set to zero and the bar's
        // visibility is left unchanged.
        if (!json.getBoolean("show_bottom_nav") || (Boolean) session.getConfigValue("hide_bottom_menu", Boolean.FALSE)) {
            View v = findViewById(R.id.content);
            v.setPadding(0, 0, 0, 0);
        } else {
            Menu navMenu = bottomNavigationView.getMenu();
            // Home is marked checked, and every entry gets its title font through applyTitleFont.
            navMenu.findItem(R.id.navb_home).setChecked(true);
            for (int i = 0; i < navMenu.size(); i++) {
                applyTitleFont(navMenu.getItem(i));
            }
            bottomNavigationView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the page id as requests[menu_list_page][id] to the get endpoint; the reply wraps the
     * page in a menu_list_page object with its own success flag and results.
     */
    private void loadPage(String id) {
        Map<String, String> params = session.buildRequestParams();
        params.put("requests[menu_list_page][id]", id);
        ApiClient api = new ApiClient(this);
        api.request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String e) {
                ToastHelper.make(appContext, e, Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();

                onBackPressed();
                finish();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject root = new JSONObject(response);
                    // An outer failure shows the server message in an alert and keeps the screen
                    // open; a reply without menu_list_page leaves silently; an inner failure shows
                    // the inner message in a toast and leaves.
                    if (root.getBoolean("success")) {


                        if (root.has("menu_list_page")) {
                            if (root.getJSONObject("menu_list_page").getBoolean("success")) {
                                root = root.getJSONObject("menu_list_page");
                                bindPage(root.getJSONObject("results"));
                            } else {
                                ToastHelper.make(appContext, root.getJSONObject("menu_list_page").getString("message"), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                                onBackPressed();
                                finish();
                            }
                        } else {
                            onBackPressed();
                            finish();
                        }
                    } else {
                        AlertHelper.show(appContext, root.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ToastHelper.make(appContext, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                    onBackPressed();
                    finish();
                }
            }


        });
    }

    /**
     * Index 1 of the button array holds the link; a JSONException is only printed, so no link is
     * opened.
     */
    private void onButtonClick(JSONObject data, View v) {
        JSONArray entry = null;

        try {
            entry = data.getJSONArray("button");
            session.openLink(entry.getString(1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * menu1 opens entry 0 and menu2 opens entry 1, each reading the link at index 1 of its entry.
     */
    private void onMenu1Click(JSONArray data, View v) {
        JSONArray entry = null;

        try {
            entry = data.getJSONArray(0);
            session.openLink(entry.getString(1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onMenu2Click(JSONArray data, View v) {
        JSONArray entry = null;

        try {
            entry = data.getJSONArray(1);
            session.openLink(entry.getString(1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The position indexes the adapter's MenuItem2, whose link came from the item's url field.
     */
    private void onItemClick(MenuAdapter adapter, int position) {
        MenuItem2 item = adapter.getItem(position);
        session.openLink(item.getLink());
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    public void menuClickListener(MenuItem item) {
        // Hands the selected menu item to MenuNavigator with this activity.
        MenuNavigator.navigate(this, item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.menu_list_page_activity);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // An empty token or username means there is no logged-in session: this screen closes and
        // the login screen opens before any request is made.
        if (session.getToken().isEmpty() || session.getUsername().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        } else {

            Intent intent = getIntent();
            String id = intent.getStringExtra("id");

            // Without an id there is nothing to request, so the screen leaves at once.
            if (id != null) {
                loadPage(id);
            } else {
                onBackPressed();
                finish();
            }
        }
    }
}
