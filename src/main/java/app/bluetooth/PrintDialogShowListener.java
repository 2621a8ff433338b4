/*
 * Wires up the print dialog once it is shown. The neutral button starts a device scan, and the
 * positive button becomes the fragment's print button, disabled while the fragment has no socket.
 * A print click dismisses the dialog, reads paper size, header, footer and an extra fee, saves
 * them to preferences, and hands the results to a PrintJobThread. The device lists and the spinner
 * held here are shared with DiscoveryClickListener and BluetoothDiscoveryReceiver, which append to
 * them during scans.
 */
package app.bluetooth;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

class PrintDialogShowListener implements DialogInterface.OnShowListener {
    final View anchor;
    final TextInputEditText feeInput;
    final HistoryFragment fragment;
    final TextInputEditText footerInput;
    final TextInputEditText headerInput;
    /**
     * Display names, kept at the same index as the matching entry in devices.
     */
    final ArrayList deviceNames;
    final AutoCompleteTextView deviceSpinner;
    final ArrayList devices;
    final AlertDialog dialog;
    final AutoCompleteTextView sizeSpinner;

    PrintDialogShowListener(HistoryFragment fragment, ArrayList deviceNames, AutoCompleteTextView deviceSpinner, View anchor, AlertDialog dialog, ArrayList devices, AutoCompleteTextView sizeSpinner, TextInputEditText headerInput, TextInputEditText footerInput, TextInputEditText feeInput) {
        this.fragment = fragment;
        this.deviceNames = deviceNames;
        this.deviceSpinner = deviceSpinner;
        this.anchor = anchor;
        this.dialog = dialog;
        this.devices = devices;
        this.sizeSpinner = sizeSpinner;
        this.headerInput = headerInput;
        this.footerInput = footerInput;
        this.feeInput = feeInput;
    }

    private void onPrintClicked(final AlertDialog dialog, AutoCompleteTextView sizeSpinner, TextInputEditText headerInput, TextInputEditText footerInput, TextInputEditText feeInput, View view) {
        dialog.dismiss();
        String paperSize = sizeSpinner.getText().toString();
        // Any size other than exactly 58mm is treated as 80 mm, including an empty selection.
        int width = paperSize.equals("58mm") ? 58 : 80;
        fragment.prefs.getPrefs().edit().putString("print_size", paperSize).apply();
        String header;
        if (headerInput.getText() != null) {
            // Headers are cut to 180 characters before saving; an empty header removes the saved
            // key rather than storing it.
            header = headerInput.getText().length() > 180 ? headerInput.getText().toString().substring(0, 180) : headerInput.getText().toString();
            if (!header.isEmpty()) {
                fragment.prefs.getPrefs().edit().putString("print_header", header).apply();
            } else {
                fragment.prefs.getPrefs().edit().remove("print_header").apply();
            }
        } else {
            header = "";
        }
        String footer;
        if (footerInput.getText() != null) {
            // Footers allow up to 360 characters and follow the same rule that an empty value
            // removes the key.
            footer = footerInput.getText().length() > 360 ? footerInput.getText().toString().substring(0, 360) : footerInput.getText().toString();
            if (!footer.isEmpty()) {
                fragment.prefs.getPrefs().edit().putString("print_footer", footer).apply();
            } else {
                fragment.prefs.getPrefs().edit().remove("print_footer").apply();
            }
        } else {
            footer = "";
        }
        long totalFee;
        if (feeInput.getText() != null && !feeInput.getText().toString().isEmpty()) {
            long extraFee;
            try {
                // All non-digit characters are stripped first, so 2,500 parses as 2500; input with
                // no digits, or too many digits for a long, falls back to zero.
                extraFee = Long.parseLong(feeInput.getText().toString().replaceAll("[^\\d]", ""));
            } catch (NumberFormatException e) {
                extraFee = 0;
            }
            // The extra fee is added to the transfer's own fee, and only the extra part is saved:
            // a transfer fee of 1000 with input 2500 gives a total of 3500.
            totalFee = fragment.selectedTransfer.getFee() + extraFee;
            fragment.prefs.getPrefs().edit().putLong("send_money_fee", extraFee).apply();
        } else {
            totalFee = fragment.selectedTransfer.getFee();
        }
        // Without a socket nothing is printed, even though the dialog is already dismissed and the
        // preferences are already saved.
        if (fragment.socket != null) {
            new PrintJobThread(this, paperSize, header, width, totalFee, footer).start();
        }
    }

    @Override // android.content.DialogInterface.OnShowListener
    public void onShow(DialogInterface dialogInterface) {
        // Once more than three devices are listed, the drop-down is capped at the full anchor
        // height; dividing by one leaves the height unchanged apart from rounding.
        if (deviceNames.size() > 3) {
            deviceSpinner.setDropDownHeight((int) (new BigDecimal(String.valueOf((double) ((float) anchor.getHeight() / 1.0f))).setScale(2, RoundingMode.HALF_UP).doubleValue() + 0.0d));
        }
        Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // Attaching the listener to the shown button, rather than through the builder, means a
        // click does not close the dialog, so a scan can run while the dialog stays open.
        neutralButton.setOnClickListener(new DiscoveryClickListener(this, neutralButton));
        // Stored on the fragment and disabled here when no socket exists yet.
        fragment.printButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (fragment.socket == null) {
            fragment.printButton.setEnabled(false);
        }
        fragment.printButton.setOnClickListener(view -> onPrintClicked(dialog, sizeSpinner, headerInput, footerInput, feeInput, view));
    }
}
