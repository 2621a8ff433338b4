/*
 * Handles the reply to a payment confirmation sent from DepositDetailsActivity. On success it
 * closes the confirmation dialog, records the time and shows the server message as a toast. Errors
 * and unsuccessful replies show an alert and leave the confirmation dialog open.
 */
package com.w38s;

import android.content.DialogInterface;

import dialogs.AlertHelper;
import dialogs.LoadingDialog;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;
import utils.ToastHelper;

class DepositRequestCallback implements ApiClient.ApiCallback {
    final LoadingDialog dialog;
    final DialogInterface confirmDialog;
    final DepositDetailsActivity outer;

    DepositRequestCallback(final DepositDetailsActivity outer, final LoadingDialog dialog, final DialogInterface confirmDialog) {
        this.outer = outer;
        this.dialog = dialog;
        this.confirmDialog = confirmDialog;
    }

    @Override
    public void onError(final String e) {
        this.dialog.dismiss();
        AlertHelper.show(this.outer.appContext, e, false);
    }

    @Override
    public void onSuccess(final String s) {
        this.dialog.dismiss();
        try {
            final JSONObject jsonObject = new JSONObject(s);
            if (jsonObject.getBoolean("success")) {
                // Closed only on success, so after a failure the user can retry from the same
                // dialog.
                this.confirmDialog.dismiss();
                // Stored as Unix seconds, not milliseconds.
                this.outer.session.setLastConfirmPayment(System.currentTimeMillis() / 1000L);
                ToastHelper.make(this.outer.appContext, jsonObject.getString("message"), 1, ToastHelper.STYLE_SUCCESS).show();
            }
            else {
                AlertHelper.show(this.outer.appContext, jsonObject.getString("message"), false);
            }
        }
        catch (JSONException ex) {
            AlertHelper.show(this.outer.appContext, Objects.requireNonNull(ex.getMessage()), false);
        }
    }
}
