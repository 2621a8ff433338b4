/*
 * Sets up the print settings dialog once it is shown: it sizes the device drop-down, attaches the
 * scan listener and disables printing while no printer socket exists. The instance also serves as
 * shared state for the discovery classes, which read and extend its devices and deviceNames lists
 * and use its activity, spinner and anchor view. Pressing print dismisses the dialog, applies an
 * optional selling price, saves size, header and footer to preferences, and then prints.
 */
package com.w38s;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

class PrintSettingsDialogListener implements DialogInterface.OnShowListener {
    final TransactionDetailsActivity activity;
    final ArrayList deviceNames;
    final AutoCompleteTextView deviceSpinner;
    final View anchorView;
    final AlertDialog dialog;
    final ArrayList devices;
    final TextInputEditText numberInput;
    final MaterialCheckBox paidCheckBox;
    final AutoCompleteTextView printSizeInput;
    final TextInputEditText headerInput;
    final TextInputEditText footerInput;

    /**
     * The lambda passes exactly the fields of the same names.
     */
    private void savePrintSettings(AlertDialog dialog, TextInputEditText numberInput, MaterialCheckBox paidCheckBox, AutoCompleteTextView printSizeInput, TextInputEditText headerInput, TextInputEditText footerInput, View view) {
        // The dialog is dismissed before any input is read, so it closes whatever the price field
        // holds.
        dialog.dismiss();
        // Non-digits are stripped first, so "1.500.000" becomes 1500000. The limit of 1 to 18
        // digits keeps Long.parseLong from overflowing, and input with no digits skips the price
        // step entirely.
        if (numberInput.getText() != null && numberInput.getText().toString().replaceAll("\\D", "").matches("\\d{1,18}")) {
            if (paidCheckBox.isChecked()) {
                // The paid path hands the cleaned digits to the activity. The unpaid path changes
                // only the local transaction and the displayed price.
                activity.updateSellingPrice(numberInput.getText().toString().replaceAll("\\D", ""), "lunas", "print");
            } else {
                activity.transaction.setSellingPrice(Long.parseLong(numberInput.getText().toString().replaceAll("\\D", "")));
                // The item adapter may not exist yet, so the display is refreshed only when it
                // does.
                if (activity.itemAdapter != null) {
                    activity.itemAdapter.setPrice(activity.session.formatCurrency(activity.transaction.getSellingPrice()));
                }
            }
        }
        final String sizeName = printSizeInput.getText().toString();
        // The size text is stored as shown, even when it is empty.
        activity.session.getPrefs().edit().putString("print_size", sizeName).apply();
        // The header is capped at 180 characters
        if (headerInput.getText() != null) {
            final String header;
            if (headerInput.getText().length() > 180) {
                header = headerInput.getText().toString().substring(0, 180);
            } else {
                header = headerInput.getText().toString();
            }
            final SharedPreferences.Editor editor = activity.session.getPrefs().edit();
            // An empty header removes the key instead of storing an empty string, so an absent key
            // means no header.
            if (!header.isEmpty()) {
                editor.putString("print_header", header);
            } else {
                editor.remove("print_header");
            }
            editor.apply();
        }
        // The footer is capped at 360 characters
        if (footerInput.getText() != null) {
            final String footer;
            // The footer follows the same rules as the header, with a 360-character cut.
            if (footerInput.getText().length() > 360) {
                footer = footerInput.getText().toString().substring(0, 360);
            } else {
                footer = footerInput.getText().toString();
            }
            final SharedPreferences.Editor editor = activity.session.getPrefs().edit();
            if (!footer.isEmpty()) {
                editor.putString("print_footer", footer);
            } else {
                editor.remove("print_footer");
            }
            editor.apply();
        }
        // Printing runs after every apply(), and apply() updates the in-memory preferences at
        // once, so the print sees the new values.
        activity.printReceiptAsync58Or80();
    }

    PrintSettingsDialogListener(TransactionDetailsActivity activity, ArrayList deviceNames, AutoCompleteTextView deviceSpinner, View anchorView, AlertDialog dialog, ArrayList devices, TextInputEditText numberInput, MaterialCheckBox paidCheckBox, AutoCompleteTextView printSizeInput, TextInputEditText headerInput, TextInputEditText footerInput) {
        this.activity = activity;
        this.deviceNames = deviceNames;
        this.deviceSpinner = deviceSpinner;
        this.anchorView = anchorView;
        this.dialog = dialog;
        this.devices = devices;
        this.numberInput = numberInput;
        this.paidCheckBox = paidCheckBox;
        this.printSizeInput = printSizeInput;
        this.headerInput = headerInput;
        this.footerInput = footerInput;
    }

    @Override
    public void onShow(DialogInterface anotherDialog) {
        // Lists of more than three devices get a drop-down capped at half the anchor height,
        // rounded as in the receiver. Shorter lists keep the default height.
        if (deviceNames.size() > 3) {
            deviceSpinner.setDropDownHeight((int) new BigDecimal(String.valueOf((float) anchorView.getHeight() / 2.0)).setScale(2, RoundingMode.HALF_UP).doubleValue());
        }
        // Setting a listener on the dialog's own button replaces its default dismiss, so the
        // dialog stays open while scanning.
        final Button btnScan = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        btnScan.setOnClickListener(new DiscoveryClickListener(this, btnScan));
        // The positive button is kept on the activity and starts disabled when printerSocket is
        // null.
        activity.printButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (activity.printerSocket == null) {
            activity.printButton.setEnabled(false);
        }
        // This override also prevents automatic dismissal; savePrintSettings dismisses the dialog
        // itself.
        activity.printButton.setOnClickListener(view -> savePrintSettings(dialog, numberInput, paidCheckBox, printSizeInput, headerInput, footerInput, view));
    }
}
