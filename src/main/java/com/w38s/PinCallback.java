/*
 * Connects the PIN dialog to a transfer. It holds the activity and the send form's fields, and on
 * confirmation reads their current text and calls sendBalance with the entered PIN and an empty
 * password; cancelling only closes the dialog.
 */
package com.w38s;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputEditText;

import app.home.dialogs.PinDialog;

class PinCallback implements PinDialog.PinListener {
    final BalanceActivity activity;
    final TextInputEditText username;
    final EditText amount;
    final TextInputEditText note;

    PinCallback(BalanceActivity activity, TextInputEditText username, EditText amount, TextInputEditText note) {
        this.activity = activity;
        this.username = username;
        this.amount = amount;
        this.note = note;
    }

    @Override
    public void onCancel(PinDialog dialog) {
        dialog.dismiss();
    }

    @Override
    public void onConfirm(PinDialog dialog, String pin) {
        dialog.dismiss();
        // The amount reaches the server as digits only, so 1.000 becomes 1000.
        activity.sendBalance(
                username.getText().toString(),
                amount.getText().toString().replaceAll("[^\\d]", ""), // Keep digits only
                note.getText() != null ? note.getText().toString() : "",
                "",
                pin
        );
    }
}
