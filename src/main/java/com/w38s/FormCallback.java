package com.w38s;

import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import dialogs.AlertHelper;
import app.home.dialogs.Checkout;

class FormCallback implements Checkout.CheckoutListener {

    private void applyFilterOne(TextInputEditText numberField, String value,
                                String id, String description) {
        activity.setFieldText(numberField, value);
    }

    private void applyFilterTwo(TextInputEditText nameField, String value,
                                String id, String description) {
        activity.setFieldText(nameField, value);
    }

    @Override
    public void onOrderCreated(int id, String key) {
        Intent intent = new Intent(activity.appContext, TransactionDetailsActivity.class);
        intent.putExtra("id", id);
        if (key != null) {
            intent.putExtra("data", key);
        }
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onFormReady(Checkout checkout, Map params) {
        activity.sheetParams = params;
        activity.activeSheet = checkout;
        activity.refreshSheet();
    }

    @Override
    public void onSecondaryFieldClick(TextInputEditText field) {

        activity.showFilterDialog(field, (id, code, desc) -> applyFilterTwo(field, id, code, desc));
    }

    @Override
    public void onPrimaryFieldClick(TextInputEditText field) {
        if (activity.isBarcodeMode) {

            activity.startInput(field);
        } else if (activity.isDateMode) {

            activity.showDatePicker(field);
        } else {
            // Otherwise the value is picked from the filter dialog
            activity.showFilterDialog(field, (id, code, desc) -> applyFilterOne(field, id, code, desc));
        }
    }

    @Override
    public void onError(String message) {
        AlertHelper.show(activity.appContext, message, false);
    }

    final OrderActivityV2 activity;

    FormCallback(OrderActivityV2 orderActivityV2) {
        activity = orderActivityV2;
    }
}
