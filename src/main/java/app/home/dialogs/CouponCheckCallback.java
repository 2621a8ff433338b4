package app.home.dialogs;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.CouponAdapter;

import utils.ApiClient;

class CouponCheckCallback implements ApiClient.ApiCallback {
    final CouponAdapter adapter;
    final Checkout checkout;
    final DialogInterface dialog;
    final LinearLayout layout;
    final TextView resultView;

    CouponCheckCallback(final Checkout checkout, final DialogInterface dialog, final LinearLayout layout, final TextView resultView, final CouponAdapter adapter) {
        this.checkout = checkout;
        this.dialog = dialog;
        this.layout = layout;
        this.resultView = resultView;
        this.adapter = adapter;
    }

    @Override
    public void onError(String str) {
        if (((BottomSheetDialog) this.dialog).isShowing()) {
            this.layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSuccess(String str) {
        if (((BottomSheetDialog) this.dialog).isShowing()) {
            try {
                JSONObject jsonObject = new JSONObject(str);
                this.layout.setVisibility(View.GONE);
                if (jsonObject.getBoolean("success")) {
                    if (jsonObject.has("coupon")) {
                        JSONObject jsonObject2 = jsonObject.getJSONObject("coupon");
                        if (jsonObject2.getBoolean("success")) {
                            JSONArray jsonArray = jsonObject2.getJSONArray("results");
                            if (jsonArray.length() > 0) {
                                this.resultView.setVisibility(View.VISIBLE);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject3 = jsonArray.getJSONObject(i);
                                    this.adapter.addItem(new CouponAdapter.CouponItem()
                                            .setCode(jsonObject3.getString("code"))
                                            .setExtra(jsonObject3.getString("ref_id"))
                                            .setName(jsonObject3.getString("name"))
                                            .setDescription(jsonObject3.getString("description"))
                                            .setSelected(jsonObject3.getBoolean("enabled")));
                                }
                            }
                        }
                    } else if (((BottomSheetDialog) this.dialog).isShowing()) {
                        this.layout.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                this.layout.setVisibility(View.GONE);
            }
        }
    }
}
