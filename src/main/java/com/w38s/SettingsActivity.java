package com.w38s;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.rpulsaonline.app.R;

import app.config.Account;
import app.screens.SettingsFragment;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.container, new SettingsFragment(this, (Account) getIntent().getSerializableExtra("account"), getIntent().getStringExtra("settings")))
            .commit();
    }
}
