/*
 * Closes itself right after creation, with the back transition animation turned off. Building the
 * options menu sends an `account` request, and the balance item is added to the menu only when the
 * response arrives. The item is styled from three stored colors when all are set, otherwise it is
 * plain text.
 */
package com.w38s;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.material.chip.Chip;
import com.rpulsaonline.app.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;

public class DepositActivityV3 extends BaseActivity{
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0,0);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity finishes before any layout is set.
        onBackPressed();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each menu build sends a fresh `account` request, and network errors are ignored. The
        // item is added to the menu asynchronously, after this method has returned.
        Map<String, String> params = session.buildRequestParams();
        params.put("requests[0]","account");
        ApiClient apiClient = new ApiClient(this);
        apiClient.request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
            }
            @Override
            public void onSuccess(String response){

                try {
                    JSONObject root = new JSONObject(response);
                    if(root.getBoolean("success") && root.has("account")){
                        String backgroundColor = session.getPrefs().getString("tb_bg_c","");
                        String strokeColor = session.getPrefs().getString("tb_stroke_c","");
                        String textColor = session.getPrefs().getString("tb_text_c","");

                        // Any empty stored color gives a plain text item showing `balance_str`;
                        // only all three set gives the chip action view.
                        if(backgroundColor.isEmpty() || textColor.isEmpty() || strokeColor.isEmpty()){
                            // add the toolbar menu button
                            MenuItem button = menu.add(root.getJSONObject("account").getJSONObject("results").getString("balance_str"));
                            button.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                            button.setCheckable(false);
                        }else {
                            // add the toolbar menu button
                            MenuItem button = menu.add(R.string.dot3);
                            button.setActionView(R.layout.toolbar_button);
                            button.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                            // get the inflated view from the action view
                            View buttonView = button.getActionView();
                            Chip chip = buttonView.findViewById(R.id.chip);
                            chip.setText(root.getJSONObject("account").getJSONObject("results").getString("balance_str"));
                            // In dark theme, the stored colors are ignored and fixed theme color
                            // resources are used.
                            if(!session.isDarkTheme()) {
                                chip.setChipBackgroundColor(ColorStateList.valueOf(Color.parseColor(backgroundColor)));
                                chip.setChipStrokeColor(ColorStateList.valueOf(Color.parseColor(strokeColor)));
                                chip.setTextColor(Color.parseColor(textColor));
                            }else{
                                chip.setChipBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.primaryToDark)));
                                chip.setChipStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.whiteToDark)));
                                chip.setTextColor(getResources().getColor(R.color.whiteToDark));
                            }
                        }
                    } }
                catch (JSONException ignored) {}
            }
        });

        return super.onCreateOptionsMenu(menu);
    }
}
