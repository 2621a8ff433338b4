/*
 * Receives events from a Checkout sheet and carries them out on the owning OrderActivityV2. A
 * finished transaction opens its detail screen, and a dispatched form stores the sheet and its
 * parameters on the activity before submitting or asking for location permission. Field pickers
 * fill text inputs from contacts, from startInput or from a date picker. All state it touches
 * lives on the activity held in its single field.
 */
package com.w38s;

import android.Manifest;
import android.content.Intent;

import com.google.android.material.textfield.TextInputEditText;

import java.util.Map;

import dialogs.AlertHelper;
import app.home.dialogs.Checkout;

class FormCallback implements Checkout.CheckoutListener {

    /**
     * Only phone is written into the field; name and photoUri are passed in by the contact picker
     * but not used.
     */
    private void applyCustomerContact(TextInputEditText customerField, String phone,
                                String name, String photoUri) {
        activity.setTextAtEnd(customerField, phone);
    }

    private void applyPhoneContact(TextInputEditText phoneField, String phone,
                                String name, String photoUri) {
        activity.setTextAtEnd(phoneField, phone);
    }

    @Override
    public void onTransactionComplete(int id, String key) {
        // The detail screen gets the transaction id, plus the key under "data" only when one is
        // given; the order screen then finishes so it leaves the back stack.
        Intent intent = new Intent(activity.appContext, TransactionDetailsActivity.class);
        intent.putExtra("id", id);
        if (key != null) {
            intent.putExtra("data", key);
        }
        activity.startActivity(intent);
        activity.finish();
    }

    @Override
    public void onDispatch(Checkout checkout, Map params) {
        // Sheet and parameters are stored before branching; when the order page's permission text
        // is enabled, both location permissions are requested instead of calling submitActiveSheet
        // here.
        activity.sheetParams = params;
        activity.activeSheet = checkout;
        if (activity.permissionTexts.getOrderPage().isEnabled()) {
            activity.locationPermissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
        } else {
            activity.submitActiveSheet();
        }
    }

    @Override
    public void pickPhoneContact(TextInputEditText field) {

        activity.pickContactFor(field, (phone, name, photoUri) -> applyPhoneContact(field, phone, name, photoUri));
    }

    @Override
    public void pickCustomerContact(TextInputEditText field) {
        // Barcode mode takes precedence over date mode; contacts are used only when neither flag
        // is set.
        if (activity.isBarcodeMode) {

            activity.startInput(field);
        } else if (activity.isDateMode) {

            activity.showDatePicker(field);
        } else {
            // Otherwise the value is picked from the contacts
            activity.pickContactFor(field, (phone, name, photoUri) -> applyCustomerContact(field, phone, name, photoUri));
        }
    }

    @Override
    public void showError(String message) {
        AlertHelper.show(activity.appContext, message, false);
    }

    final OrderActivityV2 activity;

    FormCallback(OrderActivityV2 orderActivityV2) {
        activity = orderActivityV2;
    }
}
