/*
 * Handles the reply to a voucher lookup. After closing the loading dialog, it reads a nested
 * vouchers_by_id object whose own success flag gates its results array. Each voucher whose id
 * equals the transaction's voucher id opens and advances a payment dialog. Every voucher that has
 * a description adds it to an id-to-description map, which is saved to the session in one call. A
 * failure at either level shows that level's server message.
 */
package com.w38s;

import dialogs.LoadingDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import dialogs.AlertHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.Product2;

import utils.ApiClient;

class VoucherLoadCallback implements ApiClient.ApiCallback {
    final TransactionDetailsActivity activity;
    final LoadingDialog dialog;

    VoucherLoadCallback(final TransactionDetailsActivity activity, final LoadingDialog dialog) {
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
            final JSONObject object = new JSONObject(resp);
            if (object.getBoolean("success")) {
                // Null marks a failed inner lookup, which sends control to the alert that shows
                // the inner message.
                JSONArray results = null;
                if (object.getJSONObject("vouchers_by_id").getBoolean("success")) {
                    results = object.getJSONObject("vouchers_by_id").getJSONArray("results");
                }
                if (results != null) {
                    final Map<String, String> descriptions = new HashMap<>();
                    for (int i = 0; i < results.length(); i++) {
                        final JSONObject vObject = results.getJSONObject(i);
                        // Open the payment dialog for the voucher of this transaction
                        if (activity.transaction.getVoucherId() == vObject.getInt("id")) {
                            activity.createPaymentDialog(Product2.fromJson(activity.appContext, vObject)).advance();
                        }
                        if (vObject.has("description")) {
                            // Keys are ids as strings, so id 12 becomes "12"; a repeated id
                            // overwrites the earlier entry.
                            descriptions.put(String.valueOf(vObject.getInt("id")), vObject.getString("description"));
                        }
                    }
                    // The map is saved only when at least one voucher carried a description.
                    if (!descriptions.isEmpty()) {
                        activity.session.saveVouchersDescription(descriptions);
                    }
                } else {
                    AlertHelper.show(activity.appContext, object.getJSONObject("vouchers_by_id").getString("message"), false);
                }
            } else {
                AlertHelper.show(activity.appContext, object.getString("message"), false);
            }
        } catch (JSONException e) {
            AlertHelper.show(activity.appContext, Objects.requireNonNull(e.getMessage()), false);
        }
    }
}
