/*
 * Shows a searchable product list in a RecyclerView whose sort order and column count are kept in
 * AppStore preferences. The products are put in the arguments bundle, read back in onCreateView,
 * sorted by price or name, and added one by one to a ProductAdapter that the search box filters.
 * The sort button flips the stored flag, re-sorts and refills the adapter. The layout button
 * switches between one and two columns and saves the choice under list_mode.
 */
package app.screens;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.rpulsaonline.app.R;

import java.util.ArrayList;
import java.util.Collections;

import app.adapters.ProductAdapter;

import app.config.AppStore;
import app.config.Product2;

import utils.ToastHelper;

public class OrderFragment extends Fragment {
    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    ProductAdapter adapter;
    Activity activity;
    ArrayList<Product2> items;
    ProductAdapter.ProductClickListener listener;
    AppStore prefs;
    private View rootView;

    public OrderFragment() {
        this(null, null, null);
    }

    public OrderFragment(Activity activity, ArrayList<Product2> items, ProductAdapter.ProductClickListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
        this.prefs = AppStore.getInstance(activity);
        // Items go into the arguments as well as the field, because onCreateView reads them back
        // from the arguments.
        setArguments(new Bundle());
        getArguments().putSerializable("items", items);
    }

    /**
     * Sorts items in place, by ascending price when sorting is enabled, otherwise by name. The
     * early return stops the name sort from replacing the price order.
     */
    private void sortItems() {
        if (prefs.isSortEnabled()) {
            Collections.sort(
                items,
                (product1, product2) -> compareByPrice(product1, product2)
            );
            return;
        }

        Collections.sort(
            items,
            (product1, product2) -> compareByName(product1, product2)
        );
    }

    /**
     * Setting empty text runs the search watcher, which clears the filter and hides the close
     * button.
     */
    private static void clearSearch(EditText search, View view) {
        search.setText("");
    }

    /**
     * The toast names the mode being switched to, so the message is picked from the flag before it
     * is flipped.
     */
    private void toggleSortOrder(EditText search, View view) {
        int message;
        if (prefs.isSortEnabled()) {
            message = R.string.sort_by_name;
            prefs.setSort(false);
        } else {
            message = R.string.sort_by_low_price;
            prefs.setSort(true);
        }

        ToastHelper.make(activity, getString(message), Toast.LENGTH_SHORT, ToastHelper.STYLE_INFO).show();

        sortItems();

        // The adapter is rebuilt from the freshly sorted items so the list follows the new order.
        adapter.clear();
        for (int i = 0; i < items.size(); i++) {
            adapter.addItem(items.get(i));
        }
        // Emptying the search lets the watcher reapply an empty filter over the refilled adapter.
        search.setText("");
    }

    // Switches between the two-column grid and the single-column list
    private void toggleLayoutMode(MaterialButton button, View view) {
        // The icon shows the mode a further tap would switch to, the same pairing onCreateView
        // uses.
        int buttonIcon;
        if (layoutManager.getSpanCount() == 2) {
            buttonIcon = R.drawable.ic_baseline_grid_view_24;
            layoutManager.setSpanCount(1);
            prefs.getPrefs().edit().putString("list_mode", "list").apply();
        } else {
            buttonIcon = R.drawable.ic_baseline_view_list_24;
            layoutManager.setSpanCount(2);
            prefs.getPrefs().edit().putString("list_mode", "grid").apply();
        }
        button.setIcon(ContextCompat.getDrawable(activity, buttonIcon));
    }

    /**
     * Returns the plain price difference; for example, 5000 and 2000 give 3000, so the cheaper
     * product sorts first.
     */
    private static int compareByPrice(Product2 product1, Product2 product2) {
        return product1.getPrice() - product2.getPrice();
    }

    private static int compareByName(Product2 product1, Product2 product2) {
        return product1.getName().compareTo(product2.getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The inflated view is cached and returned on later calls, so the adapter, sort and
        // listeners are set up once per instance.
        if (this.rootView != null) {
            return this.rootView;
        }
        this.rootView = inflater.inflate(R.layout.order_fragment_v2, parent, false);
        activity = requireActivity();
        // activity and items are re-read from the attached activity and the arguments bundle, not
        // taken from the constructor.
        items = (ArrayList<Product2>) requireArguments().getSerializable("items");

        recyclerView = rootView.findViewById(R.id.recyclerView);
        // A missing list_mode counts as grid and gives two columns; any other stored value gives
        // one.
        layoutManager = new GridLayoutManager(
            activity,
            prefs.getPrefs().getString("list_mode", "grid").equals("grid") ? 2 : 1
        );

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new ProductAdapter(activity);
        adapter.setListener(listener);

        sortItems();

        for (int i = 0; i < items.size(); i++) {
            adapter.addItem(items.get(i));
        }

        recyclerView.setAdapter(adapter);

        EditText searchText = rootView.findViewById(R.id.search);
        ImageButton closeButton = rootView.findViewById(R.id.close);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit filters by the whole current text, and the close button is visible
                // only while the box is non-empty.
                adapter.getFilter().filter(s.toString());
                closeButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });

        closeButton.setOnClickListener((view) -> clearSearch(searchText, view));
        rootView.findViewById(R.id.sort).setOnClickListener((view) -> toggleSortOrder(searchText, view));
        // The layout's second sort control is hidden on this screen.
        rootView.findViewById(R.id.sort2).setVisibility(View.GONE);

        MaterialButton layoutButton = rootView.findViewById(R.id.layout);
        layoutButton.setIcon(ContextCompat.getDrawable(
            activity,
            layoutManager.getSpanCount() == 2 ? R.drawable.ic_baseline_view_list_24 : R.drawable.ic_baseline_grid_view_24
        ));
        layoutButton.setOnClickListener((view) -> toggleLayoutMode(layoutButton, view));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the cached view is reused, a fresh layout pass is requested on resume.
        if (this.rootView != null) {
            this.rootView.requestLayout();
        }
    }
}
