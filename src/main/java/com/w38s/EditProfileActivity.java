/*
 * Lets the signed-in user edit their profile. onCreate takes the account from the intent extra or
 * fetches it from the API, then populateForm fills the fields and wires the listeners, and
 * submitProfile validates the fields and posts the changes. The stored address is one
 * comma-separated string that populateForm splits apart and submitProfile rebuilds in the same
 * shape. The country and province fields share one debounce timer that refreshes the dependent
 * province and city dropdowns. provinces and provinceNames are kept as parallel lists, both
 * indexed by selectedProvinceIndex.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import dialogs.AlertHelper;
import app.config.Account;
import app.config.CatalogPage;
import app.config.Tier;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.rpulsaonline.app.R;

import dialogs.LoadingDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;
import utils.ToastHelper;

public class EditProfileActivity extends BaseActivity
{
    /**
     * The profile being edited. It is null until onCreate reads the extra or the fetch succeeds,
     * and populateForm reads it, so it must be set before that call.
     */
    Account account;
    TextInputEditText nameInput;
    TextInputEditText emailInput;
    TextInputEditText phoneInput;
    AutoCompleteTextView genderInput;
    /**
     * The two localized gender labels. submitProfile accepts only these and sends male for the
     * first and female for the other.
     */
    private String[] genderOptions;
    /**
     * Regional catalog pages from the session, one per province; each page's items are that
     * province's cities.
     */
    ArrayList provinces;
    /**
     * Province titles in the same order as provinces, so an index into this list is also an index
     * into provinces.
     */
    ArrayList provinceNames;
    AutoCompleteTextView countryInput;
    AutoCompleteTextView provinceInput;
    /**
     * Index of the chosen province in provinceNames, or -1 when none matches; updateCityAdapter
     * shows no cities while it is negative.
     */
    int selectedProvinceIndex;
    AutoCompleteTextView cityInput;
    TextInputEditText postalCodeInput;
    TextInputEditText addressInput;
    /**
     * Debounce timer shared by the country and province watchers. Each text change cancels
     * whatever task is pending, so typing in either field also cancels the other field's pending
     * refresh.
     */
    Timer searchTimer;
    
    public EditProfileActivity() {
        // Starts with no province selected until the stored address or the province watcher sets
        // one.
        this.selectedProvinceIndex = -1;
    }
    
    /**
     * Must run after setContentView and after account is set, since it reads both. The submit
     * button gets its listener here, so the form cannot be sent before this runs.
     */
    private void populateForm() {
        this.provinces = this.session.getRegional();
        this.provinceNames = new ArrayList();
        this.genderOptions = new String[] { this.getString(R.string.male), this.getString(R.string.female) };
        // Titles are collected in catalog order to keep the parallel-list rule with provinces.
        for (int i = 0; i < this.provinces.size(); ++i) {
            this.provinceNames.add(((CatalogPage)this.provinces.get(i)).getTitle());
        }
        this.nameInput = this.findViewById(R.id.namaLengkap);
        this.emailInput = this.findViewById(R.id.email);
        this.phoneInput = this.findViewById(R.id.nomorHP);
        this.genderInput = this.findViewById(R.id.jenisKelamin);
        this.countryInput = this.findViewById(R.id.negara);
        this.provinceInput = this.findViewById(R.id.provinsi);
        this.cityInput = this.findViewById(R.id.kota);
        this.postalCodeInput = this.findViewById(R.id.kodePos);
        this.addressInput = this.findViewById(R.id.alamat);
        this.nameInput.setText(this.account.getName());
        this.nameInput.setSelection(this.account.getName().length());
        this.emailInput.setText(this.account.getEmail());
        this.phoneInput.setText(this.account.getPhone());
        ((ImageView)this.findViewById(R.id.iconPhone)).setImageResource(R.drawable.ic_whatsapp);
        ((TextInputLayout)this.phoneInput.getParent().getParent()).setHint(R.string.wa_number);
        // On one specific host the name field is locked read-only; its value is still sent on
        // submit.
        if (this.session.resolveHost().equals("reseller-shop.example")) {
            this.nameInput.setFocusable(false);
            this.nameInput.setEnabled(false);
            this.nameInput.setCursorVisible(false);
        }
        this.genderInput.setText(this.account.getGender());
        // Expects the shape submitProfile writes: street, city, then province and postal code, a
        // hyphen, and the country. Any other number of comma parts leaves the address, city,
        // province, postal code and country fields empty.
        final String[] split = this.account.getAddress().split(",");
        if (split.length == 3) {
            this.addressInput.setText(split[0].trim());
            this.cityInput.setText(split[1].trim());
            // Example: the third part " Bali 80361 - Indonesia" splits on the hyphen into " Bali
            // 80361 " and " Indonesia".
            final String[] split2 = split[2].split("-");
            if (split2.length == 2) {
                // These setText calls run before the text watchers below are added, so they do not
                // trigger the debounced clearing of province and city.
                this.countryInput.setText(split2[1].trim());
                // Drops the last six characters, the five-digit code plus the space before the
                // hyphen, so " Bali 80361 " yields "Bali". indexOf gives -1 if that title is not
                // in the list.
                final String province = split2[0].substring(0, split2[0].length() - 6).trim();
                this.selectedProvinceIndex = this.provinceNames.indexOf(province);
                this.provinceInput.setText(province);
                this.updateProvinceAdapter();
                // Takes those same last six characters, here "80361 " with its trailing space,
                // which submitProfile trims off.
                this.postalCodeInput.setText(split2[0].substring(split2[0].length() - 6));
                // Fills the city dropdown for the matched province, or leaves it empty when the
                // title was not found.
                this.updateCityAdapter();
            }
        }
        // Any focus change, in or out, hides the error that submitProfile set on the field's
        // TextInputLayout, which is the input view's grandparent.
        final View.OnFocusChangeListener onFocusChangeListener = (v, hasFocus) -> ((TextInputLayout)v.getParent().getParent()).setErrorEnabled(false);
        this.nameInput.setOnFocusChangeListener(onFocusChangeListener);
        this.genderInput.setOnFocusChangeListener(onFocusChangeListener);
        this.countryInput.setOnFocusChangeListener(onFocusChangeListener);
        this.provinceInput.setOnFocusChangeListener(onFocusChangeListener);
        this.cityInput.setOnFocusChangeListener(onFocusChangeListener);
        this.addressInput.setOnFocusChangeListener(onFocusChangeListener);
        this.postalCodeInput.setOnFocusChangeListener(onFocusChangeListener);
        this.countryInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable editable) {
                // A new Timer is made for each change. onTextChanged has already cancelled the
                // previous one, so only the last edit within 500 ms runs its task.
                EditProfileActivity.this.searchTimer = new Timer();
                EditProfileActivity.this.searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The TimerTask runs on the timer's background thread, so the view updates
                        // are posted to the UI thread.
                        EditProfileActivity.this.runOnUiThread(() -> {
                            // Clearing the province fires the province watcher, which clears the
                            // city after its own delay.
                            EditProfileActivity.this.provinceInput.setText("");

                            // Only the exact text Indonesia gets the province list; any other
                            // country leaves the province as free text with no suggestions.
                            if (editable.toString().equals("Indonesia")) {
                                EditProfileActivity.this.updateProvinceAdapter();
                            }
                            else {
                                EditProfileActivity.this.provinceInput.setAdapter(null);
                            }
                       });
                    }
                }, 500L);
            }

            public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
            }

            public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
                // Null only before the first change in either watched field.
                if (EditProfileActivity.this.searchTimer != null) {
                    EditProfileActivity.this.searchTimer.cancel();
                }
            }
        });
        this.provinceInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable editable) {
                EditProfileActivity.this.searchTimer = new Timer();
                EditProfileActivity.this.searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        EditProfileActivity.this.runOnUiThread(() -> {
                           // The city is reset on every province change, even when the new text
                           // names the same province.
                           EditProfileActivity.this.cityInput.setText("");
                            EditProfileActivity.this.cityInput.setAdapter(null);

                            if (EditProfileActivity.this.countryInput.getText().toString().equals("Indonesia")) {
                                // The text must match a title exactly, whether typed or picked;
                                // otherwise the index is -1 and no city list appears.
                                EditProfileActivity.this.selectedProvinceIndex = EditProfileActivity.this.provinceNames.indexOf(editable.toString());
                                EditProfileActivity.this.updateCityAdapter();
                            }
                            else {
                                EditProfileActivity.this.selectedProvinceIndex = -1;
                            }
                        });
                    }
                }, 500L);
            }

            public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
            }

            public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
                if (EditProfileActivity.this.searchTimer != null) {
                    EditProfileActivity.this.searchTimer.cancel();
                }
            }
        });
        // Only one country is offered, but the field still accepts typed text.
        this.countryInput.setAdapter(new ArrayAdapter<>(this.appContext, android.R.layout.simple_spinner_dropdown_item, new String[] { "Indonesia" }));
        this.genderInput.setAdapter(new ArrayAdapter<>(this.appContext, android.R.layout.simple_spinner_dropdown_item, this.genderOptions));
        this.findViewById(R.id.button).setOnClickListener(v -> this.onSubmitClicked(v));
    }

    private void onSubmitClicked(final View view) {
        this.submitProfile();
    }

    private void onNavigateBackClicked(final View view) {
        this.onBackPressed();
    }

    private void submitProfile() {
        // The demo account may not edit, so the method returns before any field is checked.
        if (this.session.getUsername().equals("demo")) {
            ToastHelper.make(this.appContext, this.getString(R.string.demo_account_forbidden), 0, ToastHelper.STYLE_ERROR).show();
            return;
        }
        // Every field is checked before returning, so all errors show at once.
        boolean hasError = false;
        final String name = this.nameInput.getText().toString();
        // The length is counted on the untrimmed name, unlike the fields below.
        if (name.length() < 3 || name.length() > 32) {
            final TextInputLayout textInputLayout = (TextInputLayout)this.nameInput.getParent().getParent();
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(this.getString(R.string.error_full_name_length));
            hasError = true;
        }
        final String gender = this.genderInput.getText().toString();
        // Gender must equal one of the two localized labels exactly, so typed text fails unless it
        // matches a label.
        if (!Arrays.asList(this.genderOptions).contains(gender)) {
            final TextInputLayout textInputLayout2 = (TextInputLayout)this.genderInput.getParent().getParent();
            textInputLayout2.setErrorEnabled(true);
            textInputLayout2.setError(this.getString(R.string.error_gender));
            hasError = true;
        }
        final String country = this.countryInput.getText().toString().trim();
        if (country.length() < 3 || country.length() > 32) {
            final TextInputLayout textInputLayout3 = (TextInputLayout)this.countryInput.getParent().getParent();
            textInputLayout3.setErrorEnabled(true);
            textInputLayout3.setError(this.getString(R.string.error_country_length));
            hasError = true;
        }
        // Commas become spaces in province, city, postal code and address, so the joined address
        // still splits into exactly three parts when it is loaded again.
        final String province = this.provinceInput.getText().toString().trim().replace(",", " ");
        if (province.length() < 3 || province.length() > 32) {
            final TextInputLayout textInputLayout4 = (TextInputLayout)this.provinceInput.getParent().getParent();
            textInputLayout4.setErrorEnabled(true);
            textInputLayout4.setError(this.getString(R.string.error_province_length));
            hasError = true;
        }
        final String city = this.cityInput.getText().toString().trim().replace(",", " ");
        if (city.length() < 3 || city.length() > 32) {
            final TextInputLayout textInputLayout5 = (TextInputLayout)this.cityInput.getParent().getParent();
            textInputLayout5.setErrorEnabled(true);
            textInputLayout5.setError(this.getString(R.string.error_city_length));
            hasError = true;
        }
        final String postalCode = this.postalCodeInput.getText().toString().trim().replace(",", " ");
        // The postal code must be exactly five characters after trimming, matching the
        // six-character slice, code plus space, that populateForm cuts off.
        if (postalCode.length() != 5) {
            final TextInputLayout textInputLayout6 = (TextInputLayout)this.postalCodeInput.getParent().getParent();
            textInputLayout6.setErrorEnabled(true);
            textInputLayout6.setError(this.getString(R.string.error_postal_code_length));
            hasError = true;
        }
        final String address = this.addressInput.getText().toString().trim().replace(",", " ");
        if (address.length() < 3 || address.length() > 32) {
            final TextInputLayout textInputLayout7 = (TextInputLayout)this.addressInput.getParent().getParent();
            textInputLayout7.setErrorEnabled(true);
            textInputLayout7.setError(this.getString(R.string.error_address_length));
            hasError = true;
        }
        if (!hasError) {
            final Map requestParams = this.session.buildRequestParams();
            requestParams.put("nama", name);
            // An English value is sent instead of the localized label; the check above ensures the
            // label is one of the two options.
            requestParams.put("jenis_kelamin", gender.equals(this.getString(R.string.male)) ? "male" : "female");
            // Hyphens in province and country become spaces, so the " - " separator is the only
            // hyphen in the last part. Example: address Jl A, city Denpasar, province Bali, code
            // 80361 and country Indonesia give "Jl A, Denpasar, Bali 80361 - Indonesia".
            requestParams.put("alamat", (address + ", " + city + ", " + province.replace("-", " ") + " " + postalCode + " - " + country.replace("-", " ")).trim());
            // The phone number is sent as typed and is not checked here.
            requestParams.put("nomor_hp", this.phoneInput.getText().toString());
            // A non-cancelable dialog blocks the form until the request returns, and both
            // callbacks dismiss it.
            final LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(this.appContext).setMessage(this.getString(R.string.loading)).setCancelable(false).build();
            loadingDialog.show();
            new ApiClient(this).request(this.session.getApiUrl("update-profile"), requestParams, new ApiClient.ApiCallback() {
                public void onError(final String s) {
                    loadingDialog.dismiss();
                    // A null error skips the alert, but the dialog is still closed.
                    if (s != null) {
                        AlertHelper.show(EditProfileActivity.this.appContext, s, false);
                    }
                }

                public void onSuccess(final String s) {
                    loadingDialog.dismiss();
                    try {
                        final JSONObject jsonObject = new JSONObject(s);
                        if (jsonObject.getBoolean("success")) {
                            ToastHelper.make(EditProfileActivity.this.appContext, EditProfileActivity.this.getString(R.string.edit_profile_success), 0, ToastHelper.STYLE_SUCCESS).show();
                            final Intent intent = new Intent(EditProfileActivity.this.appContext, AccountActivity.class);
                            // CLEAR_TOP removes screens above an existing AccountActivity, and
                            // this screen is finished either way.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            EditProfileActivity.this.startActivity(intent);
                            EditProfileActivity.this.finish();
                        }
                        else {
                            AlertHelper.show(EditProfileActivity.this.appContext, jsonObject.getString("message"), false);
                        }
                    }
                    catch (JSONException ex) {
                        AlertHelper.show(EditProfileActivity.this.appContext, Objects.requireNonNull(ex.getMessage()), false);
                    }
                }
            });
        }
    }

    private void updateCityAdapter() {
        // Cleared first, so a missing or unmatched province leaves no stale city list.
        this.cityInput.setAdapter(null);

        if (this.selectedProvinceIndex < 0) return;

        // The index can be used here because selectedProvinceIndex only ever comes from indexOf on
        // provinceNames or is -1.
        Object provinceName = this.provinceNames.get(this.selectedProvinceIndex);
        if (provinceName == null) return;

        // The same index reads the matching catalog page, whose items are the cities; each item's
        // label becomes one dropdown entry.
        final ArrayList cities = ((CatalogPage)this.provinces.get(this.selectedProvinceIndex)).getItems();
        final ArrayList<String> list = new ArrayList<String>();
        int i = 0;
        while (i < cities.size()) {
            list.add(((Tier)cities.get(i)).getLabel());
            ++i;
        }
        this.cityInput.setAdapter(new ArrayAdapter<>(this.appContext, android.R.layout.simple_spinner_dropdown_item, list));
    }
    
    private void updateProvinceAdapter() {
        // An adapter over the full list of province titles, set again whenever the country becomes
        // Indonesia.
        this.provinceInput.setAdapter(new ArrayAdapter<>(this.appContext, android.R.layout.simple_spinner_dropdown_item, this.provinceNames));
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the exit slide that pairs with the enter slide set in onCreate.
        this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.edit_profile_activity);
        this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        final Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> this.onNavigateBackClicked(v));
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Without an account extra, the profile is fetched first, and populateForm waits until it
        // arrives.
        if (this.getIntent().getSerializableExtra("account") == null) {
            final LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(this.appContext).setMessage(this.getString(R.string.please_wait_)).setCancelable(false).build();
            loadingDialog.show();
            final Map requestParams = this.session.buildRequestParams();
            // The get endpoint takes numbered request names, and the reply keys each result under
            // the same name.
            requestParams.put("requests[0]", "account_details");
            new ApiClient(this).request(this.session.getApiUrl("get"), requestParams, new ApiClient.ApiCallback() {
                public void onError(final String s) {
                    loadingDialog.dismiss();
                    ToastHelper.make(EditProfileActivity.this.appContext, s, 0, ToastHelper.STYLE_ERROR).show();
                    // Any failure, whether network, server or parse, leaves the screen, since
                    // there is no account to edit.
                    EditProfileActivity.this.onBackPressed();
                }

                public void onSuccess(final String s) {
                    loadingDialog.dismiss();
                    try {
                        final JSONObject jsonObject = new JSONObject(s);
                        if (jsonObject.getBoolean("success")) {
                            // Every key below is read with strict getters, so a missing or wrongly
                            // typed field throws JSONException and closes the screen.
                            final JSONObject accountJson = jsonObject.getJSONObject("account_details").getJSONObject("results");
                            EditProfileActivity.this.account = new Account();
                            EditProfileActivity.this.account.setAccountId(accountJson.getInt("id"));
                            EditProfileActivity.this.account.setUsername(accountJson.getString("username"));
                            EditProfileActivity.this.account.setName(accountJson.getString("name"));
                            EditProfileActivity.this.account.setEmail(accountJson.getString("email"));
                            EditProfileActivity.this.account.setGender(accountJson.getString("gender"));
                            EditProfileActivity.this.account.setPhone(accountJson.getString("phone"));
                            EditProfileActivity.this.account.setAddress(accountJson.getString("address"));
                            EditProfileActivity.this.account.setBalance(accountJson.getInt("balance"));
                            EditProfileActivity.this.account.setBalanceStr(accountJson.getString("balance_str"));
                            EditProfileActivity.this.account.setStatus(accountJson.getString("status"));
                            EditProfileActivity.this.account.setType(accountJson.getString("type"));
                            final JSONObject data = accountJson.getJSONObject("data");
                            final Account.Verification verification = new Account.Verification();
                            verification.setPhoneVerified(data.getBoolean("phone_verified"));
                            verification.setEmailVerified(data.getBoolean("email_verified"));
                            verification.setKtpVerified(data.getBoolean("ktp_verified"));
                            verification.setOtp(data.getString("otp"));
                            verification.setLoginNotify(data.getBoolean("login_notify"));
                            verification.setOrderVerifyPassword(data.getBoolean("order_verify_password"));
                            EditProfileActivity.this.account.setVerification(verification);
                            EditProfileActivity.this.account.setTotalTrx(accountJson.getInt("total_trx"));
                            EditProfileActivity.this.account.setRegDate(accountJson.getString("reg_date"));
                            // Only now is account complete, so the form is filled here rather than
                            // in onCreate.
                            EditProfileActivity.this.populateForm();
                        }
                        else {
                            ToastHelper.make(EditProfileActivity.this.appContext, jsonObject.getString("message"), 0, ToastHelper.STYLE_ERROR).show();
                            EditProfileActivity.this.onBackPressed();
                        }
                    }
                    catch (JSONException ex) {
                        ToastHelper.make(EditProfileActivity.this.appContext, ex.getMessage(), 0, ToastHelper.STYLE_ERROR).show();
                        EditProfileActivity.this.onBackPressed();
                    }
                }
            });
        }
        else {
            // The caller passed a serialized Account, so no request is needed.
            this.account = (Account)this.getIntent().getSerializableExtra("account");
            this.populateForm();
        }
    }
}
