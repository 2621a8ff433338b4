/*
 * Handles the reply to a request made from a parent dialog, closing the loading dialog first on
 * every outcome. When the JSON success flag is true, it closes the parent dialog, records the
 * current Unix time in seconds as the last payment confirmation, and toasts the server message. A
 * false flag, an error or malformed JSON shows an alert instead and leaves the parent dialog open.
 */
package com.w38s;

import android.content.DialogInterface;
import android.widget.Toast;

import dialogs.LoadingDialog;

import java.util.Objects;

import dialogs.AlertHelper;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;
import utils.ToastHelper;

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
        AlertHelper.show(activity.appContext, resp, false);
    }

    @Override
    public void onSuccess(String resp) {
        dialog.dismiss();
        try {
            JSONObject object = new JSONObject(resp);
            // A reply with no success key makes getBoolean throw, so it ends in the catch below.
            if (object.getBoolean("success")) {
                parentDialog.dismiss();
                // Store the current time in seconds
                activity.session.setLastConfirmPayment(System.currentTimeMillis() / 1000L);
                ToastHelper.make(activity.appContext, object.getString("message"), Toast.LENGTH_LONG, ToastHelper.STYLE_SUCCESS).show();
            } else {
                AlertHelper.show(activity.appContext, object.getString("message"), false);
            }
        } catch (JSONException e) {
            AlertHelper.show(activity.appContext, Objects.requireNonNull(e.getMessage()), false);
        }
    }
}
