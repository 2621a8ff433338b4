/*
 * Closes itself as soon as it is created; the options menu adds only a placeholder item.
 */
package com.w38s;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.rpulsaonline.app.R;

public class DepositActivityV2 extends BaseActivity {

    int pageNumber = 1;
    int pageOffset = 0;
    boolean enabled = true;
    int pageSize = 1;
    int retryCount = 0;
    int lastPosition = 0;

    MenuItem menuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back handling and `finish()` end the activity before any layout is set.
        onBackPressed();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menuItem = menu.add(R.string.dot3);
        menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setCheckable(false);

        return super.onCreateOptionsMenu(menu);
    }
}
