package com.w38s.settings;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.mukesh.OtpView;
import com.rpulsaonline.app.R;
import com.w38s.BaseActivity;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import dialogs.AlertHelper;
import dialogs.LoadingDialog;
import utils.ApiClient;
import utils.ToastHelper;

public class EditPinActivity extends BaseActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_pin_activity);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        toolbar.setNavigationOnClickListener(this::onNavigateBack);

        ((TextView) findViewById(R.id.helper)).setText(
                (String) session.getConfigValue("edit_pin_helper", getString(R.string.edit_pin_helper))
        );
        final MaterialButton button = findViewById(R.id.button);
        button.setEnabled(false);
        final OtpView pinView = findViewById(R.id.otp_view);
        pinView.setItemCount(session.getMaxPinLength());
        pinView.requestFocus();
        pinView.setOnEditorActionListener((textView, actionId, keyEvent) -> onPinEditorAction(
                button, pinView, textView, actionId, keyEvent
        ));
        pinView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}

            @Override
            public void afterTextChanged(final Editable editable) {
                button.setEnabled(editable.toString().length() >= 4);
            }
        });

        final MaterialButton maskButton = findViewById(R.id.maskButton);
        maskButton.setOnClickListener(v -> toggleMaskVisibility(maskButton, pinView, v));
        button.setOnClickListener(v -> onSubmitClick(pinView, v));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    private void onNavigateBack(final View view) {
        onBackPressed();
    }

    private boolean onPinEditorAction(final MaterialButton button, final OtpView pinView, final TextView textView, final int actionId, final KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE && button.isEnabled()) {
            changePin("", pinView.getText() != null ? pinView.getText().toString() : "", "");
        }

        return false;
    }

    private void toggleMaskVisibility(final MaterialButton button, final OtpView pinView, final View v) {
        if (button.getText().toString().equalsIgnoreCase(getString(R.string.show))) {
            pinView.setMaskingChar(null);
            button.setText(R.string.hide);
        } else {
            pinView.setMaskingChar("\u25CF");
            button.setText(R.string.show);
        }
    }

    private void onSubmitClick(final OtpView pinView, final View v) {
        changePin("", pinView.getText() != null ? pinView.getText().toString() : "", "");
    }

    private void changePin(String oldPin, String newPin, String otpCode) {
        if (session.getUsername().equals("demo")) {
            ToastHelper.make(
                    appContext,
                    getString(R.string.demo_account_forbidden),
                    Toast.LENGTH_SHORT,
                    ToastHelper.STYLE_ERROR
            ).show();
        } else if (newPin == null || newPin.length() < 4 || newPin.length() > 6) {
            ToastHelper.make(
                    appContext,
                    getString(R.string.err_pin),
                    Toast.LENGTH_SHORT,
                    ToastHelper.STYLE_ERROR
            ).show();
        } else {
            final LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(appContext)
                    .setMessage(getString(R.string.processing))
                    .setCancelable(false)
                    .build();
            dialog.show();
            Map<String, String> params = session.buildRequestParams();
            params.put("old_pin", oldPin);
            params.put("new_pin", newPin);
            params.put("otp_code", otpCode);

            final ApiClient api = new ApiClient(this);

            api.request(session.getApiUrl("change-pin"), params, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    dialog.dismiss();

                    try {
                        final JSONObject jsonResponse = new JSONObject(response);

                        if (jsonResponse.getBoolean("success")) {
                            if (otpCode.isEmpty()) {
                                showOtpDialog(newPin, jsonResponse.getString("message"));
                                return;
                            }
                            ToastHelper.make(
                                    appContext,
                                    getString(R.string.change_pin_success),
                                    Toast.LENGTH_SHORT,
                                    ToastHelper.STYLE_SUCCESS
                            ).show();
                            onBackPressed();
                        } else {
                            AlertHelper.show(appContext, jsonResponse.getString("message"), false);
                        }
                    } catch (JSONException e) {
                        AlertHelper.show(appContext, Objects.requireNonNull(e.getMessage()), false);
                    }
                }

                @Override
                public void onError(String error) {
                    dialog.dismiss();

                    if (error != null) {
                        AlertHelper.show(appContext, error, false);
                    }
                }
            });
        }
    }

    private void showOtpDialog(String newPin, String text) {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(appContext);
        final View sheetView = View.inflate(appContext, R.layout.pin_view, null);
        final View pinLayout = sheetView.findViewById(R.id.pinLayout);
        pinLayout.setVisibility(View.VISIBLE);
        ((TextView) sheetView.findViewById(R.id.title)).setText(R.string.otp_code);
        final View footer = sheetView.findViewById(R.id.footer);
        footer.setVisibility(View.GONE);

        final TextView message = sheetView.findViewById(R.id.message);
        message.setVisibility(View.VISIBLE);
        message.setText(text);

        final OtpView otpView = sheetView.findViewById(R.id.otp_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            otpView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }
        otpView.setItemCount(
                session.resolveHost().equals("vendor.example")
                        ? 6 : (int) session.getConfigValue("max_pin_length", 4)
        );
        otpView.requestFocus();
        otpView.setOtpCompletionListener(otp -> scheduleDismissAndSubmit(
                mBottomSheetDialog, newPin, otp
        ));
        otpView.setOnEditorActionListener((textView, actionId, keyEvent) -> onSheetEditorAction(
                otpView, mBottomSheetDialog, newPin, textView, actionId, keyEvent
        ));

        final MaterialButton maskButton = sheetView.findViewById(R.id.maskButton);
        maskButton.setOnClickListener(v -> toggleMaskVisibilityInSheet(maskButton, otpView, v));

        final TextView cancel = sheetView.findViewById(R.id.cancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(v -> dismissSheet(mBottomSheetDialog, v));
        mBottomSheetDialog.setCancelable(false);
        mBottomSheetDialog.setContentView(sheetView);
        mBottomSheetDialog.setOnShowListener(dialogInterface -> configureSheet(sheetView, dialogInterface));
        mBottomSheetDialog.show();
    }

    private void scheduleDismissAndSubmit(final BottomSheetDialog mBottomSheetDialog, final String newPin, final String otp) {
        new Handler().postDelayed(
                () -> dismissAndSubmit(
                        mBottomSheetDialog, newPin, otp
                ), 200L
        );
    }

    private void dismissAndSubmit(final BottomSheetDialog mBottomSheetDialog, final String newPin, final String otp) {
        mBottomSheetDialog.dismiss();
        changePin("", newPin, otp);
    }

    private boolean onSheetEditorAction(final OtpView otpView, final BottomSheetDialog mBottomSheetDialog, final String newPin, final TextView textView, final int actionId, final KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE && otpView.getText() != null && otpView.getText().length() >= 4) {
            mBottomSheetDialog.dismiss();
            changePin("", newPin, otpView.getText().toString());

            return true;
        }

        return false;
    }

    private void toggleMaskVisibilityInSheet(final MaterialButton button, final OtpView otpView, final View v) {
        if (button.getText().toString().equalsIgnoreCase(getString(R.string.show))) {
            otpView.setMaskingChar(null);
            button.setText(R.string.hide);
        } else {
            otpView.setMaskingChar("\u25CF");
            button.setText(R.string.show);
        }
    }

    private static void dismissSheet(final BottomSheetDialog mBottomSheetDialog, final View v) {
        mBottomSheetDialog.dismiss();
    }

    private static void configureSheet(final View sheetView, final DialogInterface dialogInterface) {
        final BottomSheetDialog d = ((BottomSheetDialog) dialogInterface);
        final FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);

        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(sheetView.getHeight());
        }

        if (d.getWindow() != null) {
            d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
