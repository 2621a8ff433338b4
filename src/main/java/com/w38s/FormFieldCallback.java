/*
 * Connects a checkout dialog to the transaction details screen. Contact fields are filled from the
 * loaded transaction, requests are passed straight to the checkout for submission, and errors
 * appear as alerts. On completion the current screen is replaced with a new details screen for the
 * returned transaction.
 */
package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import app.home.dialogs.Checkout;
import dialogs.AlertHelper;

class FormFieldCallback implements Checkout.CheckoutListener {
    final TransactionDetailsActivity activity;

    FormFieldCallback(final TransactionDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTransactionComplete(int transaction_id, String data) {
        // The new screen gets the id, plus the data string only when it is non-null. finish()
        // stops Back from returning to the old screen.
        final Intent intent = new Intent(activity.appContext, TransactionDetailsActivity.class);
        intent.putExtra("id", transaction_id);
        if (data != null) {
            intent.putExtra("data", data);
        }
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onDispatch(Checkout checkout, Map request) {
        checkout.submitRequest(request);
    }

    @Override
    public void pickCustomerContact(TextInputEditText input) {
        // Both pickers copy values from the current transaction instead of asking the user to
        // choose.
        input.setText(activity.transaction.getCustomerId());
    }

    @Override
    public void pickPhoneContact(TextInputEditText input) {
        input.setText(activity.transaction.getPhone());
    }

    @Override
    public void showError(String message) {
        AlertHelper.show(activity.appContext, message, false);
    }
}
