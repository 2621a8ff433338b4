package com.w38s.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.rpulsaonline.app.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import dialogs.AlertHelper;
import dialogs.LoadingDialog;
import utils.ApiClient;
import utils.ToastHelper;

public class PinTrxActivity extends PinAppActivity {

    String oldPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.pin_trx);
        helper.setText("Masukkan PIN transaksi saat ini.");
        findViewById(R.id.serverPin).setVisibility(View.GONE);
    }

    @Override
    void onPinEntered(String pin) {
        if (pin.length() != session.getMaxPinLength()) {
            ToastHelper.make(appContext, getString(R.string.err_pin), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
            return;
        }
        pinView.setText("");
        if (oldPin == null) {
            oldPin = pin;
            helper.setText("Masukkan PIN transaksi baru.");
            return;
        }
        Map<String, String> params = session.buildRequestParams();
        params.put("old_pin", oldPin);
        params.put("new_pin", pin);
        params.put("otp_code", "");
        oldPin = null;
        helper.setText("Masukkan PIN transaksi saat ini.");
        LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(appContext)
            .setMessage(getString(R.string.processing))
            .setCancelable(false)
            .build();
        dialog.show();
        new ApiClient(this).request(session.getApiUrl("change-pin"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        ToastHelper.make(appContext, getString(R.string.change_pin_success), Toast.LENGTH_SHORT, ToastHelper.STYLE_SUCCESS).show();
                        finish();
                    } else {
                        AlertHelper.show(appContext, json.getString("message"), false);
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
