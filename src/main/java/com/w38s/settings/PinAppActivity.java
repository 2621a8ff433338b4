package com.w38s.settings;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.mukesh.OtpView;
import com.rpulsaonline.app.R;
import com.w38s.BaseActivity;

import utils.ToastHelper;

public class PinAppActivity extends BaseActivity {

    OtpView pinView;
    TextView helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_pin_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.pin_app);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        helper = findViewById(R.id.helper);
        helper.setText("Masukkan PIN untuk mengunci aplikasi, atau kosongkan untuk menonaktifkan kunci.");
        pinView = findViewById(R.id.otp_view);
        pinView.setItemCount(session.getMaxPinLength());
        pinView.requestFocus();
        MaterialButton maskButton = findViewById(R.id.maskButton);
        maskButton.setOnClickListener(v -> toggleMask(maskButton));
        findViewById(R.id.button).setOnClickListener(v -> onPinEntered(String.valueOf(pinView.getText())));
        CompoundButton serverPin = findViewById(R.id.serverPin);
        serverPin.setChecked(session.getPrefs().getBoolean("pref_use_pin_app", false));
        serverPin.setOnCheckedChangeListener((button, checked) -> session.getPrefs().edit().putBoolean("pref_use_pin_app", checked).apply());
    }

    private void toggleMask(MaterialButton button) {
        if (button.getText().toString().equalsIgnoreCase(getString(R.string.show))) {
            pinView.setMaskingChar(null);
            button.setText(R.string.hide);
        } else {
            pinView.setMaskingChar("\u25CF");
            button.setText(R.string.show);
        }
    }

    void onPinEntered(String pin) {
        if (!pin.isEmpty() && pin.length() != session.getMaxPinLength()) {
            ToastHelper.make(appContext, getString(R.string.err_pin), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
            return;
        }
        session.setPinApp(pin);
        ToastHelper.make(appContext, pin.isEmpty() ? "Kunci aplikasi dinonaktifkan" : "PIN aplikasi disimpan",
            Toast.LENGTH_SHORT, ToastHelper.STYLE_SUCCESS).show();
        finish();
    }
}
