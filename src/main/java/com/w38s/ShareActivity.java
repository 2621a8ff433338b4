/*
 * Renders a receipt from intent extras into a layout, captures that layout as a PNG and returns
 * where it was saved to the calling activity. onCreate fills in the logo, header, order fields,
 * one row per item and the optional payment and footer sections, then posts shareLayout so the
 * capture runs after layout. shareLayout draws the view into a bitmap and passes it to saveBitmap.
 * It then finishes with RESULT_OK and an "image_uri" extra, or with RESULT_CANCELED when no URI
 * comes back. saveBitmap writes through the MediaStore on Android 10 and later, and into a
 * package-named folder on external storage before that.
 */
package com.w38s;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rpulsaonline.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.config.AppStore;
import app.config.OrderDetail;

import utils.ToastHelper;

public class ShareActivity extends Activity {

    /**
     * Filled from the launching intent in onCreate; fileName is reused as the saved image's name.
     */
    String header;
    String footer;
    String fileName;
    String price;
    /**
     * Read from the "data" extra and dereferenced without a check, so the caller must supply it.
     */
    OrderDetail receipt;
    boolean printLogo;

    /**
     * Expects a laid-out view, since Bitmap.createBitmap throws when the width or height is zero.
     */
    private void shareLayout(LinearLayout layout) {

        layout.setDrawingCacheEnabled(true);

        // Allocates four bytes per pixel, so a 720x1280 view needs about 3.7 MB.
        Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(bitmap);
        layout.draw(c);
        layout.setDrawingCacheEnabled(false);

        Intent intent = new Intent();
        Uri photoURI = saveBitmap(fileName, bitmap);
        // The extra is set only when saving succeeded, so callers should read it only on
        // RESULT_OK.
        if (photoURI != null) intent.putExtra("image_uri", photoURI.toString());
        setResult(photoURI != null ? RESULT_OK : RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Returns a content URI on Android 10 and later, a bare file path wrapped as a Uri on older
     * versions, or null when the row, folder or stream cannot be created.
     */
    private Uri saveBitmap(String fileName, Bitmap bitmap) {
        Uri photoURI = null;
        FileOutputStream fos = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            // Places the image under Pictures/<package name> in shared storage.
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + getPackageName());
            // insert returns null when the row cannot be created, which leaves photoURI null.
            Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            if (imageUri != null) {
                try {
                    fos = (FileOutputStream) resolver.openOutputStream(imageUri);
                    if (fos != null) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                        fos.close();
                        photoURI = imageUri;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else {

            // Uses a folder named after the package at the root of external storage.
            File folder = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName());
            File file = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName() + "/" + fileName);


            boolean success = true;
            if (!folder.exists()) {
                success = folder.mkdir();
                if (!success) {
                    ToastHelper.make(getApplicationContext(), "Gagal membuat direktori.", Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                    return null;
                }

            }

            // Deletes any file with the same name first, so sharing the same fileName again
            // replaces the image.
            if (file.exists()) {
                file.delete();
            }


            try {
                fos = new FileOutputStream(file);
                // Parsing a plain path gives a Uri with no scheme.
                photoURI = Uri.parse(file.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        // The pre-Android 10 branch opens the stream without writing to it, so its PNG is written
        // here once both the stream and the URI are set.
        if (fos != null) {
            if (photoURI != null) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return photoURI;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        header = getIntent().getStringExtra("header");
        footer = getIntent().getStringExtra("footer");
        fileName = getIntent().getStringExtra("file_name");
        // Substituted for the "{HARGA}" placeholder in each item's value text.
        price = getIntent().getStringExtra("harga");
        // Defaults to false, which hides the logo view.
        printLogo = getIntent().getBooleanExtra("print_logo", false);
        receipt = (OrderDetail)getIntent().getSerializableExtra("data");

        setContentView(R.layout.transaction_details_share);
        AppStore.getInstance(this);

        ImageView imageView = findViewById(R.id.logo);
        if (printLogo) {
            imageView.setImageBitmap(AppStore.getInstance(this).getLogo(0));
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.header)).setText(header);
        ((TextView) findViewById(R.id.date)).setText(receipt.getOrderId());
        ((TextView) findViewById(R.id.title)).setText(receipt.getCustomerName());

        // Removes the subtitle row entirely when the phone is null or empty.
        if (receipt.getPhone() == null || receipt.getPhone().isEmpty()) {
            findViewById(R.id.subtitle).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.subtitle)).setText(receipt.getPhone());
        }

        LinearLayout content = findViewById(R.id.body);
        // Each item is a String[] with the label at index 0 and the value at index 1; for example,
        // "Rp {HARGA}" with price "10.000" becomes "Rp 10.000".
        for (int i = 0; i < receipt.getItems().size(); i++) {
            View view = View.inflate(this, R.layout.share_list, null);
            ((TextView) view.findViewById(R.id.text)).setText(((String[])receipt.getItems().get(i))[0]);
            ((TextView) view.findViewById(R.id.text2)).setText(((String[])receipt.getItems().get(i))[1].replace("{HARGA}", price));
            content.addView(view);
        }

        // A non-empty payment method shows the address as the label and the method as the value;
        // otherwise the whole row is hidden through its parent.
        if (!receipt.getPaymentMethod().isEmpty()) {
            ((TextView) findViewById(R.id.serialNumberLabel)).setText(receipt.getAddress());

            ((TextView) findViewById(R.id.sn)).setText(receipt.getPaymentMethod());
        } else {
            ((LinearLayout)findViewById(R.id.serialNumberLabel).getParent()).setVisibility(View.GONE);
        }
        // The footer extra must be non-null; an empty string hides the footer.
        if (!footer.isEmpty())
            ((TextView) findViewById(R.id.footer)).setText(footer);
        else
            findViewById(R.id.footer).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.message)).setText(receipt.getStatusLabel());

        // Only this content container is captured, not the whole screen.
        LinearLayout myView = findViewById(R.id.content);
        // Capture only after layout, once the view has its size
        myView.post(() -> shareLayout(myView));
    }


}
