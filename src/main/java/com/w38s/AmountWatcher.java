/*
 * Reformats an amount field into digit groups while the user types. After each edit it strips
 * every non-digit, parses the rest as a long and writes it back with Indonesian grouping, so
 * typing 1234567 shows 1.234.567.
 */
package com.w38s;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Objects;

class AmountWatcher implements TextWatcher {
    final BalanceActivity activity;
    final EditText text;

    AmountWatcher(BalanceActivity activity, EditText text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Detached during the rewrite, because setText would otherwise call this method again; it
        // is reattached at the end.
        text.removeTextChangedListener(this);
        try {
            String originalString = s.toString().replaceAll("[^\\d]", "");
            Long longval;

            DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
            formatter.applyPattern("#,##0.###");

            // An empty field, or more digits than a long can hold, throws here and leaves the text
            // unformatted.
            longval = Long.parseLong(originalString);

            String formattedString = formatter.format(longval);

            //setting text after format to EditText
            text.setText(formattedString);
            text.setSelection(Objects.requireNonNull(text.getText()).length());
        } catch (NumberFormatException ignored) {
        }
        text.addTextChangedListener(this);
    }
}
