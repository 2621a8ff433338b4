/*
 * Builds the account screen: a collapsing header, an optional bottom navigation bar, and a two-tab
 * pager holding an account menu page and a profile page. onCreate wires the views and pager, then
 * loadAccountData sends one batched "get" request. Its success callback parses an Account and
 * pushes it into the toolbar, the header texts and both fragments. mAccount stays null until that
 * response arrives, so the edit-profile and settings actions attach it only when present.
 */
package com.w38s;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.rpulsaonline.app.R;

import java.util.Map;
import java.util.Objects;

import app.adapters.ProviderPagerAdapter;

import app.home.dialogs.LogoutHelper;
import dialogs.AlertHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.Account;

import fragments.AccountMenuFragment;
import fragments.ProfileFragment;

import utils.ApiClient;
import utils.MenuNavigator;

/**
 * Main account screen showing profile and menu.
 */
public class AccountActivity extends BaseActivity {

    ApiClient apiClient;
    /**
     * Null until account_details is parsed in the success callback; openEditProfile and
     * openSettings check it before adding it as the "account" extra.
     */
    Account mAccount;
    CollapsingToolbarLayout collapsingToolbar;
    BottomNavigationView bottomNavigation;
    AccountMenuFragment menuFragment;
    ProfileFragment profileFragment;
    TextView headerText;
    TextView headerSubText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_activity);

        collapsingToolbar = findViewById(R.id.toolbar_layout);
        // The title comes from a string resource at first and is replaced by the account name once
        // the request succeeds.
        collapsingToolbar.setTitle(getString(R.string.dot3));
        collapsingToolbar.setCollapsedTitleTypeface(getTitleTypeface());
        collapsingToolbar.setExpandedTitleTypeface(getTitleTypeface());
        // A transparent expanded title means the name is visible only when the bar collapses;
        // headerText and headerSubText show it in the expanded state.
        collapsingToolbar.setExpandedTitleColor(Color.TRANSPARENT);
        // Zero animation resources turn off the enter transition; onBackPressed does the same on
        // exit.
        overridePendingTransition(0, 0);

        apiClient = new ApiClient(this);

        bottomNavigation = findViewById(R.id.navigation_bottom);
        // Defaults to false, so the bar is shown unless the config sets this flag. The callback
        // reads the same flag again to decide whether the toolbar gets an up button.
        boolean hideBottomMenu = (boolean) session.getConfigValue("hide_bottom_menu", false);

        if (!hideBottomMenu) {
            // Show bottom navigation
            Menu bottomMenu = bottomNavigation.getMenu();
            // The account item is checked because this screen is that item's destination.
            bottomMenu.findItem(R.id.navb_akun).setChecked(true);
            
            // Apply title font to menu items
            for (int i = 0; i < bottomMenu.size(); i++) {
                MenuItem item = bottomMenu.getItem(i);
                applyTitleFont(item);
            }
           
        } else {
            // Hide bottom navigation and adjust padding
            View nestedScrollView = findViewById(R.id.nestedScrollView);
            nestedScrollView.setPadding(0, 0, 0, 0);
            bottomNavigation.setVisibility(View.GONE);
        }
        
        // Setup ViewPager and TabLayout
        ViewPager2 viewPager = findViewById(R.id.pager);
        TabLayout tabs = findViewById(R.id.tabs);
        menuFragment = new AccountMenuFragment(appContext);
        profileFragment = new ProfileFragment();
        headerText = findViewById(R.id.header);
        headerSubText = findViewById(R.id.header2);

        // Setup adapter
        ProviderPagerAdapter adapter = new ProviderPagerAdapter(this);
        // Insertion order fixes tab positions: the menu page is added first, the profile page
        // after it.
        if (menuFragment != null) {
            adapter.addFragment(menuFragment, null, getResources().getString(R.string.menu));
        }
        adapter.addFragment(profileFragment, null, getResources().getString(R.string.profile));

        // With only two pages, a limit of one keeps the other page alive next to whichever page is
        // shown.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
        
        // Attach tabs to ViewPager
        final ProviderPagerAdapter finalAdapter = adapter;
        // The mediator calls configureTab once per adapter position; attach() needs the adapter
        // already set on the pager.
        new TabLayoutMediator(tabs, viewPager, (tab, position) -> {
            configureTab(finalAdapter, tab, position);
        }).attach();

        if (menuFragment == null) {
            tabs.setVisibility(View.GONE);
        }

        loadAccountData();
    }

    private void loadAccountData() {
        // The session's base parameters are extended with indexed request names. The response is
        // read as one object per name (account_details, account_menu, unread_notification_count,
        // settings) plus a top-level success flag.
        Map<String, String> params = session.buildRequestParams();
        params.put("requests[0]", "account_details");
        params.put("requests[1]", "account_menu");
        params.put("requests[2]", "unread_notification_count");
        params.put("requests[4]", "settings");

        apiClient.request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);

                    // When success is false, only the server's message is shown and no view is
                    // updated.
                    if (json.getBoolean("success")) {
                        JSONObject accountDetails = json.getJSONObject("account_details");
                        JSONObject accountJson = accountDetails.getJSONObject("results");
                        mAccount = Account.fromJson(accountJson);

                        Toolbar toolbar = findViewById(R.id.toolbar);
                        toolbar.setTitle(mAccount.getName());
                        // The toolbar becomes the action bar here inside the callback, so the
                        // actions from onCreateOptionsMenu appear on it only after a successful
                        // response.
                        setSupportActionBar(toolbar);

                        boolean hideBottomMenu = (boolean) session.getConfigValue("hide_bottom_menu", false);
                        if (hideBottomMenu) {
                            // The method reference resolves to the anonymous callback's
                            // onNavigationClick, which forwards to the activity's onBackPressed.
                            toolbar.setNavigationOnClickListener(this::onNavigationClick);
                            if (getSupportActionBar() != null) {
                                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            }
                        }

                        collapsingToolbar.setTitle(mAccount.getName());

                        if (menuFragment != null) {
                            menuFragment.setAccount(mAccount);
                            if (json.has("settings")) {
                                // Server settings are used only when the key exists and its own
                                // success is true. If the key is missing or success is false, the
                                // same default list is sent: ["display","pin","print","security"].
                                if (json.getJSONObject("settings").getBoolean("success")) {
                                    menuFragment.setSettings(json.getJSONObject("settings").getJSONArray("results").toString());
                                }
                                else{
                                    menuFragment.setSettings(new JSONArray()
                                            .put("display").put("pin").put("print").put("security").toString());
                                }
                            } else {
                                menuFragment.setSettings(new JSONArray()
                                        .put("display").put("pin").put("print").put("security").toString());
                            }
                            menuFragment.setBalanceText(mAccount.getBalanceStr());
                            menuFragment.setTotalTrx(mAccount.getTotalTrx());

                            // getJSONObject and getJSONArray throw if account_menu or results is
                            // absent. The catch below then reports it, but the updates already
                            // applied above stay on screen.
                            JSONObject menuJson = json.getJSONObject("account_menu");
                            menuFragment.setMenuItems(menuJson.getJSONArray("results"));

                            // The unread count is optional; without the key, setUnreadCount is not
                            // called at all.
                            if (json.has("unread_notification_count")) {
                                JSONObject notifJson = json.getJSONObject("unread_notification_count");
                                int unreadCount = notifJson.getInt("result");
                                menuFragment.setUnreadCount(unreadCount);
                            }
                        }

                        headerText.setText(mAccount.getName());
                        headerSubText.setText(mAccount.getPhone());

                        // The stored custom_bottom_menu preference is removed on every successful
                        // load.
                        session.getPrefs().edit().remove("custom_bottom_menu").apply();

                        profileFragment.showAccount(mAccount);
                    } else {
                        AlertHelper.show(appContext, json.getString("message"), true);
                    }
                } catch (JSONException e) {
                    // Parse errors show the exception text with false as the flag, whereas a
                    // server-side failure above passes true.
                    AlertHelper.show(appContext, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onError(String error) {
                // A null error is silently ignored.
                if (error != null) {
                    AlertHelper.show(appContext, error, false);
                }
            }

            private void onNavigationClick(View view) {
                AccountActivity.this.onBackPressed();
            }
        });
    }

    /**
     * Static so it can serve as the mediator's callback with the adapter passed in. The tab label
     * comes from the adapter's page title at the same position.
     */
    private static void configureTab(ProviderPagerAdapter adapter, TabLayout.Tab tab, int position) {
        tab.setText(adapter.getPageTitle(position));
        tab.setCustomView(R.layout.tab_textview2_all_caps);
    }

    /**
     * Returning true marks the click as handled. openSettings and logout follow the same pattern.
     */
    private boolean openEditProfile(MenuItem menuItem) {
        Intent intent = new Intent(appContext, EditProfileActivity.class);
        if (mAccount != null) {
            intent.putExtra("account", mAccount);
        }
        startActivity(intent);
        return true;
    }

    private boolean openSettings(MenuItem menuItem) {
        Intent intent = new Intent(appContext, SettingsActivity.class);
        if (mAccount != null) {
            intent.putExtra("account", mAccount);
        }
        startActivity(intent);
        return true;
    }

    private boolean logout(MenuItem menuItem) {
        LogoutHelper.showLogoutConfirmation(appContext);
        return true;
    }

    @Override
    public void onBackPressed() {
        // super runs first, then the exit transition is disabled to match the one in onCreate.
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    /**
     * Hands the tapped item and this activity to MenuNavigator, which decides where to go.
     */
    public void menuClickListener(MenuItem item) {
        MenuNavigator.navigate(this, item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // All three actions always show as toolbar icons and use method references as click
        // handlers; the result of the superclass call is what gets returned.
        menu.add(getString(R.string.edit_profile))
            .setIcon(R.drawable.ic_edit_white_24dp)
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
            .setOnMenuItemClickListener(this::openEditProfile);

        menu.add(getString(R.string.settings))
            .setIcon(R.drawable.baseline_settings_24)
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
            .setOnMenuItemClickListener(this::openSettings);

        menu.add(getString(R.string.exit))
            .setIcon(R.drawable.baseline_exit_to_app_24)
            .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
            .setOnMenuItemClickListener(this::logout);

        return super.onCreateOptionsMenu(menu);
    }
}
