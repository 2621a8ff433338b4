/*
 * Shows a sign-up form, checks its fields on the device, gets a SafetyNet reCAPTCHA token when the
 * server has supplied a site key, and posts the form to the "register" endpoint. onCreate binds
 * the views, fetches the key from "register-terms" and hands off to setupRegisterForm, which wires
 * the watchers and the submit button. A submit runs validateFormAndSubmit, then
 * requestRegistration, verifyRecaptchaThenRegister, register and finally submitRegistration;
 * success opens LoginActivity. A separate location branch reads the two activity-result launchers
 * and the locationState flag to check GPS and permission results. Unless the config marks location
 * as required, that branch falls through to the same reCAPTCHA step.
 */
package com.w38s;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.rpulsaonline.app.R;

import java.util.Map;

import app.config.PermissionConfig;
import app.home.dialogs.AppAlertDialogBuilder;
import dialogs.AlertHelper;
import app.home.dialogs.PrivacyPolicyDialog;
import app.home.dialogs.TermsBottomSheetDialog;
import dialogs.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;
import utils.ToastHelper;

public class RegisterActivity extends BaseActivity {
    ApiClient api;
    TextInputEditText usernameInput;
    TextInputEditText emailInput;
    TextInputEditText phoneInput;
    TextInputEditText passwordInput;
    TextInputEditText refInput;
    TextInputEditText addressInput;
    TextInputEditText pinInput;
    TextInputLayout usernameLayout;
    TextInputLayout emailLayout;
    TextInputLayout phoneLayout;
    TextInputLayout passwordLayout;
    TextInputLayout refLayout;
    TextInputLayout addressLayout;
    TextInputLayout pinLayout;
    RelativeLayout tosLayout;
    MaterialButton submitButton;
    MaterialCheckBox tosCheckBox;
    /**
     * Set only by the asynchronous "register-terms" response; while it is null or empty, a submit
     * skips reCAPTCHA and sends an empty token.
     */
    String recaptchaKey;
    /**
     * Built once, on the first submit, and reused for later attempts.
     */
    LoadingDialog loadingDialog;
    final int stateWaiting = 1, stateIdle = 2;
    /**
     * Starts at 0, which matches neither constant; it becomes stateWaiting only when the location
     * settings screen is launched, so a result is acted on only after that launch.
     */
    int locationState = 0;
    PermissionConfig.LocationPermission config;
    /**
     * A non-empty prefillEmail fills and locks the email field; each token is sent under two
     * request keys, as an empty string when null.
     */
    String prefillEmail,phoneToken,emailToken;
    /**
     * Both launchers are registered in onCreate, which meets the rule that
     * registerForActivityResult must be called before the activity starts.
     */
    ActivityResultLauncher<Intent> locationSettingsLauncher;
    ActivityResultLauncher<String[]> permissionLauncher;



    /**
     * Goes straight to the reCAPTCHA step; no location check runs on this path.
     */
    private void requestRegistration() {
        verifyRecaptchaThenRegister();
    }

    /**
     * The token arrives asynchronously; because the listeners are bound to this activity, they are
     * removed if it stops before the task completes.
     */
    private void verifyRecaptchaThenRegister() {
        if (recaptchaKey != null && !recaptchaKey.isEmpty()) {
            SafetyNetClient client = SafetyNet.getClient(appContext);
            client.verifyWithRecaptcha(recaptchaKey)
                    .addOnSuccessListener(this,this::handleRecaptchaResponse)
                    .addOnFailureListener(this, this::handleRecaptchaError);
        } else register("");
    }

    /**
     * Shows the username, phone, email and password rows and hides address and ref, so those two
     * values are normally sent empty.
     */
    private void setupRegisterForm() {
        ((TextView) findViewById(R.id.title)).setText(R.string.registration);
        usernameLayout.setVisibility(View.VISIBLE);
        phoneLayout.setHint(R.string.phone_number);
        phoneLayout.setStartIconDrawable(R.drawable.ic_phone_black_24dp);
        ((TextView) findViewById(R.id.message)).setText(
                (String) session.getCustomMessage("register", getString(R.string.register_help))
        );
        submitButton.setText(R.string.register);
        phoneLayout.setVisibility(View.VISIBLE);
        emailLayout.setVisibility(View.VISIBLE);
        passwordLayout.setVisibility(View.VISIBLE);
        addressLayout.setVisibility(View.GONE);
        refLayout.setVisibility(View.GONE);
        // A prefilled email is also disabled, so the user cannot change it before submitting.
        if(prefillEmail!=null && !prefillEmail.isEmpty()){
            emailInput.setText(prefillEmail);
            emailInput.setEnabled(false);
        }
        refLayout.setVisibility(View.GONE);
        // Each watcher wipes its row's error on the next edit, so validation errors disappear as
        // soon as the user starts correcting them.
        usernameInput.addTextChangedListener(createErrorClearer(usernameLayout));
        emailInput.addTextChangedListener(createErrorClearer(emailLayout));
        phoneInput.addTextChangedListener(createErrorClearer(phoneLayout));
        passwordInput.addTextChangedListener(createErrorClearer(passwordLayout));
        addressInput.addTextChangedListener(createErrorClearer(addressLayout));
        pinInput.addTextChangedListener(createErrorClearer(pinLayout));
        refInput.addTextChangedListener(createErrorClearer(refLayout));
        submitButton.setOnClickListener(this::validateFormAndSubmit);
        // Referral text is forced to upper case and capped at 20 characters as it is typed.
        refInput.setFilters(new InputFilter[]{
                new InputFilter.AllCaps(),
                new InputFilter.LengthFilter(20)
        });
    }

    /**
     * With no LocationManager it skips straight to reCAPTCHA. With GPS off it shows a blocking
     * dialog offering Cancel or Settings. With GPS on it shows a loading dialog that requests a
     * location, and its dismissal continues to reCAPTCHA whatever the outcome.
     */
    private void checkLocationSettings() {
        LocationManager locationManager = (LocationManager) appContext.getSystemService(LOCATION_SERVICE);
        if (locationManager == null) {
            verifyRecaptchaThenRegister();
            return;
        }
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            /* gps inactive */
            String message = config.getGpsInactiveMessage();
            View dialogView = View.inflate(appContext, R.layout.custom_alert_dialog_message, null);
            TextView text = dialogView.findViewById(R.id.message);
            // The flagged fromHtml overload exists from API 24; older devices use the
            // single-argument form.
            text.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
            // Lets links inside the HTML message open the terms, the privacy policy or an external
            // URL.
            text.setOnTouchListener(createLinkTouchListener(text));
            new AppAlertDialogBuilder(appContext)
                    .setCancelable(false)
                    .withTitleRes(R.string.location_service)
                    .setView(dialogView)
                    .withButton(R.string.cancel, this::onLocationCancel)
                    .setPositiveButton(R.string.open_settings, this::onOpenLocationSettings).show();
        } else {
            LoadingDialog ldl = new LoadingDialog.LoadingDialogBuilder(appContext)
                    .requestLocation(this, true)
                    .build();
            ldl.setOnDismissListener(this::onLocationDialogDismissed);
            ldl.show();
        }
    }

    /**
     * A null or empty token shows an alert and stops; nothing is submitted and the submit button
     * is left as it was.
     */
    private void handleRecaptchaResponse(SafetyNetApi.RecaptchaTokenResponse result) {
        if (result.getTokenResult() != null && !result.getTokenResult().isEmpty()) {
            register(result.getTokenResult());
        } else {
            AlertHelper.show(appContext, getString(R.string.cannot_verify_request), false);
        }
    }

    /**
     * Play Services errors get the generic message; other exceptions show their own message when
     * they have one.
     */
    private void handleRecaptchaError(Exception e) {
        if (e instanceof ApiException) {
            AlertHelper.show(appContext, getString(R.string.cannot_verify_request), false);
        } else {
            String msg = e.getMessage();
            AlertHelper.show(appContext, msg != null ? msg : getString(R.string.cannot_verify_request), false);
        }
    }

    /**
     * Run 500 ms after the shake starts, so the TOS row is left without a lingering animation.
     */
    private void clearTosAnimation() {
        tosLayout.clearAnimation();
    }

    /**
     * Every check runs even after one fails, so all invalid rows show errors at once. Limits:
     * username 4–32 characters, email and phone at least 4, password 6–32, and the TOS box must be
     * ticked. For example, username "abc" (3 characters) fails; the email text is only
     * length-checked, not pattern-checked.
     */
    private void validateFormAndSubmit(View view) {
        boolean error = false;
        if (usernameInput.getText() == null || usernameInput.getText().length() < 4 || usernameInput.getText().length() > 32) {
            usernameLayout.setErrorEnabled(true);
            usernameLayout.setError(getString(R.string.error_username_length));
            error = true;
        }
        if (emailInput.getText() == null || emailInput.getText().length() < 4) {
            emailLayout.setErrorEnabled(true);
            emailLayout.setError(getString(R.string.error_email));
            error = true;
        }
        if (phoneInput.getText() == null || phoneInput.getText().length() < 4) {
            phoneLayout.setErrorEnabled(true);
            phoneLayout.setError(getString(R.string.error_phone));
            error = true;
        }
        if (passwordInput.getText() == null || passwordInput.getText().length() < 6 || passwordInput.getText().length() > 32) {
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getString(R.string.password_length_helper));
            error = true;
        }
        if (!tosCheckBox.isChecked()) {
            Animation shake = AnimationUtils.loadAnimation(appContext, R.anim.shake);
            tosLayout.startAnimation(shake);
            // A Handler built with no argument posts to the calling thread's looper, which here is
            // the main thread.
            new Handler().postDelayed(this::clearTosAnimation, 500);
            error = true;
        }
        if (!error) {
            requestRegistration();
        }
    }

    /**
     * When location is required, cancelling leaves the screen; otherwise registration goes ahead
     * without it.
     */
    private void onLocationCancel(DialogInterface dialog, int buttonId) {
        if (config.getRegisterPage().isRequired()) {
            onBackPressed();
            finish();
        } else verifyRecaptchaThenRegister();
    }

    private void onOpenLocationSettings(DialogInterface dialog, int buttonId) {
        // Set before launching, so onLocationSettingsResult knows to recheck once the user
        // returns.
        locationState = stateWaiting;
        locationSettingsLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private void onLocationDialogDismissed(DialogInterface dialog) {
        verifyRecaptchaThenRegister();
    }

    /**
     * Rechecks on return, so the GPS dialog appears again if the user came back without enabling
     * it.
     */
    private void onLocationSettingsResult(@NonNull ActivityResult result) {
        if (locationState == stateWaiting) {
            checkLocationSettings();
        }
    }

    /**
     * Same outcome as cancelling the GPS dialog: leave when location is required, else go on to
     * reCAPTCHA.
     */
    private void onPermissionCancel(DialogInterface dialog, int buttonId) {
        if (config.getRegisterPage().isRequired()) {
            onBackPressed();
            finish();
        } else verifyRecaptchaThenRegister();
    }

    /**
     * Opens this app's system details page. Because it is started from appContext,
     * FLAG_ACTIVITY_NEW_TASK is needed; the other two flags keep that page out of the back stack
     * and the recents list. When location is required, the registration screen closes behind it.
     */
    private void onOpenAppSettings(DialogInterface dialog, int buttonId) {
        Intent permsPage = new Intent();
        permsPage.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        permsPage.addCategory(Intent.CATEGORY_DEFAULT);
        permsPage.setData(Uri.parse("package:" + appContext.getPackageName()));
        permsPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        permsPage.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        permsPage.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        appContext.startActivity(permsPage);
        if (config.getRegisterPage().isRequired()) {
            onBackPressed();
            finish();
        }
    }

    /**
     * Only the ACCESS_FINE_LOCATION entry is acted on. If granted, it goes on to the GPS check; if
     * denied, it shows the configured rejection text. With no such text, it leaves when location
     * is required or else continues to reCAPTCHA.
     */
    private void onPermissionResult(Map<java.lang.String, java.lang.Boolean> perms) {
        for (Map.Entry<java.lang.String, java.lang.Boolean> entry : perms.entrySet()) {
            if (entry.getKey().equals(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (entry.getValue()) {
                    checkLocationSettings();
                } else {
                    String msgDeny = config.getRejected();
                    if (!msgDeny.isEmpty()) {
                        View dialogView = View.inflate(appContext, R.layout.custom_alert_dialog_message, null);
                        TextView text = dialogView.findViewById(R.id.message);
                        text.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(msgDeny, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(msgDeny));
                        text.setOnTouchListener(createLinkTouchListener(text));
                        new AppAlertDialogBuilder(appContext)
                                .setCancelable(false)
                                .withTitleRes(R.string.permission_request)
                                .setView(dialogView)
                                .withButton(R.string.cancel, this::onPermissionCancel)
                                .setPositiveButton(R.string.open_permissions, this::onOpenAppSettings).show();
                    } else if (config.getRegisterPage().isRequired()) {
                        onBackPressed();
                        finish();
                    } else verifyRecaptchaThenRegister();
                }
            }
        }
    }

    /**
     * Maps the touch point to a character offset and looks for a URLSpan there; "tos" and
     * "privacy-policy" open the dialogs built in onCreate, and any other URL is ignored. It
     * returns false over a link and true elsewhere, so touches away from links are consumed.
     */
    private boolean onTosTouch(TextView tos, TermsBottomSheetDialog termsDialog, PrivacyPolicyDialog privacyDialog, View v, MotionEvent event) {
        Spanned widget = (Spanned) tos.getText();
        int off = session.offsetForTouch(tos, event.getX(), event.getY());
        URLSpan[] urlSpan = widget.getSpans(off, off, URLSpan.class);
        if (urlSpan.length > 0) {
            switch (urlSpan[0].getURL()) {
                case "tos":
                    termsDialog.show();
                    break;
                case "privacy-policy":
                    privacyDialog.show();
                    break;
            }
            return false;
        }
        return true;
    }

    /**
     * The "animation" extra asks LoginActivity for a right-hand transition; this screen then
     * closes.
     */
    private void goToLogin(View v) {
        startActivity(new Intent(appContext, LoginActivity.class).putExtra("animation", "right"));
        finish();
    }

    private void submitRegistration(String recaptchaToken) {
        // Disabled to block repeat submits; the error paths below re-enable it, while success
        // leaves it off because the activity finishes.
        submitButton.setEnabled(false);
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog.LoadingDialogBuilder(appContext)
                    .setMessage(getString(R.string.processing))
                    .setCancelable(false)
                    .build();
        }
        if(!loadingDialog.isShowing()) loadingDialog.show();
        // Starts from the session's base parameters; an empty field contributes "" rather than
        // null.
        Map<String, String> param = session.buildRequestParams();
        param.put("username", usernameInput.getText() != null ? usernameInput.getText().toString() : "");
        param.put("email", emailInput.getText() != null ? emailInput.getText().toString() : "");
        // Phone is sent in its normalized local form, e.g. "628123456" becomes "08123456".
        param.put("phone", normalizePhone(phoneInput.getText() != null ? phoneInput.getText().toString() : ""));
        param.put("password", passwordInput.getText() != null ? passwordInput.getText().toString() : "");
        param.put("address", addressInput.getText() != null ? addressInput.getText().toString() : "");
        param.put("pin", pinInput.getText() != null ? pinInput.getText().toString() : "");
        // Always sent empty, whatever the referral field holds.
        param.put("ref", "");
        param.put("etoken",emailToken != null?emailToken:"");
        param.put("email_token",emailToken != null?emailToken:"");
        param.put("ptoken",phoneToken != null?phoneToken:"");
        param.put("phone_token",phoneToken != null?phoneToken:"");
        // Empty when no site key was available.
        param.put("token", recaptchaToken);
        api.request(session.getApiUrl("register"), param, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                loadingDialog.dismiss();
                submitButton.setEnabled(true);
                AlertHelper.show(appContext, message, false);
            }

            @Override
            public void onSuccess(String data) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(data);
                    // A missing "success" key throws JSONException and lands in the catch, which
                    // shows the exception text.
                    if (json.getBoolean("success")) {
                        // Clearing this preference after a successful sign-up lets the next screen
                        // decide again whether to show the privacy policy.
                        session.getPrefs().edit().remove("show_privacy_policy").apply();
                        ToastHelper.make(appContext, getString(R.string.registration_successfull), Toast.LENGTH_SHORT, ToastHelper.STYLE_SUCCESS).show();
                        Intent intent = new Intent(appContext, LoginActivity.class);
                        // The entered credentials travel to LoginActivity as intent extras.
                        intent.putExtra("username", param.get("username"));
                        intent.putExtra("password", param.get("password"));
                        startActivity(intent);
                        finish();
                    } else {
                        submitButton.setEnabled(true);
                        // Shows the server's "message"; if that key is missing, the catch below
                        // handles it.
                        AlertHelper.show(appContext, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    submitButton.setEnabled(true);
                    String errmsg = e.getMessage();
                    AlertHelper.show(appContext, errmsg != null ? errmsg : getString(R.string.cannot_verify_request), false);
                }
            }
        });
    }

    /**
     * Clears the error in afterTextChanged, which also fires on programmatic setText, such as the
     * username trimming watcher.
     */
    private TextWatcher createErrorClearer(TextInputLayout layoutForm) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                layoutForm.setError("");
                layoutForm.setErrorEnabled(false);
            }
        };
    }

    /**
     * Thin hand-off so both the reCAPTCHA and no-key paths reach the same submit code.
     */
    private void register(String recaptchaToken) {
        submitRegistration(recaptchaToken);
    }

    /**
     * Works like onTosTouch but builds a fresh dialog on each link hit. When location is required,
     * disagreeing exits the app through ExitActivity. Unknown URLs are passed to session.openLink.
     * It returns false on a link and true otherwise.
     */
    private View.OnTouchListener createLinkTouchListener(TextView tos) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Spanned widget = (Spanned) tos.getText();
                int off = session.offsetForTouch(tos, event.getX(), event.getY());
                URLSpan[] urlSpan = widget.getSpans(off, off, URLSpan.class);
                if (urlSpan.length > 0) {
                    Dialog dialog;
                    switch (urlSpan[0].getURL()) {
                        case "tos":
                            dialog = new TermsBottomSheetDialog(RegisterActivity.this, true)
                                    .setListener(new TermsBottomSheetDialog.TermsListener() {
                                        @Override
                                        public void onAgree() {}

                                        @Override
                                        public void onDisagree() {
                                            if (config.getRegisterPage().isRequired()) {
                                                ExitActivity.exit(appContext);
                                            }
                                        }
                                    });
                            break;
                        case "privacy-policy":
                            dialog = new PrivacyPolicyDialog(RegisterActivity.this, true)
                                    .setListener(new PrivacyPolicyDialog.PrivacyPolicyListener() {
                                        @Override
                                        public void onAgree() {}

                                        @Override
                                        public void onDisagree() {
                                            if (config.getRegisterPage().isRequired()) {
                                                ExitActivity.exit(appContext);
                                            }
                                        }
                                    });
                            break;
                        default:
                            session.openLink(urlSpan[0].getURL());
                            return false;
                    }
                    dialog.show();
                    return false;
                }
                return true;
            }
        };
    }

    // Keeps digits and dots, then turns a leading "628" country prefix into the local "08" form
    public String normalizePhone(String phone) {
        if(!phone.isEmpty()) {
            // Strips everything except digits and dots, e.g. "+62 812-3456" → "628123456" →
            // "08123456"; empty input is returned unchanged.
            phone = phone.replaceAll("[^\\d.]", "");
            if(phone.length() >= 3) {
                if(phone.startsWith("628"))
                    phone = "08" + phone.substring(3);
            }
        }
        return phone;
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        // Fade transition matching the one applied when this screen opens.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read first because the location and permission callbacks all consult it.
        config = session.getPermissions().locationRequest();
        locationSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onLocationSettingsResult);
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionResult);
        api = new ApiClient(this);
        setContentView(R.layout.register_activity_v2);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        TermsBottomSheetDialog termsDialog;
        // In both dialogs built here, disagreeing sends the user to LoginActivity and closes
        // registration; agreeing does nothing.
        PrivacyPolicyDialog privacyDialog = new PrivacyPolicyDialog(this, true);
        privacyDialog.setListener(new PrivacyPolicyDialog.PrivacyPolicyListener() {
            @Override
            public void onAgree() {}

            @Override
            public void onDisagree() {
                startActivity(
                        new Intent(appContext, LoginActivity.class)
                                .putExtra("animation", "right")
                );
                finish();
            }
        });
        (termsDialog = new TermsBottomSheetDialog(this, true)).setListener(new TermsBottomSheetDialog.TermsListener() {
            @Override
            public void onAgree() {}

            @Override
            public void onDisagree() {
                startActivity(
                        new Intent(appContext, LoginActivity.class)
                                .putExtra("animation", "right")
                );
                finish();
            }
        });
        /*
         * tos
         */
        TextView tos = findViewById(R.id.tosContent);
        tos.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(getString(R.string.reg_tos_help), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(getString(R.string.reg_tos_help)));
        tosLayout = findViewById(R.id.tosLayout);
        tosCheckBox = findViewById(R.id.tosCheckBox);
        // Passes the prebuilt dialogs into onTosTouch so each link tap reuses the same instances.
        tos.setOnTouchListener((v, event) -> RegisterActivity.this.onTosTouch(tos, termsDialog, privacyDialog, v, event));
        /*
         * set input and field
         */
        (usernameInput = findViewById(R.id.username)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                usernameInput.removeTextChangedListener(this);
                usernameInput.setText(s.toString().trim());
                if(usernameInput.getText() != null) usernameInput.setSelection(usernameInput.getText().length());
                usernameInput.addTextChangedListener(this);
            }
        });
        // Each layout is found two parents above its input, relying on TextInputLayout wrapping
        // the field in an inner container; any other structure makes the cast throw
        // ClassCastException.
        usernameLayout = (TextInputLayout) usernameInput.getParent().getParent();

        addressLayout = (TextInputLayout) ((addressInput = findViewById(R.id.address)).getParent().getParent());
        pinLayout = (TextInputLayout) ((pinInput = findViewById(R.id.pin)).getParent().getParent());
        phoneLayout = (TextInputLayout) ((phoneInput = findViewById(R.id.phoneNumber)).getParent().getParent());
        emailLayout = (TextInputLayout) ((emailInput = findViewById(R.id.email)).getParent().getParent());
        passwordLayout = (TextInputLayout) ((passwordInput = findViewById(R.id.password)).getParent().getParent());
        refLayout = (TextInputLayout) ((refInput = findViewById(R.id.ref)).getParent().getParent());
        submitButton = findViewById(R.id.button);

        // Host-specific hint overrides; other hosts keep the layout's hints.
        if (session.resolveHost().equals("partner-one.example")) usernameLayout.setHint("Nama (Tanpa Spasi & Simbol)");
        if(session.resolveHost().equals("partner-two.example")) refLayout.setHint("Referral (Opsional)");
        // setDefaultFocusHighlightEnabled exists only from API 26.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            phoneInput.setDefaultFocusHighlightEnabled(false);
            passwordInput.setDefaultFocusHighlightEnabled(false);
        }
        // Errors are ignored, so recaptchaKey stays null and registration proceeds without a
        // token. On success the terms dialog's spinner is hidden; if "recaptcha_key" is absent,
        // the key also stays null.
        api.request(session.getApiUrl("register-terms"), session.buildRequestParams(), new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {}

            @Override
            public void onSuccess(String data) {
                termsDialog.getDialogView().findViewById(R.id.progressLayout).setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(data);
                    recaptchaKey = json.getString("recaptcha_key");
                } catch (JSONException err) {}
            }
        });
        findViewById(R.id.btn_login).setOnClickListener(this::goToLogin);
        // Shows the form and hides the "regStepWaEmail" step view before the form is configured.
        findViewById(R.id.form).setVisibility(View.VISIBLE);
        findViewById(R.id.regStepWaEmail).setVisibility(View.GONE);
        setupRegisterForm();
    }
}
