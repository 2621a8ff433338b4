package com.w38s;

import android.content.Intent;

import progress.LoadingDialog;

import java.util.Objects;

import dialogs.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

import util.ApiClient;
import util.StyledToast;

class TransactionSaveCallback implements ApiClient.ApiCallback {
    final TransactionDetailsActivity activity;
    final LoadingDialog dialog;

    TransactionSaveCallback(final TransactionDetailsActivity activity, final LoadingDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onError(String resp) {
        dialog.dismiss();
        ToastHelper.showError(activity.appContext, resp, false);
    }

    @Override
    public void onResponse(String resp) {
        dialog.dismiss();
        try {
            JSONObject object = new JSONObject(resp);
            if (object.getBoolean("success")) {
                StyledToast.makeText(activity.appContext, object.getString("message"), 1, StyledToast.SUCCESS).show();
                activity.startActivity(new Intent(activity.appContext, TransactionsActivity.class));
                activity.finish();
            } else {
                ToastHelper.showError(activity.appContext, object.getString("message"), false);
            }
        } catch (JSONException e) {
            ToastHelper.showError(activity.appContext, Objects.requireNonNull(e.getMessage()), false);
        }
    }
}
