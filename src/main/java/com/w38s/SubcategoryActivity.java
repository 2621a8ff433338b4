/*
 * Shows a searchable list or grid of categories passed in through the launching Intent, and opens
 * the tapped entry with MenuNavigator. onCreate reads the extras (title, categories, circle_icon,
 * animation, type) and builds a CategoryListAdapter over the list. Every edit in the search box is
 * pushed into the adapter's filter. Leaving by the toolbar or by back plays a right-side slide
 * transition. When the session's resolved host matches one of two fixed names, the options menu
 * also gets an icon that replaces this screen with HomeActivity.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.CategoryListAdapter;

import com.rpulsaonline.app.R;

import java.util.ArrayList;

import utils.MenuNavigator;

public class SubcategoryActivity extends BaseActivity {
    /**
     * Raw list read from the "categories" extra and handed straight to the adapter; its element
     * type is not checked here.
     */
    ArrayList categories;
    /**
     * Defaults to true when the extra is absent, and is passed on to MenuNavigator so the next
     * screen gets the same icon style.
     */
    boolean circleIcon;
    String animation;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Both extras are needed below, the title for the toolbar and search hint and the list for
        // the adapter, so a missing one sends the user back.
        if (getIntent().getStringExtra("title") == null || getIntent().getSerializableExtra("categories") == null) onBackPressed();
        categories = (ArrayList) getIntent().getSerializableExtra("categories");
        circleIcon = getIntent().getBooleanExtra("circle_icon", true);
        animation = getIntent().getStringExtra("animation");
        // Only the exact value "left" picks a custom enter transition; null becomes "none", and
        // that or any other value keeps the default.
        if (animation == null) animation = "none";
        if (animation.equals("left"))
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        setContentView(R.layout.subcategory_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("title"));
        toolbar.setNavigationOnClickListener(this::onNavigationBack);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Replaces the navigation listener set above once the action bar exists; both handlers
            // go back the same way.
            toolbar.setNavigationOnClickListener(view -> onNavigationBackAgain(view));
        }

        String type = getIntent().getStringExtra("type");
        // Only the exact string "grid" switches to grid mode, so null, "list" or "Grid" all give a
        // list.
        boolean isList = true;
        if (type != null && type.equals("grid"))
            isList = false;
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        CategoryListAdapter adapter = new CategoryListAdapter(categories, 0, circleIcon, isList);
        recyclerView.setLayoutManager(new LinearLayoutManager(appContext));
        if (! isList) {
            // Grid mode shows four items per row.
            recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(appContext));
            recyclerView.setPadding(0, 0, 0, 0);
        }
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        adapter.setListener(new CategoryListAdapter.ItemActionListener() {
            @Override
            public void onItemClick(int position) {
                // The item comes from the adapter, not from the categories field, so the lookup
                // uses whatever the adapter holds at that position.
                MenuNavigator.open(SubcategoryActivity.this, circleIcon, adapter.getItem(position), false);
            }

            @Override
            public void onMoreClick(int position) {
                // unused.
            }
        });

        EditText edittext = findViewById(R.id.search);
        edittext.setHint("Cari " + getIntent().getStringExtra("title"));
        ImageButton closeButton = findViewById(R.id.close);
        edittext.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // An empty string is also passed to the filter, and the close button shows only
                // while there is text.
                adapter.getFilter().filter(s.toString());
                closeButton.setVisibility((s.length() > 0) ? View.VISIBLE : View.GONE);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // Clearing the text fires afterTextChanged, which refilters with "" and hides the close
        // button again.
        closeButton.setOnClickListener(view -> clearText(edittext, view));
    }

    private void onNavigationBack(View view) {
        onBackPressed();
    }

    private void onNavigationBackAgain(View view) {
        onBackPressed();
    }

    private static void clearText(EditText edittext, View view) {
        edittext.setText("");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super so leaving slides out to the right, mirroring the left-in entry.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // resolveHost is compared by exact string, so any other host gets only the menu from
        // super.
        if (session.resolveHost().equals("alpha-store.example") || session.resolveHost().equals("beta-store.example")) {
            MenuItem openHome = menu.add(R.string.refresh);
            openHome.setIcon(R.drawable.ic_baseline_home_24_w);
            openHome.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            openHome.setOnMenuItemClickListener(this::openHome);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Opens HomeActivity and finishes this screen; returning true marks the click as handled.
     */
    private boolean openHome(MenuItem item) {
        Intent intent = new Intent(appContext, HomeActivity.class);
        startActivity(intent);
        finish();
        return true;
    }

}
