package com.w38s;

import android.content.Intent;

import app.home.dialogs.Checkout;
import dialogs.AlertHelper;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

class ActionListener implements Checkout.CheckoutListener {

    final ProductDetailsActivity activity;

    @Override
    public void onTransactionComplete(int transactionId, String transactionData) {

        Intent intent = new Intent(activity.appContext, TransactionDetailsActivity.class);
        intent.putExtra("id", transactionId);

        if(transactionData != null) intent.putExtra("data", transactionData);

        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onDispatch(Checkout checkout, Map<String, String> requestParams) {

        checkout.submitRequest(requestParams);
    }

    @Override
    public void pickCustomerContact(TextInputEditText firstField) {

        activity.pickContactFor(firstField, (text, id, number) -> submitSecondField(firstField, text, id, number));
    }

    private void submitSecondField(TextInputEditText firstField, String text, String id, String number) {

        activity.setTextAtEnd(firstField, text);
    }

    @Override
    public void pickPhoneContact(TextInputEditText secondField) {

        activity.pickContactFor(secondField, (text, id, number) -> submitFirstField(secondField, text, id, number));
    }

    private void submitFirstField(TextInputEditText secondField, String text, String id, String number) {

        activity.setTextAtEnd(secondField, text);
    }

    @Override
    public void showError(String errorMessage) {
        AlertHelper.show(activity.appContext, errorMessage,false);
    }

    ActionListener(ProductDetailsActivity activity){
        this.activity = activity;
    }
}
