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
    Account account;
    TextInputEditText nameInput;
    TextInputEditText emailInput;
    TextInputEditText phoneInput;
    AutoCompleteTextView genderInput;
    private String[] genderOptions;
    ArrayList provinces;
    ArrayList provinceNames;
    AutoCompleteTextView countryInput;
    AutoCompleteTextView provinceInput;
    int selectedProvinceIndex;
    AutoCompleteTextView cityInput;
    TextInputEditText postalCodeInput;
    TextInputEditText addressInput;
    Timer searchTimer;
    
    public EditProfileActivity() {
        this.selectedProvinceIndex = -1;
    }
    
    private void populateForm() {
        this.provinces = this.session.getRegional();
        this.provinceNames = new ArrayList();
        this.genderOptions = new String[] { this.getString(R.string.male), this.getString(R.string.female) };
        for (int i = 0; i < this.provinces.size(); ++i) {
            this.provinceNames.add(((CatalogPage)this.provinces.get(i)).getTitle());
        }
        this.nameInput = (TextInputEditText)this.findViewById(R.id.namaLengkap);
        this.emailInput = (TextInputEditText)this.findViewById(R.id.email);
        this.phoneInput = (TextInputEditText)this.findViewById(R.id.nomorHP);
        this.genderInput = (AutoCompleteTextView)this.findViewById(R.id.jenisKelamin);
        this.countryInput = (AutoCompleteTextView)this.findViewById(R.id.negara);
        this.provinceInput = (AutoCompleteTextView)this.findViewById(R.id.provinsi);
        this.cityInput = (AutoCompleteTextView)this.findViewById(R.id.kota);
        this.postalCodeInput = (TextInputEditText)this.findViewById(R.id.kodePos);
        this.addressInput = (TextInputEditText)this.findViewById(R.id.alamat);
        this.nameInput.setText(this.account.getName());
        this.nameInput.setSelection(this.account.getName().length());
        this.emailInput.setText(this.account.getEmail());
        this.phoneInput.setText(this.account.getPhone());
        ((ImageView)this.findViewById(R.id.iconPhone)).setImageResource(R.drawable.ic_whatsapp);
        ((TextInputLayout)this.phoneInput.getParent().getParent()).setHint(R.string.wa_number);
        if (this.session.resolveHost().equals("reseller-shop.example")) {
            this.nameInput.setFocusable(false);
            this.nameInput.setEnabled(false);
            this.nameInput.setCursorVisible(false);
        }
        this.genderInput.setText(this.account.getGender());
        final String[] split = this.account.getAddress().split(",");
        if (split.length == 3) {
            this.addressInput.setText(split[0].trim());
            this.cityInput.setText(split[1].trim());
            final String[] split2 = split[2].split("-");
            if (split2.length == 2) {
                this.countryInput.setText(split2[1].trim());
                final String trim = split2[0].substring(0, split2[0].length() - 6).trim();
                this.selectedProvinceIndex = this.provinceNames.indexOf(trim);
                this.provinceInput.setText(trim);
                this.updateProvinceAdapter();
                this.postalCodeInput.setText(split2[0].substring(split2[0].length() - 6));
                this.updateCityAdapter();
            }
        }
        final View.OnFocusChangeListener onFocusChangeListener = (v, b) -> ((TextInputLayout)v.getParent().getParent()).setErrorEnabled(false);
        this.nameInput.setOnFocusChangeListener((View.OnFocusChangeListener)onFocusChangeListener);
        this.genderInput.setOnFocusChangeListener(onFocusChangeListener);
        this.countryInput.setOnFocusChangeListener(onFocusChangeListener);
        this.provinceInput.setOnFocusChangeListener(onFocusChangeListener);
        this.cityInput.setOnFocusChangeListener(onFocusChangeListener);
        this.addressInput.setOnFocusChangeListener(onFocusChangeListener);
        this.postalCodeInput.setOnFocusChangeListener(onFocusChangeListener);
        this.countryInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(final Editable editable) {
                EditProfileActivity.this.searchTimer = new Timer();
                EditProfileActivity.this.searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        EditProfileActivity.this.runOnUiThread(() -> {
                            // 1. Reset the province text
                            EditProfileActivity.this.provinceInput.setText("");

                            // 2. Logic check for Indonesia
                            if (editable.toString().equals("Indonesia")) {
                                EditProfileActivity.this.updateProvinceAdapter();
                            }
                            else {
                                // 3. Clear the adapter if it's not Indonesia
                                EditProfileActivity.this.provinceInput.setAdapter(null);
                            }
                       });
                    }
                }, 500L);
            }

            public void beforeTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
            }

            public void onTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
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
                           EditProfileActivity.this.cityInput.setText("");
                            EditProfileActivity.this.cityInput.setAdapter(null);

                            if (EditProfileActivity.this.countryInput.getText().toString().equals("Indonesia")) {
                                // 1. Get the index first
                                EditProfileActivity.this.selectedProvinceIndex = EditProfileActivity.this.provinceNames.indexOf(editable.toString());
                                // 2. Then update the adapter
                                EditProfileActivity.this.updateCityAdapter();
                            }
                            else {
                                EditProfileActivity.this.selectedProvinceIndex = -1;
                            }
                        });
                    }
                }, 500L);
            }

            public void beforeTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
            }

            public void onTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
                if (EditProfileActivity.this.searchTimer != null) {
                    EditProfileActivity.this.searchTimer.cancel();
                }
            }
        });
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
        if (this.session.getUsername().equals("demo")) {
            ToastHelper.make(this.appContext, this.getString(R.string.demo_account_forbidden), 0, ToastHelper.STYLE_ERROR).show();
            return;
        }
        boolean b = false;
        final String string = this.nameInput.getText().toString();
        if (string.length() < 3 || string.length() > 32) {
            final TextInputLayout textInputLayout = (TextInputLayout)this.nameInput.getParent().getParent();
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError((CharSequence)this.getString(R.string.error_full_name_length));
            b = true;
        }
        final String string2 = this.genderInput.getText().toString();
        if (!Arrays.asList(this.genderOptions).contains(string2)) {
            final TextInputLayout textInputLayout2 = (TextInputLayout)this.genderInput.getParent().getParent();
            textInputLayout2.setErrorEnabled(true);
            textInputLayout2.setError((CharSequence)this.getString(R.string.error_gender));
            b = true;
        }
        final String string3 = this.countryInput.getText().toString().trim();
        if (string3.length() < 3 || string3.length() > 32) {
            final TextInputLayout textInputLayout3 = (TextInputLayout)this.countryInput.getParent().getParent();
            textInputLayout3.setErrorEnabled(true);
            textInputLayout3.setError((CharSequence)this.getString(R.string.error_country_length));
            b = true;
        }
        final String replace = this.provinceInput.getText().toString().trim().replace(",", " ");
        if (replace.length() < 3 || replace.length() > 32) {
            final TextInputLayout textInputLayout4 = (TextInputLayout)this.provinceInput.getParent().getParent();
            textInputLayout4.setErrorEnabled(true);
            textInputLayout4.setError((CharSequence)this.getString(R.string.error_province_length));
            b = true;
        }
        final String replace2 = this.cityInput.getText().toString().trim().replace(",", " ");
        if (replace2.length() < 3 || replace2.length() > 32) {
            final TextInputLayout textInputLayout5 = (TextInputLayout)this.cityInput.getParent().getParent();
            textInputLayout5.setErrorEnabled(true);
            textInputLayout5.setError((CharSequence)this.getString(R.string.error_city_length));
            b = true;
        }
        final String replace3 = this.postalCodeInput.getText().toString().trim().replace(",", " ");
        if (replace3.length() != 5) {
            final TextInputLayout textInputLayout6 = (TextInputLayout)this.postalCodeInput.getParent().getParent();
            textInputLayout6.setErrorEnabled(true);
            textInputLayout6.setError((CharSequence)this.getString(R.string.error_postal_code_length));
            b = true;
        }
        final String replace4 = this.addressInput.getText().toString().trim().replace(",", " ");
        if (replace4.length() < 3 || replace4.length() > 32) {
            final TextInputLayout textInputLayout7 = (TextInputLayout)this.addressInput.getParent().getParent();
            textInputLayout7.setErrorEnabled(true);
            textInputLayout7.setError((CharSequence)this.getString(R.string.error_address_length));
            b = true;
        }
        if (!b) {
            final Map requestParams = this.session.buildRequestParams();
            requestParams.put("nama", string);
            requestParams.put("jenis_kelamin", string2.equals(this.getString(R.string.male)) ? "male" : "female");
            requestParams.put("alamat", (replace4 + ", " + replace2 + ", " + replace.replace("-", " ") + " " + replace3 + " - " + string3.replace("-", " ")).trim());
            requestParams.put("nomor_hp", this.phoneInput.getText().toString());
            final LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(this.appContext).setMessage(this.getString(R.string.loading)).setCancelable(false).build();
            loadingDialog.show();
            new ApiClient(this).request(this.session.getApiUrl("update-profile"), requestParams, new ApiClient.ApiCallback() {
                public void onError(final String s) {
                    loadingDialog.dismiss();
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
                            final Intent intent = new Intent(EditProfileActivity.this.appContext, (Class)AccountActivity.class);
                            intent.addFlags(335544320);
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
        this.cityInput.setAdapter(null);

        if (this.selectedProvinceIndex < 0) return;

        Object provinceName = this.provinceNames.get(this.selectedProvinceIndex);
        if (provinceName == null) return;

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
        this.provinceInput.setAdapter(new ArrayAdapter<>(this.appContext, android.R.layout.simple_spinner_dropdown_item, this.provinceNames));
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.edit_profile_activity);
        this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        final Toolbar viewById = (Toolbar)this.findViewById(R.id.toolbar);
        this.setSupportActionBar((Toolbar)viewById);
        viewById.setNavigationOnClickListener(v -> this.onNavigateBackClicked(v));
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (this.getIntent().getSerializableExtra("account") == null) {
            final LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(this.appContext).setMessage(this.getString(R.string.please_wait_)).setCancelable(false).build();
            loadingDialog.show();
            final Map requestParams = this.session.buildRequestParams();
            requestParams.put("requests[0]", "account_details");
            new ApiClient(this).request(this.session.getApiUrl("get"), requestParams, new ApiClient.ApiCallback() {
                public void onError(final String s) {
                    loadingDialog.dismiss();
                    ToastHelper.make(EditProfileActivity.this.appContext, s, 0, ToastHelper.STYLE_ERROR).show();
                    EditProfileActivity.this.onBackPressed();
                }

                public void onSuccess(final String s) {
                    loadingDialog.dismiss();
                    try {
                        final JSONObject jsonObject = new JSONObject(s);
                        if (jsonObject.getBoolean("success")) {
                            final JSONObject jsonObject2 = jsonObject.getJSONObject("account_details").getJSONObject("results");
                            EditProfileActivity.this.account = new Account();
                            EditProfileActivity.this.account.setAccountId(jsonObject2.getInt("id"));
                            EditProfileActivity.this.account.setUsername(jsonObject2.getString("username"));
                            EditProfileActivity.this.account.setName(jsonObject2.getString("name"));
                            EditProfileActivity.this.account.setEmail(jsonObject2.getString("email"));
                            EditProfileActivity.this.account.setGender(jsonObject2.getString("gender"));
                            EditProfileActivity.this.account.setPhone(jsonObject2.getString("phone"));
                            EditProfileActivity.this.account.setAddress(jsonObject2.getString("address"));
                            EditProfileActivity.this.account.setBalance(jsonObject2.getInt("balance"));
                            EditProfileActivity.this.account.setBalanceStr(jsonObject2.getString("balance_str"));
                            EditProfileActivity.this.account.setStatus(jsonObject2.getString("status"));
                            EditProfileActivity.this.account.setType(jsonObject2.getString("type"));
                            final JSONObject jsonObject3 = jsonObject2.getJSONObject("data");
                            final Account.Verification verification = new Account.Verification();
                            verification.setPhoneVerified(jsonObject3.getBoolean("phone_verified"));
                            verification.setEmailVerified(jsonObject3.getBoolean("email_verified"));
                            verification.setKtpVerified(jsonObject3.getBoolean("ktp_verified"));
                            verification.setOtp(jsonObject3.getString("otp"));
                            verification.setLoginNotify(jsonObject3.getBoolean("login_notify"));
                            verification.setOrderVerifyPassword(jsonObject3.getBoolean("order_verify_password"));
                            EditProfileActivity.this.account.setVerification(verification);
                            EditProfileActivity.this.account.setTotalTrx(jsonObject2.getInt("total_trx"));
                            EditProfileActivity.this.account.setRegDate(jsonObject2.getString("reg_date"));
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
            this.account = (Account)this.getIntent().getSerializableExtra("account");
            this.populateForm();
        }
    }
}
