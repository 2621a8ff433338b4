/*
 * Shows the catalog layout with its toolbar as the action bar and up navigation enabled; the
 * floating button shows a long snackbar.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.rpulsaonline.app.R;

public class CatalogActivity extends BaseActivity {

    private static void showSnackbar(View view) {

        // Snackbar.make finds a suitable parent starting from the tapped button itself, so no
        // separate container view is needed.
        Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
            .setAction("Action", null).show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.catalog_activity);
        setSupportActionBar(findViewById(R.id.toolbar));

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(CatalogActivity::showSnackbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

}
