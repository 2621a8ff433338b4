/*
 * Shows the signed-in user's verification status for phone, email and a second identity check,
 * fetched from the API, and lets the user open a screen for each unverified item. onCreate and
 * onResume both call loadVerifications; its success callback stores the results object in
 * verificationData and calls bindVerificationViews, which fills the cards and swaps the spinner
 * for the content. bindVerificationViews also builds the speed dial and the two policy dialogs,
 * and wires links in the bottom message to the same dialogs. Back navigation and disagreeing in
 * either dialog both restart the startup screen in a fresh task.
 */
package com.w38s;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;
import com.rpulsaonline.app.R;

import java.util.Objects;

import app.home.dialogs.PrivacyPolicyDialog;
import app.home.dialogs.TermsBottomSheetDialog;
import dialogs.AlertHelper;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;

import com.google.android.material.color.MaterialColors;

public class VerificationsActivity extends BaseActivity {
    /**
     * Holds the "results" object of the last successful response and stays null until then. The
     * open methods serialize it into the launched intent; they are reachable only through click
     * listeners set in bindVerificationViews, which runs after this is assigned.
     */
    JSONObject verificationData;

    /**
     * Posts to the "my_verification" endpoint with the session's standard parameters. Server
     * errors, a false "success" flag and malformed JSON each end in an alert and leave the current
     * views as they are.
     */
    private void loadVerifications() {
        ApiClient api = new ApiClient(this);
        api.request(session.getApiUrl("my_verification"), session.buildRequestParams(), new ApiClient.ApiCallback() {
            @Override public void onError(String error) {
                AlertHelper.show(appContext, error, true);
            }

            @Override public void onSuccess(String response) {
                try {
                    JSONObject res_json = new JSONObject(response);
                    boolean success = res_json.getBoolean("success");

                    if(success) {
                        verificationData = res_json.getJSONObject("results");
                        // May throw JSONException when "required" or "verifications" lack an
                        // expected key; the catch below turns that into an alert instead of a
                        // crash.
                        bindVerificationViews();
                    } else {
                        AlertHelper.show(appContext, res_json.getString("message"), true);
                    }
                } catch (JSONException e) {
                    AlertHelper.show(appContext, Objects.requireNonNull(e.getMessage()), false);
                }
            }
        });
    }

    /**
     * Backs the bottom message's touch listener: the session helper maps the touch point to a
     * character offset, and URLSpans covering it are looked up. The cast holds because the
     * listener is attached only after the text was set from Html.fromHtml. A first span with URL
     * "tos" opens the terms sheet, "privacy-policy" opens the privacy dialog, and any other URL
     * opens nothing.
     */
    private boolean handleLinkTouch(TextView content, TermsBottomSheetDialog termsBottomSheetDialog, PrivacyPolicyDialog privacyPolicyDialog, View v, MotionEvent event) {
        Spanned span = (Spanned) content.getText();

        int offset = session.offsetForTouch(content, event.getX(), event.getY());

        URLSpan[] urls = span.getSpans(offset, offset, URLSpan.class);

        if (urls.length > 0) {
            if (urls[0].getURL().equals("tos")) {
                termsBottomSheetDialog.show();
            } else if (urls[0].getURL().equals("privacy-policy")) {
                privacyPolicyDialog.show();
            }
            // Returning false leaves the event unconsumed when it lands on a link; touches
            // anywhere else return true and are consumed here.
            return false;
        }

        return true;
    }

    /**
     * The three open methods pass the whole results object as a JSON string extra named
     * "verification_data", so each target screen receives the same data.
     */
    private void openPhoneVerification(View view) {
        startActivity(new Intent(appContext, PhoneVerificationActivity.class).putExtra("verification_data", verificationData.toString()));
    }
    private void openEmailVerification(View view) {
        startActivity(new Intent(appContext, EmailVerificationActivity.class).putExtra("verification_data", verificationData.toString()));
    }
    private void openKtpVerification(View view) {
        startActivity(new Intent(appContext, KtpVerificationActivity.class).putExtra("verification_data", verificationData.toString()));
    }
    private void onHomeClicked(View view) {
        onBackPressed();
    }

    private static void closeSpeedDial(SpeedDialView speedDial) {
        speedDial.close(true);
    }

    /**
     * Returning true tells the speed dial the action was handled; the dial is closed before the
     * dialog is shown.
     */
    private static boolean onTermsAction(SpeedDialView speedDial, TermsBottomSheetDialog termsBottomSheetDialog, SpeedDialActionItem speedDialActionItem) {
        speedDial.close(true);
        termsBottomSheetDialog.show();
        return true;
    }

    private static boolean onPrivacyAction(SpeedDialView speedDial, PrivacyPolicyDialog privacyPolicyDialog, SpeedDialActionItem speedDialActionItem) {
        speedDial.close(true);
        privacyPolicyDialog.show();
        return true;
    }

    /**
     * Must run on the main thread after verificationData is set. Expects "required" to hold
     * booleans under "phone", "email" and "ktp", and "verifications" to hold an object under each
     * key with a "verified" boolean; phone and email entries also need a "data" string.
     */
    private void bindVerificationViews() throws JSONException {
        ProgressBar progressBar = findViewById(R.id.progressBar);
        NestedScrollView verification_layout = findViewById(R.id.verificationLayout);

        MaterialCardView phoneNumber = findViewById(R.id.phoneNumberCard);
        TextView txtPhoneNumber = findViewById(R.id.phoneNumber);
        TextView txtPhoneInfo = findViewById(R.id.phoneNumberInfo);

        MaterialCardView email = findViewById(R.id.emailCard);
        TextView txtEmail = findViewById(R.id.email);
        TextView txtEmailInfo = findViewById(R.id.emailInfo);

        MaterialCardView ktp = findViewById(R.id.ktpCard);
        TextView txtKtpInfo = findViewById(R.id.ktpInfo);

        MaterialCardView selfieKtp = findViewById(R.id.selfieKtpCard);
        TextView txtSelfieKtpInfo = findViewById(R.id.selfieKtpInfo);

        // The config lookup defaults to false, so the card stays visible unless the setting is
        // present and true.
        boolean hideKtpVerfication = (Boolean) session.getConfigValue("hide_ktp_verification_button", false);
        if (hideKtpVerfication) {
            ktp.setVisibility(View.GONE);
        }

        JSONObject required = verificationData.getJSONObject("required");
        JSONObject verifications = verificationData.getJSONObject("verifications");

        txtPhoneNumber.setText(verifications.getJSONObject("phone").getString("data"));
        txtPhoneInfo.setText(required.getBoolean("phone") ? getString(R.string.required) : getString(R.string.option));
        // A verified item gets a check icon, and clearing the tint keeps the icon's own colors. No
        // click listener is set in that branch, so the card only opens its verification screen
        // while unverified.
        if (verifications.getJSONObject("phone").getBoolean("verified")) {
            ImageView chevron = findViewById(R.id.chevron1);
            chevron.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.ic_check_circle_success_24dp));
            chevron.setImageTintList(null);
        } else {
            phoneNumber.setOnClickListener(view -> openPhoneVerification(view));
        }

        txtEmail.setText(verifications.getJSONObject("email").getString("data"));
        txtEmailInfo.setText(required.getBoolean("email") ? getString(R.string.required) : getString(R.string.option));
        if (verifications.getJSONObject("email").getBoolean("verified")) {
            ImageView chevron = findViewById(R.id.chevron2);
            chevron.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.ic_check_circle_success_24dp));
            chevron.setImageTintList(null);
        } else {
            email.setOnClickListener(view -> openEmailVerification(view));
        }

        // When not required, the label depends on the host: one specific host shows the "option"
        // text and every other host shows "not required". For example, required false on a
        // different host gives R.string.not_required.
        txtKtpInfo.setText(required.getBoolean("ktp") ? getString(R.string.required) : getString(session.resolveHost().equals("alpha-store.example") ? R.string.option : R.string.not_required));
        if (verifications.getJSONObject("ktp").getBoolean("verified")) {
            ImageView chevron = findViewById(R.id.chevron3);
            chevron.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.ic_check_circle_success_24dp));
            chevron.setImageTintList(null);
        } else {
            ktp.setOnClickListener(view -> openKtpVerification(view));
        }

        // On either of these two hosts the email and second identity cards are hidden, whatever
        // the config flag or verification state says.
        if (session.resolveHost().equals("beta-shop.example") || session.resolveHost().equals("gamma-shop.example")) {
            email.setVisibility(View.GONE);
            ktp.setVisibility(View.GONE);
        }

        // Selfie KTP card is always hidden
        selfieKtp.setVisibility(View.GONE);

        findViewById(R.id.buttonHome).setOnClickListener(view -> onHomeClicked(view));

        // The content replaces the loading spinner only after every card is filled, so a JSON
        // error earlier in this method leaves the spinner showing.
        progressBar.setVisibility(View.GONE);
        verification_layout.setVisibility(View.VISIBLE);

        // Start of Speed Dial Action Item
        SpeedDialView speedDialView = findViewById(R.id.speedDial);
        speedDialView.getMainFab().setSize(FloatingActionButton.SIZE_MINI);

        PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog(this, true);
        // Agreeing replays the brief open-then-close of the speed dial. Disagreeing leaves the
        // screen through the startup restart.
        privacyPolicyDialog.setListener(new PrivacyPolicyDialog.PrivacyPolicyListener() {
            @Override
            public void onAgree() {
                speedDialView.open();

                Handler handler = new Handler();
                handler.postDelayed(() -> closeSpeedDial(speedDialView), 1000);
            }

            @Override
            public void onDisagree() {
                onBackPressed();
                finish();
            }
        });

        TermsBottomSheetDialog termsBottomSheetDialog = new TermsBottomSheetDialog(this, true);
        termsBottomSheetDialog.setListener(new TermsBottomSheetDialog.TermsListener() {
            @Override
            public void onAgree() {
                speedDialView.open();

                Handler handler = new Handler();
                handler.postDelayed(() -> closeSpeedDial(speedDialView), 1000);
            }

            @Override
            public void onDisagree() {
                onBackPressed();
                finish();
            }
        });

        // Theme surface colors drive the action buttons and labels, falling back to white and
        // black when the attribute cannot be resolved.
        int primaryColor = MaterialColors.getColor(appContext, R.attr.colorSurface, Color.WHITE);
        int primaryOnColor = MaterialColors.getColor(appContext, R.attr.colorOnSurface, Color.BLACK);
        FabWithLabelView privacyPolicyActionItem = speedDialView.addActionItem(new SpeedDialActionItem.Builder(R.id.buttonRefresh, R.drawable.baseline_privacy_tip_24)
                .setLabel(R.string.privacy_policy)
                .setLabelClickable(false)
                .setLabelClickable(true)
                .setFabBackgroundColor(primaryColor)
                .setLabelColor(primaryOnColor)
                .setLabelBackgroundColor(primaryColor)
                .setFabImageTintColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getTheme()))
                .create());

        // Reposition actions Square Button condition
        LinearLayout.LayoutParams privacyPolicyActionLayoutParams = (LinearLayout.LayoutParams) privacyPolicyActionItem.getFab().getLayoutParams();
        // setMargins takes pixels, so this 16 is a raw pixel right margin, not density-independent
        // units.
        privacyPolicyActionLayoutParams.setMargins(0, 0, 16, 0);

        privacyPolicyActionItem.setOnActionSelectedListener(speedDialActionItem -> onPrivacyAction(speedDialView, privacyPolicyDialog, speedDialActionItem));

        FabWithLabelView termsActionItem = speedDialView.addActionItem(new SpeedDialActionItem.Builder(R.id.button, R.drawable.ic_description_black_24dp)
                .setLabel(R.string.tos)
                .setLabelClickable(false)
                .setLabelClickable(true)
                .setFabBackgroundColor(primaryColor)
                .setLabelColor(primaryOnColor)
                .setLabelBackgroundColor(primaryColor)
                .setFabImageTintColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getTheme()))
                .create());

        // Reposition actions Square Button condition
        LinearLayout.LayoutParams termsActionLayoutParams = (LinearLayout.LayoutParams) termsActionItem.getFab().getLayoutParams();
        termsActionLayoutParams.setMargins(0, 0, 16, 0);

        termsActionItem.setOnActionSelectedListener(speedDialActionItem -> onTermsAction(speedDialView, termsBottomSheetDialog, speedDialActionItem));

        // Opens the dial and closes it 1000 ms later, so the two policy actions are shown briefly
        // each time the views are bound.
        speedDialView.open();

        Handler handler = new Handler();
        handler.postDelayed(() -> closeSpeedDial(speedDialView), 1000);
        // End of Speed Dial Action Item

        TextView tosContent = findViewById(R.id.tosContent);
        // An empty or missing config message hides the bottom text view. Otherwise "{APP_NAME}" is
        // replaced with the app name before the text is parsed as HTML.
        String message = (String) session.getConfigValue("verification_bottom_message", "");
        boolean hideLayout = message.isEmpty();
        if (!hideLayout) {
            message = message.replace("{APP_NAME}", getString(R.string.app_name));
            // The flag-taking fromHtml overload exists only from API 24 (N); older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tosContent.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
            } else {
                tosContent.setText(Html.fromHtml(message));
            }

            tosContent.setOnTouchListener((v, event) -> handleLinkTouch(tosContent, termsBottomSheetDialog, privacyPolicyDialog, v, event));
        }
        tosContent.setVisibility(hideLayout ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Clears the whole task and starts the startup screen as its new root with a fade, which
        // also removes this activity. super is not called.
        Intent intent = new Intent(appContext, StartupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);

        setContentView(R.layout.verifications_activity_v2);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Uses the session's custom "verification" message when one exists, otherwise the default
        // subtitle string, and renders it as HTML. LinkMovementMethod makes its links clickable.
        String message = (String) session.getCustomMessage("verification", getString(R.string.verify_account_subtitle));
        TextView tv = findViewById(R.id.message);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
        } else {
            tv.setText(Html.fromHtml(message));
        }
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        loadVerifications();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from a verification screen refreshes the cards
        // with the latest status.
        loadVerifications();
    }
}
