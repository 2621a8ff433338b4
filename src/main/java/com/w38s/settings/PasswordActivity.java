package com.w38s.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.rpulsaonline.app.R;
import com.w38s.BaseActivity;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import dialogs.AlertHelper;
import dialogs.LoadingDialog;
import utils.ApiClient;
import utils.ToastHelper;

public class PasswordActivity extends BaseActivity {
    TextInputEditText newPasswordField, confirmPasswordField, currentPasswordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_password_activity);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigateBack);
        final ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        newPasswordField = findViewById(R.id.password1);
        confirmPasswordField = findViewById(R.id.password2);
        currentPasswordField = findViewById(R.id.password3);
        findViewById(R.id.button).setOnClickListener(this::onSaveClick);
        findViewById(R.id.forgotPassword).setOnClickListener(this::onForgotPasswordClick);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    private void onNavigateBack(final View view) {
        onBackPressed();
    }

    private void onSaveClick(final View v) {
        changePassword();
    }

    private void onForgotPasswordClick(final View v) {
        final Intent intent = new Intent(appContext, com.w38s.PasswordActivity.class);
        intent.putExtra("referrer", "change_password");
        startActivity(intent);
    }

    private void changePassword() {
        String newPassword = Objects.requireNonNull(
                newPasswordField.getText()
        ).toString();
        TextInputLayout password1Layout = (TextInputLayout) newPasswordField.getParent().getParent();
        String password2 = Objects.requireNonNull(confirmPasswordField.getText()).toString();
        TextInputLayout password2Layout = (TextInputLayout) confirmPasswordField.getParent()
                .getParent();
        String oldPassword = Objects.requireNonNull(currentPasswordField.getText()).toString();
        TextInputLayout currentPasswordLayout = (TextInputLayout) currentPasswordField.getParent()
                        .getParent();
        boolean hasError = session.getUsername().equals("demo");
        password1Layout.setErrorEnabled(false);
        password2Layout.setErrorEnabled(false);
        currentPasswordLayout.setErrorEnabled(false);

        if (hasError) {
            ToastHelper.make(
                    appContext, getString(R.string.demo_account_forbidden),
                    Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR
            ).show();
        } else if (newPassword.length() < 6) {
            password1Layout.setError(getResources().getString(R.string.password_length_helper));
            password1Layout.setErrorEnabled(true);
            hasError = true;
        } else if (!password2.equals(newPassword)) {
            password2Layout.setError(getString(R.string.error_confirm_password));
            password2Layout.setErrorEnabled(true);
            hasError = true;
        }

        if (oldPassword.length() < 6) {
            currentPasswordLayout.setError(getString(R.string.password_length_helper));
            currentPasswordLayout.setErrorEnabled(true);
            hasError = true;
        }

        if (oldPassword.equals(newPassword)) {
            password1Layout.setError(getString(R.string.error_password_same));
            password1Layout.setErrorEnabled(true);
            hasError = true;
        }

        if (!hasError) {
            final LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(appContext)
                    .setMessage(getString(R.string.loading))
                    .setCancelable(false)
                    .build();
            dialog.show();
            Map<String, String> params = session.buildRequestParams();
            params.put("new_password", newPassword);
            params.put("current_password", oldPassword);

            final ApiClient api = new ApiClient(this);

            api.request(session.getApiUrl("change-password"), params, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    dialog.dismiss();

                    try {
                        final JSONObject jsonResponse = new JSONObject(response);

                        if (jsonResponse.getBoolean("success")) {
                            ToastHelper.make(
                                    appContext, getString(R.string.password_change_ok),
                                    Toast.LENGTH_SHORT, ToastHelper.STYLE_SUCCESS
                            ).show();
                            onBackPressed();
                        } else {
                            AlertHelper.show(appContext, jsonResponse.getString("message"), false);
                        }
                    } catch (JSONException e) {
                        AlertHelper.show(appContext, Objects.requireNonNull(e.getMessage()), false);
                    }
                }

                @Override
                public void onError(String error) {
                    dialog.dismiss();

                    if (error != null) {
                        AlertHelper.show(appContext, error, false);
                    }
                }
            });
        }
    }
}
