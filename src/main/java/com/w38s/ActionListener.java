/*
 * Connects a checkout dialog to the product details screen. A finished transaction opens the
 * transaction details screen and closes this one. A dispatch is handed straight back to the
 * checkout for submission. Both contact-pick requests go through the activity's contact picker,
 * and errors show as a non-blocking alert.
 */
package com.w38s;

import android.content.Intent;

import app.home.dialogs.Checkout;
import dialogs.AlertHelper;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

class ActionListener implements Checkout.CheckoutListener {

    /**
     * Supplies the context, the contact picker and the text helper, and is finished once a
     * transaction completes.
     */
    final ProductDetailsActivity activity;

    @Override
    public void onTransactionComplete(int transactionId, String transactionData) {

        Intent intent = new Intent(activity.appContext, TransactionDetailsActivity.class);
        intent.putExtra("id", transactionId);

        // The "data" extra is added only when present, so the details screen may receive just
        // "id".
        if(transactionData != null) intent.putExtra("data", transactionData);

        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onDispatch(Checkout checkout, Map<String, String> requestParams) {

        checkout.submitRequest(requestParams);
    }

    @Override
    public void pickCustomerContact(TextInputEditText customerField) {

        // Of the picked contact, only the phone number is written into the field; the name and
        // photo are ignored.
        activity.pickContactFor(customerField, (phone, name, photoUri) -> applyCustomerContact(customerField, phone, name, photoUri));
    }

    private void applyCustomerContact(TextInputEditText customerField, String phone, String name, String photoUri) {

        activity.setTextAtEnd(customerField, phone);
    }

    @Override
    public void pickPhoneContact(TextInputEditText phoneField) {

        activity.pickContactFor(phoneField, (phone, name, photoUri) -> applyPhoneContact(phoneField, phone, name, photoUri));
    }

    private void applyPhoneContact(TextInputEditText phoneField, String phone, String name, String photoUri) {

        activity.setTextAtEnd(phoneField, phone);
    }

    @Override
    public void showError(String errorMessage) {
        AlertHelper.show(activity.appContext, errorMessage,false);
    }

    ActionListener(ProductDetailsActivity activity){
        this.activity = activity;
    }
}
