/*
 * Shows the balance screen: the stored balance, three tabbed transaction lists (all, debit,
 * credit), a date filter and a bottom-sheet form for sending balance to another user. The date
 * range in dateFilter is read from the launching intent, shared with every page and edited by the
 * filter dialog. Applying or clearing the range relaunches this activity with new extras and
 * finishes the current one. The send form validates its input, then either asks for a PIN or uses
 * the typed password; both routes end in sendBalance, which posts to the send-balance endpoint and
 * relaunches the screen on success.
 */
package com.w38s;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.rpulsaonline.app.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import app.adapters.ProviderPagerAdapter;
import app.config.Login;
import app.home.dialogs.AppAlertDialogBuilder;
import dialogs.AlertHelper;
import app.home.dialogs.PinDialog;
import fragments.TransactionPage;
import dialogs.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;
import utils.MenuNavigator;
import utils.ToastHelper;

public class BalanceActivity extends ContactPickerActivity {
    /**
     * Used both as intent extra names and as case labels in DateTextWatcher. The labels compile
     * only because these are final fields initialised with literals, which makes them constant
     * variables.
     */
    final String fromDateKey = "s_from_date";
    final String toDateKey = "s_to_date";
    /**
     * Current from and to dates as dd-MM-yyyy strings, with empty meaning unset. The same object
     * goes to all three pages and is changed by the filter dialog's fields.
     */
    Login dateFilter;
    /**
     * Created on the first send and reused for later ones.
     */
    LoadingDialog progressDialog;

    /**
     * With no deposit_url configured, opens the built-in deposit screen; otherwise opens that URL.
     * onSendClick does the same.
     */
    private void onAddBalanceClick(View view) {
        if (session.getConfigValue("deposit_url", "").toString().isEmpty()) {
            startActivity(session.newDepositIntent());
        } else {
            session.openLink(session.getConfigValue("deposit_url", "").toString());
        }
    }

    private void onBalanceClick(View view) {
        showSendDialog();
    }

    private void onSendClick(View view) {
        if (session.getConfigValue("deposit_url", "").toString().isEmpty()) {
            startActivity(session.newDepositIntent());
        } else {
            session.openLink(session.getConfigValue("deposit_url", "").toString());
        }
    }

    private void onFilterMenuClick(View view) {
        showFilterDialog();
    }

    private void onNavigationBackClick(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance_activity);

        // Without a stored username and token the user is sent to login, and this screen is
        // finished so Back does not return to it.
        if (session.getUsername().isEmpty() || session.getToken().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        // For one fixed resolved host the collapsing header is hidden.
        if (session.resolveHost().equals("shop.example")) {
            findViewById(R.id.collapsingToolbarLayout).setVisibility(View.GONE);
        }

        // Zero animations, so relaunches after filtering or sending swap screens without a
        // transition.
        overridePendingTransition(0, 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView accountBalance = findViewById(R.id.accountBalance);
        // Shows the last balance saved in preferences, or the dot3 string when none is stored.
        accountBalance.setText(session.getPrefs().getString("balance_str", getString(R.string.dot3)));

        // A true transfer extra opens the send form straight away.
        if (getIntent().getBooleanExtra("transfer", false)) {
            showSendDialog();
        }

        var addBalanceButton = (MaterialButton) findViewById(R.id.addBalance);
        var sendButton = (MaterialButton) findViewById(R.id.send);

        // The add-balance button is hidden and the send button is relabelled to take its place;
        // its click runs the same deposit logic.
        addBalanceButton.setVisibility(View.GONE);
        sendButton.setText(R.string.add_balance);

        addBalanceButton.setOnClickListener(this::onAddBalanceClick);
        findViewById(R.id.balance).setOnClickListener(this::onBalanceClick);
        sendButton.setOnClickListener(this::onSendClick);

        dateFilter = new Login();
        // These extras are written by applyDateFilter or clearDateFilter; on a first launch they
        // are absent.
        dateFilter.setFromDate(getIntent().getStringExtra(fromDateKey));
        dateFilter.setToDate(getIntent().getStringExtra(toDateKey));

        var bottomNav = (BottomNavigationView) findViewById(R.id.navigation_bottom);
        // Read as a boolean with false as the default; when false, the bottom menu stays and its
        // balance item is marked as current.
        if (!(boolean) session.getConfigValue("hide_bottom_menu", false)) {
            var menu = bottomNav.getMenu();
            menu.findItem(R.id.navb_saldo).setChecked(true);
            for (int i = 0; i < menu.size(); i++) {
                applyTitleFont(menu.getItem(i));
            }
        } else {
            // With the bottom menu hidden, the toolbar gets an up arrow that acts as Back, and the
            // scroll view's padding is zeroed.
            toolbar.setNavigationOnClickListener(this::onNavigationBackClick);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            findViewById(R.id.nestedScrollView).setPadding(0, 0, 0, 0);
            bottomNav.setVisibility(View.GONE);
        }

        // Find the view pager that will allow the user to swipe between fragments
        var viewPager = (ViewPager2) findViewById(R.id.pager);
        var tabs = (TabLayout) findViewById(R.id.tabs);

        ProviderPagerAdapter adapter = new ProviderPagerAdapter(this);
        // Three pages share the same dateFilter and differ by type "all", "debet" or "kredit".
        // Only the first gets a callback, which receives a response string and may clear the
        // stored custom bottom menu.
        adapter.addFragment(
                new TransactionPage("all", this.dateFilter, root -> clearCustomMenu(bottomNav, root)),
                null,
                getString(R.string.all)
        );
        adapter.addFragment(
                new TransactionPage("debet", this.dateFilter, null),
                null,
                getString(R.string.debit)
        );
        adapter.addFragment(
                new TransactionPage("kredit", this.dateFilter, null),
                null,
                getString(R.string.credit)
        );

        // Keeps one page on each side of the current one alive, so switching between neighbouring
        // tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);

        new TabLayoutMediator(tabs, viewPager, (tab, position) -> configureTab(adapter, tab, position)).attach();
    }

    /**
     * Called by TabLayoutMediator for each position; titles come from the adapter in the order the
     * pages were added.
     */
    private static void configureTab(ProviderPagerAdapter adapter, TabLayout.Tab tab, int position) {
        tab.setText(adapter.getPageTitle(position));
        tab.setCustomView(R.layout.tab_textview2_all_caps);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.add(getString(R.string.filter));
        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        //noinspection InflateParams
        View actionLayout = View.inflate(appContext, R.layout.filter_menu_item, null);
        // The badge marks an active filter and is hidden only when both dates are empty.
        if (dateFilter.getFromDate().isEmpty() && dateFilter.getToDate().isEmpty()) {
            actionLayout.findViewById(R.id.badge).setVisibility(View.GONE);
        }
        menuItem.setActionView(actionLayout);
        actionLayout.setOnClickListener(this::onFilterMenuClick);
        return true;
    }

    public void menuClickListener(MenuItem menuItem) {
        MenuNavigator.navigate(this, menuItem);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    /**
     * Checks the send form: the receiver needs at least 4 characters and the formatted amount at
     * least 3, so 99 fails while 100 or 1.000 passes. When the password field is shown it needs at
     * least 6 characters. Username and password errors go to their layouts; the amount error goes
     * to a toast.
     */
    private void validateAndSend(TextInputEditText username, TextInputLayout usernameLayout, EditText amountView, TextInputLayout passwordLayout, TextInputEditText password, TextInputEditText note, View view) {
        boolean error = false;
        if (username.getText() == null || username.getText().length() < 4) {
            usernameLayout.setError(getString(R.string.error_username_length));
            error = true;
        }
        if (amountView.getText() == null || amountView.getText().length() < 3) {
            ToastHelper.make(appContext, getString(R.string.error_transfer_amount), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
            error = true;
        }
        // The password check stands apart from the error flag: a short password blocks sending on
        // its own, and otherwise sending requires that no earlier check failed.
        if (passwordLayout.getVisibility() == View.VISIBLE && (password.getText() == null || password.getText().length() < 6)) {
            passwordLayout.setError(getString(R.string.password_length_helper));
        } else if (!error) {
            // A hidden password means the PIN route, where PinCallback sends an empty password.
            // Otherwise the password is sent with an empty PIN.
            if (passwordLayout.getVisibility() == View.GONE) {
                new PinDialog(this)
                        .setListener(new PinCallback(this, username, amountView, note))
                        .show();
            } else {
                sendBalance(
                        username.getText().toString(),
                        amountView.getText().toString().replaceAll("[^\\d]", ""), // Keep digits only
                        note.getText() == null ? "" : note.getText().toString(),
                        password.getText() != null ? password.getText().toString() : "",
                        ""
                );
            }
        }
    }

    /**
     * Runs once the sheet is shown. The peek height is set to the form's measured height so the
     * whole form is visible, and only then are the amount formatter and the send button wired up.
     */
    private void setupSendDialog(View view, TextInputEditText username, TextInputLayout usernameLayout, TextInputLayout passwordLayout, TextInputEditText password, TextInputEditText note, DialogInterface dialog) {
        var d = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior behaviour = BottomSheetBehavior.from(bottomSheet);
            behaviour.setPeekHeight(view.getHeight());
        }

        var amountView = (EditText) view.findViewById(R.id.amount);
        amountView.addTextChangedListener(new AmountWatcher(this, amountView));
        view.findViewById(R.id.button).setOnClickListener((v) -> validateAndSend(username, usernameLayout, amountView, passwordLayout, password, note, v));
    }

    /**
     * Posts one transfer. Every caller here passes exactly one of password and pin as non-empty.
     * The amount must already be digits only, e.g. 1000 rather than 1.000.
     */
    final void sendBalance(String to, String amount, String note, String password, String pin) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog.LoadingDialogBuilder(appContext)
                    .setMessage(getString(R.string.processing))
                    .setCancelable(false)
                    .build();
        }

        if (!progressDialog.isShowing()) progressDialog.show();

        // The session's base parameters are extended with the form fields, and submit=send goes
        // with every request.
        Map<String, String> params = session.buildRequestParams();
        params.put("receiver", to);
        params.put("amount", amount);
        params.put("note", note);
        params.put("user_password", password);
        params.put("pin", pin);
        params.put("submit", "send");

        new ApiClient(this).request(session.getApiUrl("send-balance"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                progressDialog.dismiss();
                AlertHelper.show(appContext, message, false);
            }

            @Override
            public void onSuccess(String body) {
                progressDialog.dismiss();
                try {
                    JSONObject response = new JSONObject(body);
                    // On success the activity restarts with its own intent plus an empty animation
                    // extra, so the screen is rebuilt. A false success shows the server's message
                    // instead.
                    if (response.getBoolean("success")) {
                        ToastHelper.make(appContext, response.getString("message"), Toast.LENGTH_LONG, ToastHelper.STYLE_SUCCESS).show();
                        startActivity(getIntent().putExtra("animation", ""));
                        finish();
                    } else {
                        AlertHelper.show(appContext, response.getString("message"), false);
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or lacks success or message, ends here and shows
                    // the parser's message.
                    AlertHelper.show(appContext, Objects.requireNonNull(e.getMessage()), false);
                }
            }
        });
    }

    private void showSendDialog() {
        @SuppressLint("InflateParams") View view = View.inflate(appContext, R.layout.send_balance_dialog, null);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.send_balance);

        TextInputEditText userEditView = view.findViewById(R.id.user);
        TextInputEditText noteEditView = view.findViewById(R.id.note);
        TextInputEditText passwordEditView = view.findViewById(R.id.password);

        // The edit text's direct parent is the TextInputLayout's inner frame, so the layout itself
        // is two levels up; the cast depends on each field being nested that way.
        final TextInputLayout passwordLayout = (TextInputLayout) passwordEditView.getParent().getParent();
        final TextInputLayout usernameLayout = (TextInputLayout) userEditView.getParent().getParent();

        usernameLayout.setHint(R.string.receiver_username);
        usernameLayout.setEndIconVisible(false);
        userEditView.setInputType(InputType.TYPE_CLASS_TEXT);

        userEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                usernameLayout.setErrorEnabled(false);
            }
        });

        // When isReserved() is true the password field is hidden, which validateAndSend reads as
        // the PIN route. The note becomes the last field, so its keyboard shows Done.
        if (session.isReserved()) {
            passwordLayout.setVisibility(View.GONE);
            noteEditView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        var dialog = new BottomSheetDialog(appContext);
        dialog.setContentView(view);
        // Setup waits for onShow because the peek height needs the measured view height.
        dialog.setOnShowListener(d -> setupSendDialog(view, userEditView, usernameLayout, passwordLayout, passwordEditView, noteEditView, d));

        dialog.show();
    }

    /**
     * Relaunches with the dates now held in dateFilter as extras, and onCreate reads them back
     * into a new filter.
     */
    private void applyDateFilter(DialogInterface dialog, View v) {
        dialog.dismiss();
        Intent i = getIntent();
        i.putExtra("animation", "");
        i.putExtra(fromDateKey, dateFilter.getFromDate());
        i.putExtra(toDateKey, dateFilter.getToDate());
        startActivity(i);
        finish();
    }

    /**
     * Same relaunch with both dates empty, which removes the filter and hides the menu badge.
     */
    private void clearDateFilter(DialogInterface dialog, View v) {
        dialog.dismiss();
        Intent i = getIntent();
        i.putExtra("animation", "");
        i.putExtra(fromDateKey, "");
        i.putExtra(toDateKey, "");
        startActivity(i);
        finish();
    }

    private void setupFilterDialog(View view, DialogInterface dialog) {
        var d = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior behaviour = BottomSheetBehavior.from(bottomSheet);
            behaviour.setPeekHeight(view.getHeight());
        }

        // The fields are filled before their watchers are attached, so the initial text is not
        // written back into dateFilter.
        TextInputEditText date1 = view.findViewById(R.id.sDate1);
        TextInputEditText date2 = view.findViewById(R.id.sDate2);
        date1.setText(dateFilter.getFromDate());
        date2.setText(dateFilter.getToDate());
        // The label also tells DatePickerListener which of the two dates it edits.
        date1.setOnClickListener(new DatePickerListener(date1, getResources().getString(R.string.from_date)));
        date2.setOnClickListener(new DatePickerListener(date2, getResources().getString(R.string.to_date)));

        view.findViewById(R.id.sButton1).setOnClickListener((e) -> applyDateFilter(dialog, e));
        view.findViewById(R.id.sButton2).setOnClickListener((e) -> clearDateFilter(dialog, e));

        // From here on every change in a field is copied into dateFilter, including the clearing
        // and restoring done by DatePickerListener.
        date1.addTextChangedListener(new DateTextWatcher(fromDateKey));
        date2.addTextChangedListener(new DateTextWatcher(toDateKey));
    }

    private void showFilterDialog() {
        @SuppressLint("InflateParams") View view = View.inflate(appContext, R.layout.balance_filter_dialog, null);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.filter);
        var dialog = new BottomSheetDialog(appContext);
        dialog.setContentView(view);
        dialog.setOnShowListener(d -> setupFilterDialog(view, d));

        dialog.show();
    }

    /**
     * Opens a calendar in a dialog for one date field and writes the picked day into it as
     * dd-MM-yyyy.
     */
    class DatePickerListener implements View.OnClickListener {
        TextInputEditText dateInput;
        String label;

        DatePickerListener(TextInputEditText dateInput, String label) {
            this.dateInput = dateInput;
            this.label = label;
        }

        /**
         * CalendarView months are zero-based, hence m + 1. Day and month are padded to two digits,
         * so d = 5 and m = 0 give 05-01- followed by the year.
         */
        private void onDateSelected(DialogInterface dialogInterface, CalendarView calendarView, int y, int m, int d) {
            String year = String.valueOf(y);
            String month = String.valueOf(m + 1);
            String day = String.valueOf(d);
            String date = (day.length() == 1 ? "0" + day : day) + "-" + (month.length() == 1 ? "0" + month : month) + "-" + year;
            dateInput.setText(date);
            dialogInterface.dismiss();
        }

        private void attachDateListener(CalendarView calendarView, DialogInterface dialogInterface) {
            calendarView.setOnDateChangeListener((cView, cY, cM, cD) -> onDateSelected(dialogInterface, cView, cY, cM, cD));
        }

        /**
         * Dates after today cannot be picked. For the from field the calendar starts at the
         * current from date. For the to field the from date becomes the minimum and the calendar
         * starts at the current to date. A zero from parseDate means unset or unparseable and is
         * skipped.
         */
        @Override
        public void onClick(View view) {
            var cal = new CalendarView(appContext);

            cal.setMaxDate(Calendar.getInstance().getTimeInMillis());
            long time;

            if (label.equals(getResources().getString(R.string.from_date))) {
                if (!dateFilter.getFromDate().isEmpty()) {
                    time = parseDate(dateFilter.getFromDate());
                    if (time != 0) {
                        cal.setDate(time);
                    }
                }
            } else {
                time = parseDate(dateFilter.getFromDate());
                if (time != 0) {
                    cal.setMinDate(time);
                }

                if (!dateFilter.getToDate().isEmpty()) {
                    time = parseDate(dateFilter.getToDate());
                    if (time != 0) {
                        cal.setDate(time);
                    }
                }
            }

            // The field is emptied while the picker is open and restored if the dialog is
            // cancelled. Through DateTextWatcher this also clears and restores the matching
            // dateFilter value, which is why dateFilter is read above before the clearing.
            String previous = String.valueOf(dateInput.getText());
            dateInput.setText("");
            Dialog dialog = new AppAlertDialogBuilder(appContext).setTitle(label).setView(cal).create();
            dialog.setOnShowListener(d -> attachDateListener(cal, d));
            dialog.setOnCancelListener(d -> dateInput.setText(previous));
            dialog.show();
        }
    }

    /**
     * Parses dd-MM-yyyy in the device locale to epoch milliseconds at local midnight. An empty or
     * malformed string gives 0, which callers treat as no date.
     */
    private long parseDate(String dateString) {
        long date = 0;
        DateFormat format = new SimpleDateFormat("dd-MM-yyyy", getResources().getConfiguration().locale);
        try {
            Date parsedDate = format.parse(dateString);
            date = Objects.requireNonNull(parsedDate).getTime();
        } catch (ParseException ignored) {
        }
        return date;
    }

    /**
     * Receives the response string from the all page. A success of true removes the
     * custom_bottom_menu preference; non-JSON or a missing flag leaves it in place.
     */
    private void clearCustomMenu(BottomNavigationView bottomNav, String res) {
        try {
            var result = new JSONObject(res);
            if (result.getBoolean("success")) {
                session.getPrefs().edit().remove("custom_bottom_menu").apply();
            }
        } catch (JSONException ignored) {
        }
    }


    /**
     * On every edit, copies a field's text into the dateFilter slot picked by key; a key other
     * than the two constants changes nothing.
     */
    class DateTextWatcher implements TextWatcher {
        String key;

        DateTextWatcher(String key) {
            this.key = key;
        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (key) {
                case fromDateKey -> dateFilter.setFromDate(s.toString());
                case toDateKey -> dateFilter.setToDate(s.toString());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
