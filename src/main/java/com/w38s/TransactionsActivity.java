/*
 * Shows the user's transactions in tabs, one per status, and lets the user narrow them with a
 * search sheet. The search state lives in one Labels object. onCreate seeds it from intent extras,
 * every tab fragment receives it, and text watchers on the sheet's fields edit it live. Applying
 * or resetting a search, or toggling product images, does not refresh the tabs in place. Instead
 * it relaunches this activity with the same intent and updated extras, then finishes the current
 * one, so onCreate rebuilds everything from the extras. Users without a stored username and token
 * are sent to the login screen instead.
 */
package com.w38s;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.rpulsaonline.app.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import app.adapters.ProviderPagerAdapter;
import app.adapters.TransactionAdapter2;
import app.config.Labels;
import app.config.MenuItem2;
import app.config.Transaction;
import app.home.dialogs.AppAlertDialogBuilder;
import app.screens.TransactionsFragment;

import org.json.JSONException;
import org.json.JSONObject;

import utils.MenuNavigator;
import utils.ToastHelper;

public class TransactionsActivity extends ContactPickerActivity {

    /**
     * Intent extra keys that carry the search filter from one launch to the next.
     * TextChangeWatcher switches on the same string values written as literals, so renaming one of
     * these means changing both.
     */
    final String
        keyExtra = "s_key",
        nameExtra = "s_name",
        sidExtra = "s_sid",
        fromDateExtra = "s_from_date",
        toDateExtra = "s_to_date"
    ;

    /**
     * Raw list read from the session. Its elements are cast to MenuItem2 wherever they are used,
     * giving the product titles and ids for the search sheet.
     */
    ArrayList products;
    /**
     * Current search filter, mapped as subtitle = product id (key), note = product name, hint =
     * sid, plus from and to dates in the dd-MM-yyyy form the date picker writes.
     */
    Labels filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transactions_activity);

        // If user is not logged in, send user to the login screen
        if (session.getUsername().isEmpty() || session.getToken().isEmpty()) { finish(); startActivity(new Intent(TransactionsActivity.this, LoginActivity.class)); return; }

        // disable slide animation
        overridePendingTransition(0, 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // get products
        products = session.getProducts();

        // keep some variables for later use
        filter = new Labels();
        // onApplySearch and onResetClicked both write these five extras before relaunching, so the
        // filter survives the restart through the intent.
        filter.setSubtitle(getIntent().getStringExtra(keyExtra)); // key
        filter.setNote(getIntent().getStringExtra(nameExtra)); // name
        filter.setHint(getIntent().getStringExtra(sidExtra)); // sid
        filter.setFromDate(getIntent().getStringExtra(fromDateExtra)); // from date
        filter.setToDate(getIntent().getStringExtra(toDateExtra)); // to date

        BottomNavigationView bottomNav = findViewById(R.id.navigation_bottom);

        // When the config hides the bottom menu, the toolbar's navigation icon becomes a back
        // button, the constraint layout's padding is zeroed and the menu is hidden. Otherwise the
        // transactions entry is marked as the current page.
        boolean hideBottomMenu = (boolean) session.getConfigValue("hide_bottom_menu", false);
        if (!hideBottomMenu) {
            Menu menu = bottomNav.getMenu();
            menu.findItem(R.id.navb_transaksi).setChecked(true); // set current page

            for (int i = 0; i < menu.size(); i++) applyTitleFont(menu.getItem(i));

        } else {
            toolbar.setNavigationOnClickListener(this::onNavigateBackClicked);
            if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            findViewById(R.id.constraint).setPadding(0,0,0,0);
            bottomNav.setVisibility(View.GONE);
        }

        ViewPager2 vp = (ViewPager2) findViewById(R.id.pager);
        TabLayout tabLayout = findViewById(R.id.tabs);

        // Shared by every tab: tapping a transaction opens TransactionDetailsActivity with its
        // transaction id under the "id" extra.
        TransactionAdapter2.TransactionClickListener viewListener = new TransactionAdapter2.TransactionClickListener() {
            @Override
            public void onItemClick(View v, int i, Transaction t) {
                Intent detailTransaksi = new Intent(v.getContext(), TransactionDetailsActivity.class);
                detailTransaksi.putExtra("id", t.getTransactionId());
                v.getContext().startActivity(detailTransaksi);
            }
        };

        ProviderPagerAdapter pagerAdapter = new ProviderPagerAdapter(this);
        // Only the "all" tab gets a response callback, which may clear the stored custom bottom
        // menu. The other tabs pass null.
        pagerAdapter.addFragment(new TransactionsFragment("all", filter, temp -> this.onCustomMenuResponse(bottomNav, temp), viewListener), null, getString(R.string.all));
        pagerAdapter.addFragment(new TransactionsFragment("ok", filter, null, viewListener), null, getString(R.string.status_ok));
        pagerAdapter.addFragment(new TransactionsFragment("ip", filter, null, viewListener), null, getString(R.string.status_ip));
        // The "wp" status tab is left out for one specific host, so tab positions differ by host:
        // four tabs there, five elsewhere.
        if (!session.resolveHost().equals("partner-shop.example")) {
            pagerAdapter.addFragment(new TransactionsFragment("wp", filter, null, viewListener), null, getString(R.string.status_wp));
        }
        pagerAdapter.addFragment(new TransactionsFragment("cl", filter, null, viewListener), null, getString(R.string.status_cl));

        // Keeps one page on each side of the current one alive, so neighbouring tabs are created
        // before the user swipes to them.
        vp.setOffscreenPageLimit(1);
        vp.setAdapter(pagerAdapter);
        new TabLayoutMediator(tabLayout, vp, (tab, position) -> configureTab(pagerAdapter, tab, position)).attach();
    }

    /**
     * Passes this activity and the tapped menu item to MenuNavigator.navigate.
     */
    public void menuClickListener(MenuItem item) {
        MenuNavigator.navigate(this, item);
    }

    /**
     * Removes the "custom_bottom_menu" preference only when the response parses as JSON with
     * success true. Malformed JSON or a missing success key throws JSONException, which is
     * ignored, leaving the preference untouched.
     */
    private void onCustomMenuResponse(BottomNavigationView v, String response) {
        try {
            JSONObject t = new JSONObject(response);
            if (t.getBoolean("success")) {
                SharedPreferences.Editor editor = session.getPrefs().edit();
                editor.remove("custom_bottom_menu").apply();
            }
        } catch (JSONException ignored) { }
    }

    /**
     * Called by TabLayoutMediator for each position. The title comes from the pager adapter, in
     * the order the fragments were added.
     */
    private static void configureTab(ProviderPagerAdapter s, TabLayout.Tab tab, int position) {
        tab.setText(s.getPageTitle(position));
        tab.setCustomView(R.layout.tab_textview2_all_caps);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the closing transition is suppressed too, matching the no-animation
        // start in onCreate.
        overridePendingTransition(0, 0); // disable slide animation
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.add(R.string.search);
        searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        View menuItemView = View.inflate(appContext, R.layout.search_menu_item, null);

        // The badge on the search icon stays visible when any of name, sid, from date or to date
        // is non-empty. The product id kept in the subtitle is not checked.
        boolean isValueFilterNull = filter.getNote().isEmpty();
        boolean isSidFilterNull = filter.getHint().isEmpty();
        boolean isFromDateFilterNull = filter.getFromDate().isEmpty();
        boolean isToDateFilterNull = filter.getToDate().isEmpty();
        boolean isSearchFilterActive = !(isValueFilterNull && isSidFilterNull && isFromDateFilterNull && isToDateFilterNull);

        if (!isSearchFilterActive) menuItemView.findViewById(R.id.badge).setVisibility(View.GONE);
        searchItem.setActionView(menuItemView);
        menuItemView.setOnClickListener(this::onSearchViewClicked);

        // The images entry appears only when the session allows the toggle. Its label and handler
        // follow the current setting: hide when images are shown, show when they are hidden.
        if (session.shouldShowProductImageButton()) {
            MenuItem displayImagesItem;
            MenuItem.OnMenuItemClickListener listener;

            if (session.shouldShowProductImage()) {
                displayImagesItem = menu.add(getString(R.string.hide_images));
                listener = this::onHideImagesClicked;
            } else {
                displayImagesItem = menu.add(getString(R.string.show_images));
                listener = this::onShowImagesClicked;
            }
            displayImagesItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            displayImagesItem.setOnMenuItemClickListener(listener);
        }

        return true;
    }

    /**
     * Stores the new setting, then relaunches with the same intent so the tabs are rebuilt under
     * it. The filter extras from the current launch carry over unchanged.
     */
    private boolean onHideImagesClicked(MenuItem item) {
        session.setShowProductImage(false);
        ToastHelper.make(appContext, getString(R.string.image_hidden), Toast.LENGTH_SHORT, ToastHelper.STYLE_INFO).show();
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        startActivity(intent);
        finish();
        return true;
    }

    /**
     * Mirror of onHideImagesClicked, with the setting turned on.
     */
    private boolean onShowImagesClicked(MenuItem item) {
        session.setShowProductImage(true);
        ToastHelper.make(appContext, getString(R.string.image_showing), Toast.LENGTH_SHORT, ToastHelper.STYLE_INFO).show();
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        startActivity(intent);
        finish();
        return true;
    }

    private void onSearchViewClicked(View view) {
        showSearchDialog();
    }

    private void onNavigateBackClicked(View view) { onBackPressed(); }

    private void showSearchDialog() {
        final View contentView = View.inflate(appContext, R.layout.transactions_search_dialog, null);
        ((TextView) contentView.findViewById(R.id.title)).setText(R.string.search);

        final BottomSheetDialog dialog = new BottomSheetDialog(appContext);
        dialog.setContentView(contentView);
        // Binding happens on show, so the sheet container can be looked up on the dialog and the
        // content view's height read for the peek height.
        dialog.setOnShowListener(dialog1 -> bindSearchDialog(contentView, dialog1));
        dialog.show();
    }

    private void bindSearchDialog(final View v, DialogInterface dialog1) {
        BottomSheetDialog d = (BottomSheetDialog) dialog1;
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        // Setting the peek height to the content's height opens the sheet showing the form at that
        // height. This step is skipped if the container is not found.
        if (bottomSheet != null) BottomSheetBehavior.from(bottomSheet).setPeekHeight(v.getHeight());

        final AutoCompleteTextView produk = v.findViewById(R.id.sProduk);
        final TextInputEditText nomor = v.findViewById(R.id.sNomor);
        final TextInputEditText tanggal1 = v.findViewById(R.id.sDate1);
        final TextInputEditText tanggal2 = v.findViewById(R.id.sDate2);
        // Climbs two parents from the number field to reach its TextInputLayout, whose end icon
        // calls pickContactFor. The layout must keep that nesting or this cast fails.
        final TextInputLayout layout = (TextInputLayout) nomor.getParent().getParent();
        layout.setEndIconOnClickListener(v1 -> onDateIconClicked(nomor, v1));

        // Fields are prefilled before the text watchers are attached at the end of this method, so
        // the prefill does not write back into the filter.
        produk.setText(filter.getNote());
        nomor.setText(filter.getHint());
        tanggal1.setText(filter.getFromDate());
        tanggal2.setText(filter.getToDate());

        // Index 0 is the all entry, so product i sits at index i + 1; for example, products [A, B]
        // give [all, A, B]. With no products, the whole product row, three parents up, is hidden.
        if (!products.isEmpty()) {
            String[] productNames = new String[products.size() + 1];
            productNames[0] = getString(R.string.__all__);
            for (int i = 0; i < products.size(); i++) productNames[i+1] = ((MenuItem2)products.get(i)).getTitle();

            ArrayAdapter<String> autoAdapter = new ArrayAdapter<>(appContext,
                    android.R.layout.simple_spinner_dropdown_item, productNames);
            produk.setAdapter(autoAdapter);
            produk.setOnItemClickListener((parent, v1, position, id) -> onProductSelected(parent, v1, position, id));
        } else {
            ((LinearLayout)produk.getParent().getParent().getParent()).setVisibility(View.GONE);
        }

        tanggal1.setOnClickListener(new DateFieldClickListener(tanggal1, getResources().getString(R.string.from_date)));
        tanggal2.setOnClickListener(new DateFieldClickListener(tanggal2, getResources().getString(R.string.to_date)));

        // Apply relaunches with the edited filter. Reset relaunches with every filter extra
        // emptied.
        v.findViewById(R.id.sButton1).setOnClickListener(v1 -> onApplySearch(dialog1, v1));
        v.findViewById(R.id.sButton2).setOnClickListener(v1 -> onResetClicked(dialog1, v1));

        // Watchers copy every edit into the filter at once, so the filter reflects the sheet even
        // if it is dismissed without Apply. The next time the sheet opens, it is prefilled with
        // those values.
        produk.addTextChangedListener(new TextChangeWatcher("s_name"));
        nomor.addTextChangedListener(new TextChangeWatcher("s_sid"));
        tanggal1.addTextChangedListener(new TextChangeWatcher("s_from_date"));
        tanggal2.addTextChangedListener(new TextChangeWatcher("s_to_date"));
    }

    /**
     * After each change, writes one sheet field into the shared filter, chosen by the key given at
     * construction.
     */
    class TextChangeWatcher implements TextWatcher {

        String key;

        TextChangeWatcher(String key) {
            this.key = key;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            switch (key) {
                case "s_name":
                    // Choosing the all entry clears the product name, so it counts as no name
                    // filter.
                    if (s.toString().equals(getResources().getString(R.string.__all__))) {
                        filter.setNote("");
                    } else filter.setNote(s.toString());
                    break;
                case "s_sid":
                    filter.setHint(s.toString()); break;
                case "s_from_date":
                    filter.setFromDate(s.toString()); break;
                case "s_to_date":
                    filter.setToDate(s.toString()); break;
            }
        }
    }

    /**
     * Reuses the launching intent, so any other extras it carried stay in place. The five filter
     * extras are overwritten with the current filter before restarting.
     */
    private void onApplySearch(DialogInterface dialog1, View view) {
        dialog1.dismiss();
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        intent.putExtra(keyExtra, filter.getSubtitle());
        intent.putExtra(nameExtra, filter.getNote());
        intent.putExtra(sidExtra, filter.getHint());
        intent.putExtra(fromDateExtra, filter.getFromDate());
        intent.putExtra(toDateExtra, filter.getToDate());
        startActivity(intent);
        finish();
    }

    /**
     * Writes empty strings rather than removing the extras, so the next onCreate builds the filter
     * from empty values.
     */
    private void onResetClicked(DialogInterface dialog1, View view) {
        dialog1.dismiss();
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        intent.putExtra(keyExtra, "");
        intent.putExtra(nameExtra, "");
        intent.putExtra(sidExtra, "");
        intent.putExtra(fromDateExtra, "");
        intent.putExtra(toDateExtra, "");
        startActivity(intent);
        finish();
    }

    private void onProductSelected(AdapterView parent, View v1, int position, long id) {
        // position is in the list filtered by the typed text: find the picked name among all products
        Object picked = parent.getItemAtPosition(position);
        // The position is reused as a 1-based match index, with 0 meaning no match, and the loop
        // stops at the first match. For example, picking title B from [A, B] ends at 2 and stores
        // the id of products.get(1). The all entry matches no product, so the subtitle is cleared.
        position = 0;
        for (int i = 0; i < products.size() && position == 0; i++)
            if (((MenuItem2) products.get(i)).getTitle().equals(picked)) position = i + 1;
        filter.setSubtitle(position == 0 ? "" : ((MenuItem2) products.get(position - 1)).getId());
    }

    /**
     * Passes the number field to pickContactFor. The callback hands only its first argument, with
     * that field, to setTextAtEnd.
     */
    private void onDateIconClicked(TextInputEditText nomor, View v1) {
        pickContactFor(nomor, (year, month, day) -> onDatePicked(nomor, year, month, day));
    }

    private void onDatePicked(TextInputEditText nomor, String year, String month, String day) {
        setTextAtEnd(nomor, year);
    }

    /**
     * Opens a calendar dialog for one date field. The label decides whether it acts as the from or
     * the to picker, by comparing it with the from-date string.
     */
    class DateFieldClickListener implements View.OnClickListener {

        TextInputEditText dateField;
        String label;

        DateFieldClickListener(TextInputEditText dateField, String label) {
            this.dateField = dateField;
            this.label = label;
        }

        @Override
        public void onClick(View v) {
            CalendarView calendarView = new CalendarView(appContext);
            // Dates after the current moment cannot be chosen.
            calendarView.setMaxDate(Calendar.getInstance().getTimeInMillis());
            long dateMillis;

            // The from picker only preselects the stored from date. The to picker also uses the
            // from date as its minimum; an empty or unparsable from date yields 0, which leaves no
            // minimum.
            if (label.equals(getResources().getString(R.string.from_date))) {
                if (!filter.getFromDate().isEmpty()) {
                    dateMillis = parseDateMillis(filter.getFromDate());
                    if (dateMillis != 0) calendarView.setDate(dateMillis);
                }
            } else {
                dateMillis = parseDateMillis(filter.getFromDate());
                if (dateMillis != 0) calendarView.setMinDate(dateMillis);
                if (!filter.getToDate().isEmpty()) {
                    dateMillis = parseDateMillis(filter.getToDate());
                    if (dateMillis != 0) calendarView.setDate(dateMillis);
                }
            }

            // The filter is read above before the field is cleared, because clearing fires the
            // watcher and empties the matching filter value. Cancelling restores the old text, and
            // through the watcher the filter too.
            String previous = String.valueOf(dateField.getText());
            dateField.setText("");
            final Dialog dialog = new AppAlertDialogBuilder(appContext).setTitle(label).setView(calendarView).create();
            dialog.setOnShowListener(dialog1 -> listenForDateChange(calendarView, dialog1));
            dialog.setOnCancelListener(dialog1 -> dateField.setText(previous));
            dialog.show();
        }

        private void listenForDateChange(CalendarView calendarView, DialogInterface dialog1) {
            // The listener is attached once the dialog is shown. The first date tap in the
            // calendar both fills the field and closes the dialog.
            calendarView.setOnDateChangeListener((view, year, month, day) -> applyDate(dialog1, view, year, month, day));
        }

        private void applyDate(DialogInterface dialog1, CalendarView view, int year, int month, int day) {
            String sDay = String.valueOf(day);
            // CalendarView months are zero-based, hence the +1. Single digits get a leading zero;
            // for example, day 5 with month index 2 gives "05-03-" followed by the year, the
            // dd-MM-yyyy form parseDateMillis expects.
            String sMonth = String.valueOf(month + 1);
            String sYear = String.valueOf(year);

            sDay = sDay.length() == 1 ? "0" + sDay : sDay;
            sMonth = sMonth.length() == 1 ? "0" + sMonth : sMonth;
            String date = sDay + "-" + sMonth + "-" + sYear;

            dateField.setText(date);
            dialog1.dismiss();
        }
    }

    /**
     * Returns epoch milliseconds for a dd-MM-yyyy string parsed with the device configuration's
     * locale, or 0 when parsing fails. Callers treat 0 as no date.
     */
    private long parseDateMillis(String dateString) {
        DateFormat df = new SimpleDateFormat("dd-MM-yyyy", getResources().getConfiguration().locale);
        try {
            Date date = df.parse(dateString);
            Objects.requireNonNull(date);
            return date.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
