/*
 * Item-click handler for a dropdown that passes the dropdown, input field and both lists given at
 * construction, plus the click's adapter view, view, position and id, to the activity's
 * loadCities.
 */
package com.w38s;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

public final class ShippingAddressItemListener implements AdapterView.OnItemClickListener {
    public final ArrayList primaryList;
    public final ArrayList secondaryList;
    public final TextInputEditText inputField;
    public final AutoCompleteTextView dropdown;
    public final ShippingAddressActivity activity;

    /**
     * The dropdown comes before the input field here, and the two lists are forwarded in the order
     * they were passed in.
     */
    public ShippingAddressItemListener(ShippingAddressActivity shippingAddressActivity, AutoCompleteTextView autoCompleteTextView, TextInputEditText textInputEditText, ArrayList arrayList, ArrayList arrayList2) {
        this.activity = shippingAddressActivity;
        this.dropdown = autoCompleteTextView;
        this.inputField = textInputEditText;
        this.primaryList = arrayList;
        this.secondaryList = arrayList2;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        this.activity.loadCities(this.dropdown, this.inputField, this.primaryList, this.secondaryList, adapterView, view, i, j);
    }
}
