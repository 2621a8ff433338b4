package com.w38s;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.rpulsaonline.app.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import dialogs.AlertHelper;
import dialogs.LoadingDialog;
import utils.ApiClient;
import utils.ToastHelper;

public class KtpVerificationActivity extends BaseActivity {

    String image;
    ImageView imageView;
    final ActivityResultLauncher<String> pickImage =
        registerForActivityResult(new ActivityResultContracts.GetContent(), this::onImagePicked);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ktp_verification_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.ktp_verification);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        imageView = findViewById(R.id.image);
        findViewById(R.id.pick).setOnClickListener(v -> pickImage.launch("image/*"));
        TextInputEditText nik = findViewById(R.id.nik);
        findViewById(R.id.button).setOnClickListener(v -> submit(String.valueOf(nik.getText())));
    }

    private void onImagePicked(Uri uri) {
        if (uri == null) return;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            image = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            imageView.setImageBitmap(bitmap);
        } catch (IOException | NullPointerException e) {
            AlertHelper.show(appContext, "Foto KTP tidak dapat dibaca", false);
        }
    }

    private void submit(String nik) {
        if (image == null) {
            AlertHelper.show(appContext, "Pilih foto KTP terlebih dahulu", false);
            return;
        }
        Map<String, String> params = session.buildRequestParams();
        params.put("nik", nik);
        params.put("image", image);
        LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(appContext)
            .setMessage(getString(R.string.processing))
            .setCancelable(false)
            .build();
        dialog.show();
        new ApiClient(this).request(session.getApiUrl("verify-ktp"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        ToastHelper.make(appContext, json.getString("message"), Toast.LENGTH_LONG, ToastHelper.STYLE_SUCCESS).show();
                        finish();
                    } else {
                        AlertHelper.show(appContext, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    AlertHelper.show(appContext, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String message) {
                dialog.dismiss();
                AlertHelper.show(appContext, message, false);
            }
        });
    }
}
