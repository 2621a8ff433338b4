package com.w38s;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.rpulsaonline.app.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.TransactionDetailAdapter;
import app.config.Invoice;
import dialogs.AlertHelper;
import dialogs.LoadingDialog;
import utils.ApiClient;

public class DepositDetailsActivity extends BaseActivity {

    int id;
    ApiClient apiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deposit_details_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.deposit);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        id = getIntent().getIntExtra("id", 0);
        apiClient = new ApiClient(this);
        Map<String, String> params = session.buildRequestParams();
        params.put("requests[deposit_details][id]", String.valueOf(id));
        apiClient.request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (!json.getBoolean("success")) {
                        AlertHelper.show(appContext, json.getString("message"), true);
                    } else if (!json.getJSONObject("deposit_details").getBoolean("success")) {
                        AlertHelper.show(appContext, json.getJSONObject("deposit_details").getString("message"), true);
                    } else {
                        showInvoice(Invoice.fromJson(appContext, json.getJSONObject("deposit_details").getJSONObject("results")));
                    }
                } catch (JSONException e) {
                    AlertHelper.show(appContext, e.getMessage(), true);
                }
            }

            @Override
            public void onError(String message) {
                AlertHelper.show(appContext, message, true);
            }
        });
    }

    private void showInvoice(Invoice invoice) {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(appContext));
        recyclerView.setAdapter(new TransactionDetailAdapter(invoice.getDetails(), null));
        if (invoice.isWaitingPayment()) {
            findViewById(R.id.buttons).setVisibility(View.VISIBLE);
            findViewById(R.id.confirm).setOnClickListener(v -> confirmPayment());
            findViewById(R.id.cancel).setOnClickListener(v -> cancelDeposit());
        }
    }

    private LoadingDialog showLoading() {
        LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(appContext)
            .setMessage(getString(R.string.processing))
            .setCancelable(false)
            .build();
        dialog.show();
        return dialog;
    }

    private Map<String, String> idParams() {
        Map<String, String> params = session.buildRequestParams();
        params.put("id", String.valueOf(id));
        return params;
    }

    private void confirmPayment() {
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
            .setMessage("Konfirmasi bahwa deposit ini sudah dibayar?")
            .setPositiveButton(R.string.confirm, null)
            .setNegativeButton(R.string.cancel, null)
            .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
            apiClient.request(session.getApiUrl("confirm-deposit"), idParams(), new DepositRequestCallback(this, showLoading(), dialog)));
    }

    private void cancelDeposit() {
        new MaterialAlertDialogBuilder(this)
            .setMessage("Batalkan deposit ini?")
            .setPositiveButton(R.string.yes, (d, w) ->
                apiClient.request(session.getApiUrl("cancel-deposit"), idParams(), new DepositRedirectCallback(this, showLoading())))
            .setNegativeButton(R.string.no, null)
            .show();
    }
}
