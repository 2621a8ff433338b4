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
    final ArrayList deviceNames;
    final AutoCompleteTextView deviceSpinner;
    final ArrayList devices;
    final AlertDialog dialog;
    final AutoCompleteTextView sizeSpinner;

    PrintDialogShowListener(HistoryFragment historyFragment, ArrayList arrayList, AutoCompleteTextView autoCompleteTextView, View view, AlertDialog alertDialog, ArrayList arrayList2, AutoCompleteTextView autoCompleteTextView2, TextInputEditText textInputEditText, TextInputEditText textInputEditText2, TextInputEditText textInputEditText3) {
        fragment = historyFragment;
        deviceNames = arrayList;
        deviceSpinner = autoCompleteTextView;
        anchor = view;
        dialog = alertDialog;
        devices = arrayList2;
        sizeSpinner = autoCompleteTextView2;
        headerInput = textInputEditText;
        footerInput = textInputEditText2;
        feeInput = textInputEditText3;
    }

    private void onPrintClicked(final AlertDialog dialog2, AutoCompleteTextView autoCompleteTextView, TextInputEditText textInputEditText, TextInputEditText textInputEditText2, TextInputEditText textInputEditText3, View view) {
        dialog2.dismiss();
        String paperSize = autoCompleteTextView.getText().toString();
        int width = paperSize.equals("58mm") ? 58 : 80;
        fragment.prefs.getPrefs().edit().putString("print_size", paperSize).apply();
        String header;
        if (textInputEditText.getText() != null) {
            header = textInputEditText.getText().length() > 180 ? textInputEditText.getText().toString().substring(0, 180) : textInputEditText.getText().toString();
            if (!header.isEmpty()) {
                fragment.prefs.getPrefs().edit().putString("print_header", header).apply();
            } else {
                fragment.prefs.getPrefs().edit().remove("print_header").apply();
            }
        } else {
            header = "";
        }
        String footer;
        if (textInputEditText2.getText() != null) {
            footer = textInputEditText2.getText().length() > 360 ? textInputEditText2.getText().toString().substring(0, 360) : textInputEditText2.getText().toString();
            if (!footer.isEmpty()) {
                fragment.prefs.getPrefs().edit().putString("print_footer", footer).apply();
            } else {
                fragment.prefs.getPrefs().edit().remove("print_footer").apply();
            }
        } else {
            footer = "";
        }
        long totalFee;
        if (textInputEditText3.getText() != null && !textInputEditText3.getText().toString().isEmpty()) {
            long extraFee;
            try {
                extraFee = Long.parseLong(textInputEditText3.getText().toString().replaceAll("[^\\d]", ""));
            } catch (NumberFormatException e) {
                extraFee = 0;
            }
            totalFee = fragment.selectedTransfer.getUpdatedAt() + extraFee;
            fragment.prefs.getPrefs().edit().putLong("send_money_fee", extraFee).apply();
        } else {
            totalFee = fragment.selectedTransfer.getUpdatedAt();
        }
        if (fragment.socket != null) {
            new PrintJobThread(this, paperSize, header, width, totalFee, footer).start();
        }
    }

    @Override // android.content.DialogInterface.OnShowListener
    public void onShow(DialogInterface dialogInterface) {
        if (deviceNames.size() > 3) {
            deviceSpinner.setDropDownHeight((int) (new BigDecimal(String.valueOf((double) ((float) anchor.getHeight() / 1.0f))).setScale(2, RoundingMode.HALF_UP).doubleValue() + 0.0d));
        }
        // -3 is the neutral button that starts discovery, -1 the positive print button
        Button neutralButton = dialog.getButton(-3);
        neutralButton.setOnClickListener(new DiscoveryClickListener(this, neutralButton));
        fragment.printButton = dialog.getButton(-1);
        if (fragment.socket == null) {
            fragment.printButton.setEnabled(false);
        }
        fragment.printButton.setOnClickListener(view -> onPrintClicked(dialog, sizeSpinner, headerInput, footerInput, feeInput, view));
    }
}
