package com.w38s;

import android.content.DialogInterface;

import progress.LoadingDialog;

import java.util.Objects;

import dialogs.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

import util.ApiClient;
import util.StyledToast;

class TimestampUpdateCallback implements ApiClient.ApiCallback {
    final TransactionDetailsActivity activity;
    final LoadingDialog dialog;
    final DialogInterface parentDialog;

    TimestampUpdateCallback(final TransactionDetailsActivity activity, final LoadingDialog dialog, final DialogInterface parentDialog) {
        this.activity = activity;
        this.dialog = dialog;
        this.parentDialog = parentDialog;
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
                parentDialog.dismiss();
                // Store the current time in seconds
                activity.session.setLastUpdateTime(System.currentTimeMillis() / 1000L);
                StyledToast.makeText(activity.appContext, object.getString("message"), 1, StyledToast.SUCCESS).show();
            } else {
                ToastHelper.showError(activity.appContext, object.getString("message"), false);
            }
        } catch (JSONException e) {
            ToastHelper.showError(activity.appContext, Objects.requireNonNull(e.getMessage()), false);
        }
    }
}
