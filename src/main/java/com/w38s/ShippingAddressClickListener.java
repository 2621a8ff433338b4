/*
 * Click handler that holds the shipping form's four text inputs, two dropdowns and a list,
 * captured at construction, and on each click passes them with the clicked view to the activity's
 * validateAndSave.
 */
package com.w38s;

import android.view.View;
import android.widget.AutoCompleteTextView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

public final class ShippingAddressClickListener implements View.OnClickListener {
    public final TextInputEditText firstInput;
    public final TextInputEditText secondInput;
    public final AutoCompleteTextView firstDropdown;
    public final AutoCompleteTextView secondDropdown;
    public final TextInputEditText thirdInput;
    public final TextInputEditText fourthInput;
    public final ArrayList items;
    public final ShippingAddressActivity activity;

    public ShippingAddressClickListener(ShippingAddressActivity shippingAddressActivity, TextInputEditText textInputEditText, TextInputEditText textInputEditText2, AutoCompleteTextView autoCompleteTextView, AutoCompleteTextView autoCompleteTextView2, TextInputEditText textInputEditText3, TextInputEditText textInputEditText4, ArrayList arrayList) {
        this.activity = shippingAddressActivity;
        this.firstInput = textInputEditText;
        this.secondInput = textInputEditText2;
        this.firstDropdown = autoCompleteTextView;
        this.secondDropdown = autoCompleteTextView2;
        this.thirdInput = textInputEditText3;
        this.fourthInput = textInputEditText4;
        this.items = arrayList;
    }

    @Override
    public final void onClick(View view) {
        // Arguments go in a fixed order: the first two inputs, both dropdowns, the last two
        // inputs, the list and then the view. The constructor's parameter order decides which
        // field lands in each slot.
        this.activity.validateAndSave(this.firstInput, this.secondInput, this.firstDropdown, this.secondDropdown, this.thirdInput, this.fourthInput, this.items, view);
    }
}
