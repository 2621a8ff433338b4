/*
 * Handles the server reply to a coupon lookup made while a bottom-sheet dialog is open. It hides
 * the given layout once a reply or error arrives. On a successful reply it adds each returned
 * coupon to the CouponAdapter and reveals resultView. Every branch first checks that the dialog is
 * still showing, so a reply that arrives after the sheet was closed changes nothing.
 */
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
    /**
     * Must be a BottomSheetDialog, because both callbacks cast it to call isShowing().
     */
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
    public void onError(String message) {
        if (((BottomSheetDialog) this.dialog).isShowing()) {
            this.layout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSuccess(String body) {
        if (((BottomSheetDialog) this.dialog).isShowing()) {
            try {
                JSONObject jsonObject = new JSONObject(body);
                // The layout is hidden as soon as the body parses, before any success checks, so
                // it is also gone for failed and empty replies.
                this.layout.setVisibility(View.GONE);
                if (jsonObject.getBoolean("success")) {
                    if (jsonObject.has("coupon")) {
                        JSONObject coupon = jsonObject.getJSONObject("coupon");
                        if (coupon.getBoolean("success")) {
                            JSONArray results = coupon.getJSONArray("results");
                            // resultView stays hidden when the list is empty. With two results it
                            // is shown once and two items are added.
                            if (results.length() > 0) {
                                this.resultView.setVisibility(View.VISIBLE);
                                for (int i = 0; i < results.length(); i++) {
                                    JSONObject result = results.getJSONObject(i);
                                    // The server's enabled flag becomes the item's initial
                                    // selected state, and ref_id is stored as the extra.
                                    this.adapter.addItem(new CouponAdapter.CouponItem()
                                            .setCode(result.getString("code"))
                                            .setExtra(result.getString("ref_id"))
                                            .setName(result.getString("name"))
                                            .setDescription(result.getString("description"))
                                            .setSelected(result.getBoolean("enabled")));
                                }
                            }
                        }
                    } else if (((BottomSheetDialog) this.dialog).isShowing()) {
                        this.layout.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                // A missing key or a malformed body still hides the layout but adds no items.
                this.layout.setVisibility(View.GONE);
            }
        }
    }
}
