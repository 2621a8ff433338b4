package com.w38s;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.rpulsaonline.app.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import dialogs.AlertHelper;
import dialogs.LoadingDialog;
import utils.ApiClient;

public class ConvertPulsaActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.convert_pulsa_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Konversi Pulsa");
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        TextInputEditText phone = findViewById(R.id.phone);
        TextInputEditText amount = findViewById(R.id.amount);
        findViewById(R.id.button).setOnClickListener(v -> submit(String.valueOf(phone.getText()), String.valueOf(amount.getText())));
    }

    private void submit(String phone, String amount) {
        Map<String, String> params = session.buildRequestParams();
        params.put("phone", phone);
        params.put("amount", amount);
        LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(appContext)
            .setMessage(getString(R.string.processing))
            .setCancelable(false)
            .build();
        dialog.show();
        new ApiClient(this).request(session.getApiUrl("convert-pulsa"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                try {
                    AlertHelper.show(appContext, new JSONObject(response).getString("message"), false);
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
