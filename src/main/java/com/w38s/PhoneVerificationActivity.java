package com.w38s;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.rpulsaonline.app.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import dialogs.AlertHelper;
import dialogs.LoadingDialog;
import utils.ApiClient;
import utils.ToastHelper;

public class PhoneVerificationActivity extends BaseActivity {

    TextInputEditText dataInput, codeInput;

    String type() {
        return "phone";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verification_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        boolean phone = type().equals("phone");
        getSupportActionBar().setTitle(phone ? "Verifikasi Nomor HP" : "Verifikasi Email");
        dataInput = findViewById(R.id.data);
        codeInput = findViewById(R.id.code);
        ((TextInputLayout) dataInput.getParent().getParent()).setHint(phone ? getString(R.string.phone_number) : "Email");
        dataInput.setInputType(phone ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        try {
            dataInput.setText(new JSONObject(getIntent().getStringExtra("verification_data"))
                .getJSONObject("verifications").getJSONObject(type()).getString("data"));
        } catch (JSONException | NullPointerException e) {
            dataInput.setText("");
        }
        findViewById(R.id.button).setOnClickListener(v -> submit());
    }

    private void submit() {
        View codeLayout = (View) codeInput.getParent().getParent();
        boolean codeSent = codeLayout.getVisibility() == View.VISIBLE;
        Map<String, String> params = session.buildRequestParams();
        params.put(type(), String.valueOf(dataInput.getText()));
        if (codeSent) {
            params.put("code", String.valueOf(codeInput.getText()));
        }
        LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(appContext)
            .setMessage(getString(R.string.processing))
            .setCancelable(false)
            .build();
        dialog.show();
        new ApiClient(this).request(session.getApiUrl("verify-" + type()), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (!json.getBoolean("success")) {
                        AlertHelper.show(appContext, json.getString("message"), false);
                        return;
                    }
                    ToastHelper.make(appContext, json.getString("message"), Toast.LENGTH_LONG, ToastHelper.STYLE_SUCCESS).show();
                    if (codeSent) {
                        finish();
                    } else {
                        codeLayout.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    AlertHelper.show(appContext, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String message) {
                dialog.dismiss();
                AlertHelper.show(appContext, message, false);
            }
        });
    }
}
