package com.w38s.qris;

import android.os.Bundle;

import com.rpulsaonline.app.R;
import com.w38s.BaseActivity;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qris_main_activity);
    }
}
