package com.w38s;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mukesh.OtpView;
import com.rpulsaonline.app.R;

import app.config.PermissionConfig;
import app.home.dialogs.AppAlertDialogBuilder;
import app.home.dialogs.PrivacyPolicyDialog;
import app.home.dialogs.TermsBottomSheetDialog;
import dialogs.AlertHelper;

import dialogs.LoadingDialog;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;

/**
 * Login screen. The password field can be replaced once by an OTP code, and location may be
 * checked before the credentials are sent.
 */
public class LoginActivity extends BaseActivity {

    final int stateReady = 1;
    final int stateWaiting = 2;
    /**
     * Login-page location rules, loaded in onCreate from
     * session.getPermissions().locationRequest().
     */
    PermissionConfig.LocationPermission loginConfig;
    Chip errorChip;
    BottomSheetDialog otpDialog;
    OtpView otpView;
    LoadingDialog loadingDialog;
    /**
     * Used to open the system location settings. Its result re-runs the GPS check only when
     * locationRequested is stateReady.
     */
    ActivityResultLauncher settingsLauncher;
    ActivityResultLauncher permissionLauncher;
    /**
     * Set to stateReady when location settings are opened and never reset here, so every later
     * settings result re-checks GPS.
     */
    int locationRequested = 0;
    private TextInputEditText usernameInput;
    private TextInputEditText passwordInput;
    private TextInputLayout usernameLayout;
    private TextInputLayout passwordLayout;

    /**
     * OTP code to send in place of the typed password on the next submit. submitCredentials
     * consumes it, and while it is set validateInputs skips the password length check.
     */
    private String pendingPassword;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void hideErrorChip() {
        // The OTP sheet may have been cancelled in the meantime.
        if (errorChip == null) {
            return;
        }
        errorChip.clearAnimation();
        errorChip.setVisibility(View.GONE);
    }

    private void resetOtpView() {
        // The OTP sheet may have been cancelled in the meantime.
        if (otpView == null) {
            return;
        }
        otpView.setText("");
        otpView.requestFocus();
        otpView.setTextColor(getResources().getColor(R.color.colorPrimary));
        otpView.setItemBackground(ContextCompat.getDrawable(appContext, R.drawable.otp_view));
    }

    /**
     * Shows an error on the open OTP sheet. Nothing happens if the sheet was cancelled, since both
     * views are then null.
     */
    private void showOtpError(String error) {
        if (errorChip != null && otpView != null) {
            otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            otpView.setItemBackground(ContextCompat.getDrawable(appContext, R.drawable.otp_view_error));
            // The red digits are cleared after 500 ms so the user can type a new code, while the
            // chip stays up for 1500 ms.
            new Handler().postDelayed(this::resetOtpView, 500);
            errorChip.setText(error);
            errorChip.setVisibility(View.VISIBLE);
            // Start the shake animation
            Animation shakeAnimation = AnimationUtils.loadAnimation(appContext, R.anim.shake);
            errorChip.startAnimation(shakeAnimation);
            // Hide error view after 1500ms
            new Handler().postDelayed(this::hideErrorChip, 1500);
        }
    }

    private void showMessage(String message) {
        AlertHelper.show(appContext, message, false);
    }

    /**
     * Shows a bottom sheet that asks the user for the OTP code.
     *
     * @param method The OTP method key, or null to show the default message.
     * @param source The address the code was sent to, or null if unknown.
     */
    private void showOtpDialog(final String method, final String source) {
        // A method with no source uses otp_message_3. A config template for the method is only
        // looked up when a source is known.
        String message;
        // Prepare and display OTP request message
        if (method == null) {
            // Display a default message asking for OTP in case no method is specified
            message = getString(R.string.otp_message_1);
        } else if (source != null) {
            // If the source (email or phone) is provided, use the "otp_message_2" string.
            // Replace {SOURCE} with the actual source.
            message = getString(R.string.otp_message_2).replace("{SOURCE}", source);
            // The "otp" config object maps a method key to a message template. A matching entry
            // overrides otp_message_2, and both placeholders are filled with the same source.
            JSONObject otp = (JSONObject) session.getConfigValue("otp", new JSONObject());
            if (otp.has(method)) {
                try {
                    message = otp.getString(method)
                            .replace("{EMAIL}", source)
                            .replace("{PHONE_NUMBER}", source);
                } catch (JSONException e) {
                    // On a malformed entry the otp_message_2 text built above is kept.
                    e.getStackTrace();
                }
            }
        } else {
            // If no source is provided, use the "otp_message_3" string.
            // Replace {SOURCE} with the OTP method.
            message = getString(R.string.otp_message_3).replace("{SOURCE}", method);
        }
        // Create a new BottomSheetDialog to display the OTP request UI.
        otpDialog = new BottomSheetDialog(appContext);
        final View otpContent = View.inflate(appContext, R.layout.pin_view, null);
        // Make the OTP input layout visible.
        otpContent.findViewById(R.id.pinLayout).setVisibility(View.VISIBLE);
        // Hide the footer section (not needed for this view).
        otpContent.findViewById(R.id.footer).setVisibility(View.GONE);
        // Set the title text to indicate OTP request.
        final TextView title = otpContent.findViewById(R.id.title);
        title.setText(R.string.otp_code);
        // Set the message text to the generated message (instructions or information about the OTP).
        final TextView messageTextView = otpContent.findViewById(R.id.message);
        messageTextView.setText(message);
        messageTextView.setVisibility(View.VISIBLE);
        // Find and initialize the error chip (if needed).
        errorChip = otpContent.findViewById(R.id.error);
        // Initialize OTP input view.
        otpView = otpContent.findViewById(R.id.otp_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            otpView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }

        // The code is five characters long, and onOtpComplete fires once all five are entered.
        otpView.setItemCount(5);
        otpView.requestFocus();
        // A full code is not sent directly. It is stored and submitted by pressing the login
        // button.
        otpView.setOtpCompletionListener(this::onOtpComplete);
        MaterialButton maskButton = otpContent.findViewById(R.id.maskButton);
        maskButton.setOnClickListener(v -> toggleMaskedOtp(maskButton, v));
        View cancel = otpContent.findViewById(R.id.cancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(this::cancelOtp);
        // Back and outside touches cannot close the sheet, so only the cancel button (cancelOtp)
        // clears otpView and errorChip.
        otpDialog.setCancelable(false);
        otpDialog.setContentView(otpContent);
        // Sizing is done on show because the content only has a measured height once the sheet is
        // laid out.
        otpDialog.setOnShowListener(di -> configureOtpSheet(otpContent, di));
        otpDialog.show();
    }

    /**
     * Creates a touch listener that handles links within the provided TextView.
     *
     * @param link The TextView containing clickable links.
     * @return An OnTouchListener to handle link touches.
     */
    private View.OnTouchListener createLinkTouchListener(final TextView link) {
        // Returning true when no link is under the touch consumes the event. Returning false after
        // handling a link lets the view keep its default touch handling.
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View widget, MotionEvent event) {
                // Get the text of the TextView to process links.
                CharSequence text = link.getText();
                // Identify the offset of the text that was touched.
                int off = session.offsetForTouch(link, event.getX(), event.getY());
                // Get all URL spans at the touched offset.
                URLSpan[] spans = ((Spanned) text).getSpans(off, off, URLSpan.class);
                // Handle the link if found.
                if (spans.length > 0) {
                    // Check if the clicked link is for Terms of Service.
                    if (spans[0].getURL().equals("tos")) {
                        new TermsBottomSheetDialog(LoginActivity.this, true)
                                .setListener(new TermsBottomSheetDialog.TermsListener() {
                                    @Override
                                    public void onAgree() {
                                    }

                                    @Override
                                    public void onDisagree() {
                                        // Exit the app when the configuration requires it.
                                        if (loginConfig.getLoginPage().isRequired()) {
                                            ExitActivity.exit(appContext);
                                        }
                                    }
                                })
                                .show();
                        // Check if the clicked link is for Privacy Policy.
                    } else if (spans[0].getURL().equals("privacy-policy")) {
                        new PrivacyPolicyDialog(LoginActivity.this, true)
                                .setListener(new PrivacyPolicyDialog.PrivacyPolicyListener() {
                                    @Override
                                    public void onAgree() {
                                    }

                                    @Override
                                    public void onDisagree() {
                                        // Exit the app when the configuration requires it.
                                        if (loginConfig.getLoginPage().isRequired()) {
                                            ExitActivity.exit(appContext);
                                        }
                                    }
                                })
                                .show();
                    } else {
                        // For other URLs, handle the URL generically.
                        session.openLink(spans[0].getURL());
                    }
                } else {
                    // No link was touched; consume the event.
                    return true;
                }
                // Return false so the view keeps its default touch handling.
                return false;
            }
        };
    }

    /**
     * Submits the credentials entered in the form.
     */
    private void attemptLogin() {
        // Ask for the location first when the login page is configured to.
        if (loginConfig.getLoginPage().isEnabled()) {
            // The login continues in onPermissionResult. Returning here keeps the credentials from
            // being sent before the permission outcome is known.
            permissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
            return;
        }
        // Proceed with submitting the login credentials.
        submitCredentials();
    }

    /**
     * Called after the location permission is granted and again after returning from location
     * settings. Every branch ends in submitCredentials, an exit, or a settings round trip.
     */
    private void ensureLocationEnabled() {
        LocationManager locationManager = (LocationManager) appContext.getSystemService(LOCATION_SERVICE);
        if (locationManager == null) {
            // Without a LocationManager the location step is skipped and the login goes ahead.
            submitCredentials();
            return;
        }
        // Only the GPS provider counts. Network location being on does not pass this check.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // The configured message is HTML. Its links use the same "tos" and "privacy-policy"
            // keys handled by createLinkTouchListener.
            final String message = loginConfig.getGpsInactiveMessage();
            View dialogBody = View.inflate(appContext, R.layout.custom_alert_dialog_message, null);
            final TextView link = dialogBody.findViewById(R.id.message);
            link.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
            // Attach the custom touch listener to handle the link.
            link.setOnTouchListener(createLinkTouchListener(link));
            // Inform the users that location services are not enabled and prompt to open settings.
            new AppAlertDialogBuilder(appContext)
                    .setCancelable(false)
                    .withTitleRes(R.string.location_service)
                    .setView(dialogBody)
                    .setNegativeButton(R.string.cancel, this::onLocationCancel)
                    .setPositiveButton(R.string.open_settings, this::openLocationSettings)
                    .show();
        } else {
            // If location services are already enabled, display a loading dialog.
            LoadingDialog loc = new LoadingDialog.LoadingDialogBuilder(appContext)
                    .requestLocation(this, true)
                    .build();
            // The credentials are sent whenever the location dialog is dismissed, however it ends.
            loc.setOnDismissListener(this::onLocationDialogDismiss);
            loc.show();
        }
    }

    /**
     * Treats the user as logged in only when username, token and web_last_reg are all non-empty. A
     * fresh login in performLogin never sets web_last_reg here.
     */
    private void redirectIfLoggedIn() {
        // Check if the session values for username, token, and last registration details are set.
        if (!session.getUsername().isEmpty()  // Ensure username is not empty.
                && !session.getToken().isEmpty()    // Ensure account token is not empty.
                && !session.getPrefs().getString("web_last_reg", "").isEmpty()) {
            // Clears cached per-account state but keeps username and token, so StartupActivity can
            // continue the existing session.
            session.getPrefs().edit()
                    .remove("pref_use_pin_app")
                    .remove("pref_fingerprint")
                    .remove("show_privacy_policy")
                    .remove("web_last_reg")
                    .remove("qrcode_url")
                    .remove("pref_fingerprint")
                    .remove("balance_str")
                    .remove("user_name")
                    .remove("user_email")
                    .remove("last_numbers")
                    .apply();
            // Redirect the users to a different activity (or screen).
            finish();
            startActivity(new Intent(appContext, StartupActivity.class));
        }
    }

    /**
     * Reads the entered credentials and sends them to the server.
     * <p>
     * A pending OTP code, if any, is sent in place of the password and then cleared.
     * </p>
     */
    private void submitCredentials() {
        // Clears leftover field errors, since a submit from the OTP path or the location flow
        // skips validateInputs' error reset.
        usernameLayout.setErrorEnabled(false);
        passwordLayout.setErrorEnabled(false);
        final String password;
        // Get the credentials from the input fields.
        if (pendingPassword != null) {
            // Consumed before sending, so a failed OTP attempt falls back to the typed password
            // unless a new code is entered.
            password = pendingPassword;
            pendingPassword = null;
        } else {
            // requireNonNull throws if the field returns null text, which validateInputs already
            // checks on the normal path.
            password = Objects.requireNonNull(passwordInput.getText()).toString();
        }
        final String username = Objects.requireNonNull(usernameInput.getText()).toString();
        performLogin(username, password);
    }

    /**
     * Hides the keyboard and checks lengths. Both fields are checked so that both errors can show
     * at once.
     */
    private boolean validateInputs() {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
        boolean valid = true;
        final CharSequence username = usernameInput.getText();
        final CharSequence password = passwordInput.getText();
        // Check if the username field is empty or the length is not between 4 and 16 characters.
        if (username == null || username.length() < 4 || username.length() > 16) {
            usernameLayout.setErrorEnabled(true);
            valid = false;
            usernameLayout.setError(getString(R.string.error_username_length));
        }
        // Check if the password field is empty or the length is not between 5 and 32 characters.
        if (pendingPassword == null && (password == null || password.length() < 5 || password.length() > 32)) {
            passwordLayout.setErrorEnabled(true);
            valid = false;
            passwordLayout.setError(getString(R.string.password_length_helper));
        }
        return valid;
    }


    private void onLocationCancel(DialogInterface dialog, int which) {
        // When location is required, cancelling ends the app. Otherwise the login goes ahead
        // without location.
        if (loginConfig.getLoginPage().isRequired()) {
            ExitActivity.exit(appContext);
            return;
        }
        submitCredentials();
    }

    private void openLocationSettings(DialogInterface dialog, int which) {
        // Marks the settings round trip so onLocationSettingsResult checks GPS again on return.
        locationRequested = stateReady;
        settingsLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }


    private void onLocationDialogDismiss(DialogInterface dialog) {
        submitCredentials();
    }

    /**
     * The result code is ignored. The GPS state itself is checked again because the settings
     * screen returns no useful result.
     */
    private void onLocationSettingsResult(ActivityResult result) {
        if (locationRequested == stateReady) {
            ensureLocationEnabled();
        }
    }

    private void openRegister(View v) {
        startActivity(new Intent(appContext, RegisterActivity.class));
        finish();
    }



    /**
     * Presses the login button, which runs validateInputs again before the login attempt.
     */
    private static void clickButtonOnDismiss(MaterialButton button, DialogInterface dialog) {
        button.performClick();
    }




    /**
     * Same link handling as createLinkTouchListener, but it shows the dialogs built in onCreate,
     * whose decline closes this screen instead of exiting the app.
     */
    private boolean handleTosTouch(TextView link, TermsBottomSheetDialog termsBottomSheetDialog, PrivacyPolicyDialog privacyPolicyDialog, View widget, MotionEvent event) {
        CharSequence text = link.getText();
        int off = session.offsetForTouch(link, event.getX(), event.getY());
        URLSpan[] spans = ((Spanned) text).getSpans(off, off, URLSpan.class);
        if (spans.length > 0) {
            if (spans[0].getURL().equals("tos")) {
                termsBottomSheetDialog.show();
            } else if (spans[0].getURL().equals("privacy-policy")) {
                privacyPolicyDialog.show();
            } else {
                session.openLink(spans[0].getURL());
            }
        } else {
            // No link was touched; consume the event.
            return true;
        }
        // Return false so the view keeps its default touch handling.
        return false;
    }




    private void onPermissionCancel(DialogInterface dialog, int which) {
        if (loginConfig.getLoginPage().isRequired()) {
            ExitActivity.exit(appContext);
        } else {
            submitCredentials();
        }
    }

    /**
     * Opens this app's details page so the user can grant location. When location is required, the
     * app exits straight after, so no login is sent without it.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        Intent applicationSettings = new Intent();
        applicationSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        applicationSettings.addCategory(Intent.CATEGORY_DEFAULT);
        applicationSettings.setData(Uri.parse("package:" + appContext.getPackageName()));
        // NEW_TASK is needed because the start goes through appContext rather than the activity.
        applicationSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        applicationSettings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        applicationSettings.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        appContext.startActivity(applicationSettings);
        if (loginConfig.getLoginPage().isRequired()) {
            ExitActivity.exit(appContext);
        }
    }

    private void onPermissionResult(Map<String, Boolean> permissionResult) {
        // Only the fine-location entry is acted on, since that is the only permission requested.
        for (Map.Entry<String, Boolean> entry : permissionResult.entrySet()) {
            if (entry.getKey().equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (entry.getValue()) {
                    // Permission granted; proceed to check location service status.
                    ensureLocationEnabled();
                } else {
                    // Permission denied; inform the user based on the provided configuration.
                    final String message = loginConfig.getRejected();
                    // An empty rejection message skips the dialog and applies the required or
                    // optional rule at once.
                    if (!message.isEmpty()) {
                        // Inform the user that the permission is denied and guide them to settings.
                        View dialogBody = View.inflate(appContext, R.layout.custom_alert_dialog_message, null);
                        final TextView link = dialogBody.findViewById(R.id.message);
                        link.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(message));
                        // Attach the custom touch listener to handle the link.
                        link.setOnTouchListener(createLinkTouchListener(link));
                        // Show dialog with options to cancel or open settings.
                        new AppAlertDialogBuilder(appContext)
                                .setCancelable(false)
                                .withTitleRes(R.string.permission_request)
                                .setView(dialogBody)
                                .setNegativeButton(R.string.cancel, this::onPermissionCancel)
                                .setPositiveButton(R.string.open_permissions, this::openAppSettings)
                                .show();
                    } else {
                        if (loginConfig.getLoginPage().isRequired()) {
                            ExitActivity.exit(appContext);
                        } else {
                            // If no message is provided, continue with the login process.
                            submitCredentials();
                        }
                    }
                }
            }
        }
    }

    private void onUsernameFocusChange(View v, boolean hasFocus) {
        usernameLayout.setErrorEnabled(false);
    }

    private void onPasswordFocusChange(View v, boolean hasFocus) {
        passwordLayout.setErrorEnabled(false);
    }

    private void onLoginClick(View v) {
        // Validate the users's inputs before attempting to log in.
        if (validateInputs()) {
            // If inputs are valid, proceed with the login attempt.
            attemptLogin();
        }
    }

    private void openPasswordReset(View v) {
        startActivity(new Intent(appContext, PasswordActivity.class));
        finish();
    }



    private void clickLoginButton() {
        findViewById(R.id.button).performClick();
    }

    /**
     * Stores the code and, after a 200 ms delay, presses the login button so the normal
     * validate-and-submit path sends it as the password.
     */
    private void onOtpComplete(String otp) {
        pendingPassword = otp;
        new Handler().postDelayed(this::clickLoginButton, 200);
    }

    private void toggleMaskedOtp(MaterialButton maskButton, View v) {
        // The state is read from the button label: "show" means digits are hidden now. A null
        // masking character shows them.
        if (maskButton.getText().toString().equalsIgnoreCase(getString(R.string.show))) {
            otpView.setMaskingChar(null);
            maskButton.setText(R.string.hide);
        } else {
            otpView.setMaskingChar("\u25CF");
            maskButton.setText(R.string.show);
        }
    }

    /**
     * Nulling otpView first makes the next server response open a fresh sheet instead of showing
     * an error on this one.
     */
    private void cancelOtp(View v) {
        otpView = null;
        errorChip = null;
        otpDialog.dismiss();
    }

    private static void configureOtpSheet(View otpContent, DialogInterface di) {
        BottomSheetDialog dialog = (BottomSheetDialog) di;
        FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            // Peek height equals the content height, so the whole sheet shows without dragging.
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(otpContent.getHeight());
        }
        if (dialog.getWindow() != null) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Keeps the keyboard up and resizes the window so the code field stays visible above
            // it.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(final Bundle savedInstanceState) {
        // Call the superclass implementation to perform standard setup actions.
        super.onCreate(savedInstanceState);
        // Check if the user session is valid
        redirectIfLoggedIn();
        // Set the content view, which defines the UI components of this activity.
        setContentView(R.layout.login_activity_v2);
        // Must be set before any click or permission callback, all of which read loginConfig.
        loginConfig = session.getPermissions().locationRequest();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Launch handler activated when it return from settings
        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onLocationSettingsResult);
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionResult);
        // Apply a fade-in and fade-out transition when this activity is opened and closed.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Initialize the username input field from the layout.
        usernameInput = findViewById(R.id.username);
        // Get the parent layout of the username input field (TextInputLayout).
        usernameLayout = (TextInputLayout) usernameInput.getParent().getParent();
        // Initialize the password input field from the layout.
        passwordInput = findViewById(R.id.password);
        // Get the parent layout of the password input field (TextInputLayout).
        passwordLayout = (TextInputLayout) passwordInput.getParent().getParent();
        // Prefill the saved username.
        if (!session.getUsername().isEmpty()) {
            usernameInput.setText(session.getUsername());
        }
        // Set a focus change listener for the username input field.
        usernameInput.setOnFocusChangeListener(this::onUsernameFocusChange);
        // Set a focus change listener for the password input field.
        passwordInput.setOnFocusChangeListener(this::onPasswordFocusChange);
        // Initialize the login button from the layout.
        MaterialButton button = findViewById(R.id.button);
        // Set an onClick listener for the login button.
        button.setOnClickListener(this::onLoginClick);
        // Find and set the reset password
        findViewById(R.id.pwdButton).setOnClickListener(this::openPasswordReset);
        // Set an onClick listener for the register button.
        findViewById(R.id.btn_register).setOnClickListener(this::openRegister);
        // Log in with credentials passed in the intent.
        if (getIntent().getStringExtra("username") != null &&
                getIntent().getStringExtra("password") != null) {
            String name = getIntent().getStringExtra("username");
            String password = getIntent().getStringExtra("password");
            usernameInput.setText(name);
            passwordInput.setText(password);
            // Show a short wait dialog, then press the login button once it is dismissed.
            LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(this)
                    .setMessage(getString(R.string.please_wait_))
                    .setCancelable(false)
                    .build();
            dialog.setOnDismissListener(di -> clickButtonOnDismiss(button, di));
            dialog.show();
            // After 2 s the dismiss listener presses the login button, which validates and submits
            // the prefilled fields.
            new Handler().postDelayed(dialog::dismiss, 2000);
        }
        // Initialize the PrivacyPolicyDialog with the current activity context.
        PrivacyPolicyDialog privacyPolicyDialog = new PrivacyPolicyDialog(LoginActivity.this, true);
        // Set a listener to handle the privacy policy dialog actions.
        privacyPolicyDialog.setListener(new PrivacyPolicyDialog.PrivacyPolicyListener() {
            @Override
            public void onAgree() {
                // No action taken when the user agrees to the privacy policy.
                return;
            }

            @Override
            public void onDisagree() {
                // Declining closes this screen: onBackPressed finishes the activity and plays the
                // fade transition.
                onBackPressed();
                finish();
            }
        });
        // Initialize the Terms of Service (TOS) bottom sheet dialog.
        TermsBottomSheetDialog termsBottomSheetDialog = new TermsBottomSheetDialog(this, true);
        // Set listener for the TermsBottomSheetDialog to handle the users's agreement or disagreement.
        termsBottomSheetDialog.setListener(new TermsBottomSheetDialog.TermsListener() {
            @Override
            public void onAgree() {
                // No action taken when the user agrees to the terms.
                return;
            }

            @Override
            public void onDisagree() {
                onBackPressed();
                finish();
            }
        });
        final TextView link = findViewById(R.id.tosContent);
        // An HTML footer template. {APP_NAME} is filled in before parsing, and an empty value
        // hides the footer.
        final String message = (String) session.getConfigValue("login_bottom_message", "");
        if (!message.isEmpty()) {
            // If there is a message, set it to the TextView.
            final String content = message.replace("{APP_NAME}", getString(R.string.app_name));
            link.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(content));
            link.setVisibility(View.VISIBLE);
            // Set the TextView to make links clickable
            link.setOnTouchListener((widget, event) -> handleTosTouch(link, termsBottomSheetDialog, privacyPolicyDialog, widget, event));
        } else {
            // If there is no message, hide the TextView.
            link.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Check if the users is already logged in
        redirectIfLoggedIn();
    }

    private void performLogin(final String username, final String password) {

        // One loading dialog is reused across attempts. It is shown only if not already up, so a
        // repeated submit does not stack dialogs.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog.LoadingDialogBuilder(appContext)
                    .setMessage(getString(R.string.processing))
                    .setCancelable(false)
                    .build();
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        // Build the login endpoint URL from the session.
        final String url = session.getApiUrl("login");
        // Start from the session's default request parameters.
        Map<String, String> params = session.buildRequestParams();
        // Remove the auth_username from the parameters
        params.remove("auth_username");
        // Remove the auth_token from the parameters
        params.remove("auth_token");
        // Add the provided username to the parameters.
        params.put("username", username);
        // Add the provided password to the parameters.
        params.put("password", password);
        // Create an instance of ApiClient to send the request.
        ApiClient apiClient = new ApiClient(this);
        apiClient.request(url, params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String response) {
                // A request error keeps any open OTP sheet as it is and shows the message in an
                // alert.
                loadingDialog.dismiss();
                showMessage(response);
            }

            @Override
            public void onSuccess(final String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Check if the login attempt was successful or failed.
                    final boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        // The username is saved before the OTP step, so it is kept even if the OTP
                        // step never completes.
                        session.setUsername(username);
                        jsonObject = jsonObject.getJSONObject("results");
                        // Check if there is an OTP (One-Time Password) challenge in the response.
                        String otp = jsonObject.getString("otp");
                        // Check if there is an OTP value.
                        String otpvalue = null;
                        if (jsonObject.has("otp_value")) {
                            otpvalue = jsonObject.getString("otp_value");
                        }
                        // Proceed with the login process if no OTP is required.
                        if (otp.isEmpty()) {
                            // Remove these keys from the session preferences by clearing their values
                            session.getPrefs().edit()
                                    .remove("pref_use_pin_app")
                                    .remove("pref_fingerprint")
                                    .remove("show_privacy_policy")
                                    .remove("qrcode_url")
                                    .remove("balance_str")
                                    .remove("user_name")
                                    .remove("user_email")
                                    .remove("last_numbers")
                                    .apply();
                            // Save the authenticated token for future requests.
                            session.setToken(jsonObject.getString("token"));
                            // A fresh login clears the app PIN so the new session starts without
                            // the previous one.
                            session.setPinApp("");
                            // Dismiss the otp dialog
                            if (otpDialog != null && otpDialog.isShowing()) {
                                otpDialog.dismiss();
                            }
                            startActivity(new Intent(appContext, StartupActivity.class));
                            finish();
                        } else if (otpView == null) {
                            // OTP is required, show the OTP dialog for verification.
                            showOtpDialog(otp, otpvalue);
                        } else {
                            // OTP input was incorrect or empty, show an error message.
                            showOtpError(getString(R.string.wrong_otp_code));
                        }
                    } else {
                        // If login failed, extract the error message from the response.
                        final String results = jsonObject.getString("message");
                        // Check if the failure is due to OTP requirement or incorrect credentials.
                        if (results.contains("OTP")) {
                            // Handle OTP verification failure and prompt the users for OTP input.
                            if (otpView == null) {
                                showOtpDialog(null, null);
                            } else {
                                showOtpError(getString(R.string.wrong_otp_code));
                            }
                        } else if (otpView != null) {
                            // Display an error if the users entered an incorrect OTP.
                            showOtpError(getString(R.string.wrong_otp_code));
                        } else {
                            // Display the error message for incorrect username or password.
                            showMessage(results);
                        }
                    }
                } catch (JSONException err) {
                    // Missing or mistyped fields in the response end up here, and the parser's
                    // message is shown to the user.
                    showMessage(err.getMessage());
                }
            }
        });
    }
}
