/*
 * PIN lock screen that compares the entered code with the "pin" intent extra. A missing or empty
 * pin finishes the screen before any layout is set. The input is sized to the pin's length, so
 * completion fires once that many characters are typed. A match hides the keyboard and finishes
 * the screen after 200 ms. A mismatch turns the input red, shakes an error chip, clears the input
 * at 500 ms and hides the chip at 1500 ms.
 */
package com.w38s;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import app.home.dialogs.AppAlertDialogBuilder;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.mukesh.OtpView;
import com.rpulsaonline.app.R;

public class PinActivity extends BaseActivity {

    /**
     * Assigned only after the pin check in onCreate, so it stays null if the screen finished
     * early.
     */
    OtpView otpView;

    /**
     * Resets the input after a wrong entry, restoring the primary text color and the normal item
     * background.
     */
    private void clearPin() {

        otpView.setText("");
        otpView.setTextColor(getResources().getColor(R.color.colorPrimary));
        otpView.setItemBackground(ContextCompat.getDrawable(appContext, R.drawable.otp_view));
    }

    private static void hideErrorChip(Chip error) {

        error.clearAnimation();
        error.setVisibility(View.GONE);
    }

    private void onPinEntered(String pin, Chip error, String text) {

        // Exact string comparison; for pin "1234", only "1234" unlocks.
        if (text.equals(pin)) {

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) imm.hideSoftInputFromWindow(otpView.getWindowToken(), 0);

            Handler handler = new Handler();

            // The 200 ms delay lets the keyboard hide before the screen finishes.
            handler.postDelayed(this::finish, 200);

        } else {

            otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            otpView.setItemBackground(ContextCompat.getDrawable(appContext, R.drawable.otp_view_error));

            Handler handler = new Handler();

            // The red state stays visible for 500 ms before clearPin resets it.
            handler.postDelayed(() -> clearPin(), 500);

            error.setVisibility(View.VISIBLE);
            error.startAnimation(AnimationUtils.loadAnimation(appContext, R.anim.shake));

            Handler handler2 = new Handler();

            // The chip hides at 1500 ms, after the input has already been cleared at 500 ms.
            handler2.postDelayed(() -> hideErrorChip(error), 1500);
        }
    }

    private void toggleMask(MaterialButton button, View v) {

        // The button's own label holds the state; the label is compared case-insensitively with
        // the "show" string to decide which way to toggle.
        if(button.getText().toString().equalsIgnoreCase(getString(R.string.show))){
            // A null masking character shows the typed digits in plain form.
            otpView.setMaskingChar(null);
            button.setText(R.string.hide);
        }else{
            otpView.setMaskingChar("●");
            button.setText(R.string.show);
        }
    }

    private void onCloseClick(View view) {
        ExitActivity.exit(appContext);
    }

    private void onReLoginClick(DialogInterface dialog, int which) {
        // Opens login without finishing this screen.
        startActivity(new Intent(appContext, LoginActivity.class));
    }

    private static void onCancelClick(DialogInterface dialog, int which) {
    }

    private void onForgotPinClick(View view) {

        new AppAlertDialogBuilder(appContext)
                .withTitleRes(R.string.forgot_pin)
                .setMessage(getString(R.string.reset_pin_message))
                .setPositiveButton(R.string.re_login, this::onReLoginClick)
                .setNegativeButton(R.string.cancel, PinActivity::onCancelClick)
                .show();
    }

    @Override
    public void onBackPressed() {

        // The guard covers a back press after onCreate finished early, when otpView was never set.
        if(otpView != null){

            otpView.requestFocus();

            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            // super is never called, so back never leaves this screen; it only refocuses the input
            // and toggles the soft keyboard.
            if(inputManager != null) inputManager.toggleSoftInput(2, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String pin = getIntent().getStringExtra("pin");

        if(pin == null || pin.isEmpty()){
            finish();
            return;
        }

        setContentView(R.layout.pin_view);

        if(getSupportActionBar() != null) getSupportActionBar().hide();

        findViewById(R.id.pinLayout).setVisibility(View.VISIBLE);

        Chip error = findViewById(R.id.error);

        otpView = findViewById(R.id.otp_view);
        // Matching the item count to the pin length makes completion fire exactly when a
        // full-length entry is typed.
        otpView.setItemCount(pin.length());
        otpView.requestFocus();

        otpView.setOtpCompletionListener(text -> onPinEntered(pin, error, text));

        MaterialButton maskButton = findViewById(R.id.maskButton);

        maskButton.setOnClickListener(view -> toggleMask(maskButton, view));

        findViewById(R.id.close).setOnClickListener(this::onCloseClick);

        findViewById(R.id.forgot_pin).setOnClickListener(this::onForgotPinClick);
    }
}
