package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import app.home.dialogs.Checkout;
import dialogs.ToastHelper;

class FormFieldCallback implements Checkout.CheckoutListener {
    final TransactionDetailsActivity activity;

    FormFieldCallback(final TransactionDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTransactionCreated(int transaction_id, String data) {
        final Intent intent = new Intent(activity.appContext, TransactionDetailsActivity.class);
        intent.putExtra("id", transaction_id);
        if (data != null) {
            intent.putExtra("data", data);
        }
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onSubmit(Checkout checkout, Map request) {
        checkout.submitRequest(request);
    }

    @Override
    public void fillPrimaryField(TextInputEditText input) {
        input.setText(activity.transaction.getPrimaryFieldValue());
    }

    @Override
    public void fillSecondaryField(TextInputEditText input) {
        input.setText(activity.transaction.getSecondaryFieldValue());
    }

    @Override
    public void onError(String message) {
        ToastHelper.showError(activity.appContext, message, false);
    }
}
