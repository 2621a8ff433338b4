/*
 * Handles the server reply to a deposit request made from DepositDetailsActivity. The loading
 * dialog is closed first on every path. Errors and unsuccessful replies show an alert. A
 * successful reply shows its message as a toast, sends the user on, and then finishes the details
 * screen.
 */
package com.w38s;

import dialogs.AlertHelper;
import dialogs.LoadingDialog;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;
import utils.ToastHelper;

class DepositRedirectCallback implements ApiClient.ApiCallback {
    final LoadingDialog dialog;
    final DepositDetailsActivity outer;

    DepositRedirectCallback(final DepositDetailsActivity outer, final LoadingDialog dialog) {
        this.outer = outer;
        this.dialog = dialog;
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
                ToastHelper.make(this.outer.appContext, jsonObject.getString("message"), 1, ToastHelper.STYLE_SUCCESS).show();
                // An empty deposit_url config value opens the app's own deposit screen; any other
                // value is opened as a link through the session. The same key is read twice, once
                // for the check and once for the link.
                if (this.outer.session.getConfigValue("deposit_url", "").toString().isEmpty()) {
                    this.outer.startActivity(this.outer.session.newDepositIntent());
                }
                else {
                    this.outer.session.openLink(this.outer.session.getConfigValue("deposit_url", "").toString());
                }
                this.outer.finish();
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
