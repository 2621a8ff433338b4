/*
 * Password reset request screen. The typed username or email is checked locally, then posted to
 * the "forgot-password" endpoint using the session's request params without the auth fields. A
 * non-cancelable loading dialog covers the request, and on success the server message is shown as
 * a toast. Where the screen goes next depends on the "referrer" extra. A speed dial with privacy
 * policy and terms actions is opened on entry and collapsed a second later, and agreeing to either
 * dialog repeats that; disagreeing leaves the screen.
 */
package com.w38s;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import dialogs.LoadingDialog;
import app.home.dialogs.PrivacyPolicyDialog;
import app.home.dialogs.TermsBottomSheetDialog;
import utils.ApiClient;
import utils.ToastHelper;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.leinardi.android.speeddial.FabWithLabelView;
import com.leinardi.android.speeddial.SpeedDialActionItem;
import com.leinardi.android.speeddial.SpeedDialView;
import com.rpulsaonline.app.R;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.material.color.MaterialColors;

public class PasswordActivity extends BaseActivity {

    /**
     * Read from the intent in onCreate. When null, the footer stays visible and success goes to
     * login. When "change_password", success goes back. Any other value keeps the screen open
     * after the success toast.
     */
    private String referrer;
    private TextInputEditText usernameInput;
    /**
     * The TextInputLayout around usernameInput, found in onCreate as its grandparent view;
     * validation errors are shown on it.
     */
    private TextInputLayout inputLayout;

    private void onSubmitClick(View view) {
        submitPasswordRequest();
    }

    private void onLoginClick(View view) {
        Intent intent = new Intent(appContext, LoginActivity.class);
        intent.putExtra("animation", "right");
        startActivity(intent);
        finish();
    }

    private static boolean onPrivacyDialAction(SpeedDialView sd, PrivacyPolicyDialog privacyDialog, SpeedDialActionItem actionItem) {
        sd.close(true);
        privacyDialog.show();
        return true;
    }

    private static boolean onTosDialAction(SpeedDialView sd, TermsBottomSheetDialog tosDialog, SpeedDialActionItem actionItem) {
        sd.close(true);
        tosDialog.show();
        return true;
    }

    private static void collapseDial(SpeedDialView sd) {
        sd.close(true);
    }

    private void submitPasswordRequest() {

        Editable value = usernameInput.getText();

        // requireNonNull throws if the field has no Editable, so the request is never built from a
        // null text.
        String username = Objects.requireNonNull(value).toString();

        // The demo check uses the session's username, not the typed one, and runs before
        // validation, so a demo session never reaches the server.
        if(session.getUsername().equals("demo")){
            ToastHelper.make(appContext, getString(R.string.demo_account_forbidden), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
            return;
        }

        // Anything under four characters, e.g. "abc" with length 3, sets the field error and
        // returns without a request.
        if(username.length() < 4){
            inputLayout.setError(getString(R.string.error_user_email_length));
            inputLayout.setErrorEnabled(true);
            return;
        }

        // Built non-cancelable so the user cannot dismiss it mid-request; both callbacks dismiss
        // it before doing anything else.
        final LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(appContext)
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();

        loadingDialog.show();

        Map<String, String> params = session.buildRequestParams();

        // The auth fields are stripped so the reset request is sent without the session's login
        // credentials, while the other session params are kept.
        params.remove("auth_username");
        params.remove("auth_token");
        
        params.put("user", username);

        ApiClient apiClient = new ApiClient(this);

        apiClient.request(session.getApiUrl("forgot-password"), params, new ApiClient.ApiCallback() {

            @Override
            public void onError(String errorMessage) {
                loadingDialog.dismiss();
                showMessage(errorMessage);
            }

            @Override
            public void onSuccess(String result) {

                loadingDialog.dismiss();

                try {

                    JSONObject jsonObject = new JSONObject(result);

                    // getBoolean and getString throw JSONException when a key is missing or has
                    // the wrong type; the catch below shows that as an alert.
                    if (jsonObject.getBoolean("success")) {

                        String message = jsonObject.getString("message");

                        ToastHelper.make(appContext, message, Toast.LENGTH_LONG, ToastHelper.STYLE_SUCCESS).show();

                        // With no referrer, success replaces this screen with login using the
                        // "right" animation, the same as the login button does.
                        if (referrer == null) {

                            Intent intent = new Intent(appContext, LoginActivity.class);
                            intent.putExtra("animation", "right");
                            startActivity(intent);
                            finish();

                        } else if (referrer.equals("change_password")) {

                            // Goes through the override below, so leaving also uses the fade
                            // transition.
                            onBackPressed();
                            finish();
                        }

                    } else {
                        showMessage(jsonObject.getString("message"));
                    }

                } catch (JSONException e) {
                    // Malformed or unexpected responses surface the parser's message in an alert
                    // instead of crashing the callback.
                    showMessage(e.getMessage());
                }
            }
        });
    }

    private void showMessage(String text) {
        dialogs.AlertHelper.show(appContext, text, false);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        // Applied after super so the fade replaces the default exit animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.password_activity_v2);

        if(getSupportActionBar() != null) getSupportActionBar().hide();

        // Called right after the layout is set so the screen enters with a fade rather than the
        // default transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        usernameInput = findViewById(R.id.username);
        // Assumes the edit text sits exactly two levels under a TextInputLayout; a different
        // layout makes this cast throw ClassCastException.
        inputLayout = (TextInputLayout) usernameInput.getParent().getParent();

        referrer = getIntent().getStringExtra("referrer");

        // Any referrer hides the footer, so only the plain entry path shows it.
        if(referrer != null) findViewById(R.id.footer).setVisibility(View.GONE);

        findViewById(R.id.button).setOnClickListener(this::onSubmitClick);

        findViewById(R.id.btn_login).setOnClickListener(this::onLoginClick);

        SpeedDialView speedDial = findViewById(R.id.speedDial);

        speedDial.getMainFab().setSize(FloatingActionButton.SIZE_MINI);

        PrivacyPolicyDialog privacyDialog = new PrivacyPolicyDialog(PasswordActivity.this, true);

        // Agreeing re-opens the dial and collapses it after 1000 ms, the same as on entry.
        // Disagreeing goes back and finishes the screen.
        privacyDialog.setListener(new PrivacyPolicyDialog.PrivacyPolicyListener() {
            @Override
            public void onAgree() {

                speedDial.open();

                Handler handler = new Handler();

                handler.postDelayed(() -> collapseDial(speedDial), 1000);
            }

            @Override
            public void onDisagree() {

                onBackPressed();

                finish();
            }
        });

        TermsBottomSheetDialog tosDialog = new TermsBottomSheetDialog(PasswordActivity.this, true);

        tosDialog.setListener(new TermsBottomSheetDialog.TermsListener() {
            @Override
            public void onAgree() {

                speedDial.open();

                Handler handler = new Handler();

                handler.postDelayed(() -> collapseDial(speedDial), 1000);
            }

            @Override
            public void onDisagree() {

                onBackPressed();

                finish();
            }
        });

        // Both actions take their colors from theme attributes, falling back to white or black,
        // and their icon tint from the primary color.
        FabWithLabelView privacyAction = speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.buttonRefresh, R.drawable.baseline_privacy_tip_24)
                .setLabel(R.string.privacy_policy)
                .setLabelClickable(false)
                .setLabelClickable(true)
                .setFabBackgroundColor(MaterialColors.getColor(appContext, R.attr.colorSurface, Color.WHITE))
                .setLabelColor(MaterialColors.getColor(appContext, R.attr.colorOnSurface, Color.BLACK))
                .setLabelBackgroundColor(MaterialColors.getColor(appContext, R.attr.colorSurface, Color.WHITE))
                .setFabImageTintColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getTheme()))
                .create());

        ((LinearLayout.LayoutParams) privacyAction.getFab().getLayoutParams()).setMargins(0, 0, 16, 0);

        // Selecting the action closes the dial with animation before showing the dialog.
        privacyAction.setOnActionSelectedListener(it -> onPrivacyDialAction(speedDial, privacyDialog, it));

        FabWithLabelView tosAction = speedDial.addActionItem(new SpeedDialActionItem.Builder(R.id.button, R.drawable.ic_description_black_24dp)
                .setLabel(R.string.tos)
                .setLabelClickable(false)
                .setLabelClickable(true)
                .setFabBackgroundColor(MaterialColors.getColor(appContext, R.attr.colorSurface, Color.WHITE))
                .setLabelColor(MaterialColors.getColor(appContext, R.attr.colorOnSurface, Color.BLACK))
                .setLabelBackgroundColor(MaterialColors.getColor(appContext, R.attr.colorSurface, Color.WHITE))
                .setFabImageTintColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getTheme()))
                .create());

        ((LinearLayout.LayoutParams) tosAction.getFab().getLayoutParams()).setMargins(0, 0, 16, 0);

        // Same handling as the privacy action, but shows the terms bottom sheet.
        tosAction.setOnActionSelectedListener(it -> onTosDialAction(speedDial, tosDialog, it));

        // The dial starts open so the user sees both actions. The Handler is created on the main
        // thread in onCreate, so the collapse posted 1000 ms later runs on the UI.
        speedDial.open();

        Handler handler = new Handler();

        handler.postDelayed(() -> collapseDial(speedDial), 1000);
    }
}
