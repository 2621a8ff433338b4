/*
 * Shows three tabs (send, history and info) in a ViewPager2 and uses a single options-menu item to
 * display the balance. The send fragment drives most of the flow. Balance changes update the menu
 * title, and a successful transfer switches to the history tab and refreshes it. The config it
 * loads is copied into the info fragment. Contact picking comes from ContactPickerActivity and
 * fills the account-number field.
 */
package com.w38s;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.rpulsaonline.app.R;

import app.adapters.ProviderPagerAdapter;
import app.bluetooth.HistoryFragment;
import fragments.InfoFragment;
import app.bluetooth.SendMoneyFragment;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ToastHelper;

public class SMActivity extends ContactPickerActivity {
    TabLayout tabLayout;
    /**
     * Null until onCreateOptionsMenu runs; balance updates that arrive earlier are dropped.
     */
    MenuItem menuItem;

    /**
     * Handle navigate back button
     *
     * @param view the clicked view, back button
     */
    private void onNavigateBack(View view) {
        onBackPressed();
    }

    private void setMenuTitle(String title) {
        if(menuItem != null) menuItem.setTitle(title);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        // Slide-right transition, the reverse of the slide-left used on entry.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sm_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigateBack);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        ViewPager2 pager = findViewById(R.id.pager);
        tabLayout = findViewById(R.id.tabs);
        HistoryFragment historyFragment = new HistoryFragment(this);
        // The history fragment can also update the balance shown in the menu.
        historyFragment.setBalanceListener(this::setMenuTitle);
        InfoFragment infoFragment = new InfoFragment(this);
        SendMoneyFragment sendMoneyFragment = new SendMoneyFragment(this);
        sendMoneyFragment.setListener(new SendMoneyFragment.SendMoneyListener() {
            @Override
            public void onBalanceChanged(String balance) {
                if(menuItem != null) menuItem.setTitle(balance);
            }
            @Override
            public void onTransferSuccess(int type, String message) {
                ToastHelper.make(appContext, message, Toast.LENGTH_SHORT, ToastHelper.STYLE_SUCCESS).show();
                // Index 1 is the history tab, because the fragments are added in the order send,
                // history, info.
                tabLayout.selectTab(tabLayout.getTabAt(1));
                historyFragment.refresh();
            }

            @Override
            public void onConfigLoaded(JSONObject data) {
                // The first missing or mistyped key throws, so the remaining setters and
                // refreshView are skipped and the error is only logged.
                try {
                    infoFragment.setBanks(data.getJSONObject("banks"));
                    infoFragment.setMinAmount(data.getLong("min"));
                    infoFragment.setMaxAmount(data.getLong("max"));
                    infoFragment.setFee(data.getLong("fee"));
                    infoFragment.setAmountLimit(data.getString("amount_limit"));
                    infoFragment.setAccountLimit(data.getString("account_limit"));
                    infoFragment.setOperationalTime(data.getJSONObject("operational_time"));
                    infoFragment.setTos(data.getJSONObject("tos"));
                    infoFragment.refreshView();
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAccountNumberIconClick(TextInputEditText accountNumber) {
                pickContactFor(accountNumber, (name, phone, id) -> {
                    onContactPicked(accountNumber, name, phone, id);
                });
            }

            private void onContactPicked(TextInputEditText accountNumber, String name, String phone, String id) {
                // Only the picked contact's name is appended, with the cursor left at the end.
                setTextAtEnd(accountNumber, name);
            }
        });
        ProviderPagerAdapter adapter = new ProviderPagerAdapter(this);
        adapter.addFragment(sendMoneyFragment, null, getString(R.string.send));
        adapter.addFragment(historyFragment, null, getString(R.string.history));
        adapter.addFragment(infoFragment, null, getString(R.string.info));
        // Keeps one page on each side of the current one alive.
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(adapter);
        new TabLayoutMediator(tabLayout, pager, (tab, position) -> configureTab(adapter, tab, position)).attach();
    }

    private static void configureTab(ProviderPagerAdapter adapter, TabLayout.Tab tab, int position) {
        tab.setText(adapter.getPageTitle(position));
        // Title is set before the custom view, which supplies its own all-caps text view.
        tab.setCustomView(R.layout.tab_textview2_all_caps);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Placeholder title shown until a balance arrives; SHOW_AS_ACTION_ALWAYS keeps it in the
        // toolbar instead of the overflow menu.
        menuItem = menu.add(R.string.dot3);
        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setCheckable(false);
        return super.onCreateOptionsMenu(menu);
    }
}
