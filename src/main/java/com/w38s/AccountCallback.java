/*
 * Handles the JSON reply of the account request for HomeActivity. On a successful reply it copies
 * the account data, notification count, payments and navigation menu into the session preferences
 * and the activity's views. It then either shows the privacy policy sheet or may ask for an in-app
 * review. All of this runs in one pass inside onSuccess, so a JSONException from any required key
 * stops the steps after it. An unsuccessful reply or an error leaves the activity unchanged.
 */
package com.w38s;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.ToolbarConfig;

import utils.ApiClient;

class AccountCallback implements ApiClient.ApiCallback {
    final HomeActivity activity;
    /**
     * When true, the in-app review prompt is never requested, even for an account with a positive
     * balance.
     */
    final boolean skipReview;

    AccountCallback(HomeActivity act, boolean reviewSkipped) {
        activity = act;
        skipReview = reviewSkipped;
    }
    @Override
    public void onSuccess(String responseBody) {
        try {
            JSONObject response = new JSONObject(responseBody);
            boolean success = response.getBoolean("success");
            if (success) {
                activity.session.saveConfig(response);
                // The account lives under account.results. getString throws on a missing name,
                // email, balance_str or phone, which ends the handler before the later stores and
                // menu updates run.
                JSONObject account = response.getJSONObject("account").getJSONObject("results");
                activity.headerName.setText(account.getString("name"));
                activity.headerEmail.setText(account.getString("email"));

                JSONObject loyaltyConfig = new JSONObject();
                loyaltyConfig.put("title", "Hai, " + account.getString("name"));
                JSONObject data  = new JSONObject();
                // The toolbar config is saved before loadToolbarConfig so that the reload picks up
                // the greeting title built from the account name.
                ToolbarConfig.save(activity.appContext, loyaltyConfig, data);
                activity.loadToolbarConfig();
                if (response.has("unread_notification_count")) {
                    activity.session.getPrefs().edit().putInt(
                            "notification_count",
                            response.getJSONObject("unread_notification_count").getInt("result")
                    ).apply();
                }
                activity.session.getPrefs().edit().remove("custom_bottom_menu").apply();

                // popup
                if (response.has("popup") && (response.get("popup") instanceof JSONObject)) {
                    if (response.getJSONObject("popup").getBoolean("success")) {
                        activity.showPopup(response.getJSONObject("popup").getJSONObject("results"));
                    }
                }

                activity.session.getPrefs().edit().putString("balance_str", account.getString("balance_str"))
                        .putString("user_name", account.getString("name"))
                        .putString("user_email", account.getString("email"))
                        .putString("user_phone", account.getString("phone")).apply();

                // Every stored top menu key is cleared here. Navigation items from this reply are
                // added next, and refreshTopMenu rebuilds the menu at the end.
                activity.session.getPrefs().edit().remove("custom_top_menu_v5").apply();
                activity.session.getPrefs().edit().remove("custom_top_menu_v4").apply();
                activity.session.getPrefs().edit().remove("custom_top_menu_v3").apply();
                activity.session.getPrefs().edit().remove("custom_top_menu_v2").apply();
                activity.session.getPrefs().edit().remove("custom_top_menu").apply();
                if (response.has("navigation_menu") && response.getJSONObject("navigation_menu").getBoolean("success")) {
                    if (response.getJSONObject("navigation_menu").has("override")) {
                        if (response.getJSONObject("navigation_menu").getBoolean("override")) {
                        }
                    }
                    JSONArray navigations = response.getJSONObject("navigation_menu").getJSONArray("results");
                    activity.addCustomMenuItems(navigations);
                }
                if (response.has("payments")) {
                    activity.session.setPayments(response.getJSONObject("payments").getJSONArray("results"));
                }
                if (response.has("payment_group")) {
                    activity.session.setPaymentGroup(response.getJSONObject("payment_group").getJSONObject("results"));
                }
                // A privacy policy in the reply takes precedence, and no review prompt is
                // attempted in this pass.
                if (response.has("privacy_policy")) {
                    activity.showPolicySheet(response.getJSONObject("privacy_policy").getString("content"), true);
                } else {
                    if (!skipReview) {
                        // A review is requested only for a balance above zero. requestReviewFlow
                        // is asynchronous, and launchReviewFlow runs only when it succeeds.
                        if (account.getLong("balance") > 0) {
                            ReviewManager manager = ReviewManagerFactory.create(activity);
                            manager.requestReviewFlow().addOnSuccessListener(taskInfo -> {
                                launchReviewFlow(manager, taskInfo);
                            });
                        }
                    }
                }
                activity.refreshTopMenu(true);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * This is the second step of the Play review flow: it shows the review UI over the activity
     * using the ReviewInfo from requestReviewFlow. Its completion callback does nothing further.
     */
    private void launchReviewFlow(ReviewManager manager, ReviewInfo reviewInfo) {
        manager.launchReviewFlow(this.activity, reviewInfo)
                .addOnSuccessListener(taskResult -> onReviewFlowDone(taskResult));
    }

    private static void onReviewFlowDone(Void taskResult) {
    }

    /**
     * Errors are ignored, and the activity keeps what it already shows.
     */
    @Override
    public void onError(String message) {}
}
