package com.w38s;

import android.content.Intent;

import app.home.dialogs.Checkout;
import app.home.dialogs.ToastHelper;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

class ActionListener implements Checkout.CheckoutListener {

    final ProductDetailsActivity activity;

    @Override
    public void onTransactionSelected(int transactionId, String transactionData) {

        Intent intent = new Intent(activity.appContext, TransactionDetailsActivity.class);
        intent.putExtra("id", transactionId);

        if(transactionData != null) intent.putExtra("data", transactionData);

        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void fillFields(Checkout checkout, Map<String, String> requestParams) {

        checkout.submitRequest(requestParams);
    }

    @Override
    public void onFirstFieldNeeded(TextInputEditText firstField) {

        activity.requestContactPicker(firstField, (text, id, number) -> submitSecondField(firstField, text, id, number));
    }

    private void submitSecondField(TextInputEditText firstField, String text, String id, String number) {

        activity.setTextAndSelect(firstField, text);
    }

    @Override
    public void onSecondFieldNeeded(TextInputEditText secondField) {

        activity.requestContactPicker(secondField, (text, id, number) -> submitFirstField(secondField, text, id, number));
    }

    private void submitFirstField(TextInputEditText secondField, String text, String id, String number) {

        activity.setTextAndSelect(secondField, text);
    }

    @Override
    public void onError(String errorMessage) {
        ToastHelper.showToast(activity.appContext, errorMessage,false);
    }

    ActionListener(ProductDetailsActivity activity){
        this.activity = activity;
    }
}
