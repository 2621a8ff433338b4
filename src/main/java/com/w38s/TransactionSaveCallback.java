/*
 * Handles the reply to a save request, closing the loading dialog on every outcome. When the JSON
 * success flag is true, it toasts the message and replaces this screen with the transactions list.
 * A false flag, a transport error or malformed JSON shows an alert and keeps the user on the
 * details screen.
 */
package com.w38s;

import android.content.Intent;
import android.widget.Toast;

import dialogs.LoadingDialog;

import java.util.Objects;

import dialogs.AlertHelper;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;
import utils.ToastHelper;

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
        AlertHelper.show(activity.appContext, resp, false);
    }

    @Override
    public void onSuccess(String resp) {
        dialog.dismiss();
        try {
            JSONObject object = new JSONObject(resp);
            if (object.getBoolean("success")) {
                ToastHelper.make(activity.appContext, object.getString("message"), Toast.LENGTH_LONG, ToastHelper.STYLE_SUCCESS).show();
                // finish() after the start keeps Back from returning to the saved transaction.
                activity.startActivity(new Intent(activity.appContext, TransactionsActivity.class));
                activity.finish();
            } else {
                AlertHelper.show(activity.appContext, object.getString("message"), false);
            }
        } catch (JSONException e) {
            AlertHelper.show(activity.appContext, Objects.requireNonNull(e.getMessage()), false);
        }
    }
}
