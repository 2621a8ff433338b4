/*
 * Builds a home-screen product list that switches between a grid with images and a list without
 * them, filled from one API request for at most ten product ids. bind() chooses the layout manager
 * from the stored image setting, sets up tap handlers, and adds a view-more button when there are
 * more than ten ids. It then sends the request; the callback parses each returned voucher straight
 * into the adapter. toggleImage swaps the layout manager and the adapter mode together. A failed
 * request, a false status flag or a parse error hides the section.
 */
package app.home.sections;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.button.MaterialButton;
import com.rpulsaonline.app.R;
import com.w38s.ProductChoicesActivity;
import com.w38s.ProductDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.adapters.GridProductAdapter;
import app.adapters.HomeSectionBuilder;
import app.config.Product2;
import app.home.dialogs.Checkout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;
import utils.ToastHelper;

public class ProductVerticalSection {
    /**
     * Input for one section. products holds the ids to request and starts empty; checkoutListener
     * may stay null, in which case buy taps never advance a checkout.
     */
    public static class VerticalSectionData {
        public String title;
        public Checkout.CheckoutListener checkoutListener;
        public List products;
        
        public VerticalSectionData() {
            this.products = new ArrayList<>();
        }
    }
    
    public final View root;
    public final VerticalSectionData section;
    public final HomeSectionBuilder pageContext;
    private final TextView titleView;
    private final RecyclerView recyclerView;
    private final ShimmerFrameLayout shimmerLayout;
    private final ImageButton showHideButton;
    private final MaterialButton viewMoreButton;
    
    public ProductVerticalSection(HomeSectionBuilder builder, VerticalSectionData data) {
        this.pageContext = builder;
        this.section = data;
        this.root = View.inflate(builder.activity, R.layout.main_content_product_vertical, null);
        
        this.titleView = root.findViewById(R.id.title);
        this.recyclerView = root.findViewById(R.id.recyclerView);
        this.shimmerLayout = root.findViewById(R.id.shimmer);
        this.showHideButton = root.findViewById(R.id.showHideImage);
        this.viewMoreButton = root.findViewById(R.id.viewMore);
    }
    
    public ProductVerticalSection bind() {
        ApiClient client = new ApiClient(pageContext.activity);
        
        titleView.setText(section.title);
        // The first layout manager follows the stored image setting, so the grid appears only when
        // images are shown.
        recyclerView.setLayoutManager(
            pageContext.dataSource.createProductLayoutManager(
                pageContext.dataSource.shouldShowProductImage()
            )
        );
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        
        final GridProductAdapter adapter = new GridProductAdapter(pageContext.activity);
        adapter.setListener(new GridProductAdapter.ProductListener() {
            @Override
            public void onProductClick(int position) {
                Intent intent = new Intent(
                    pageContext.activity, 
                    ProductDetailsActivity.class
                );
                // The adapter item at the tapped position is sent to the details screen as the
                // "productModel" extra.
                intent.putExtra("productModel", adapter.getItem(position));
                pageContext.activity.startActivity(intent);
            }
            
            @Override
            public void onBuyClick(int position) {
                // Checkout starts with no phone number and no customer id, and advances only when
                // the section supplies a listener.
                Checkout checkout = new Checkout(pageContext.activity);
                checkout.setVoucher(adapter.getItem(position));
                checkout.setPhoneNumber(null);
                checkout.setCustomerId(null);
                
                if (section.checkoutListener != null) {
                    checkout.setListener(section.checkoutListener);
                    checkout.advance();
                }
            }
        });
        
        recyclerView.setAdapter(adapter);
        
        // The image toggle is offered only when the data source allows it; otherwise the button is
        // set to GONE.
        if (pageContext.dataSource.shouldShowProductImageButton()) {
            showHideButton.setOnClickListener(view -> toggleImage(adapter, view));
        } else {
            showHideButton.setVisibility(View.GONE);
        }
        
        // Only the first ten ids are joined into the request, each with a comma in front: ids 3
        // and 8 give ",3,8".
        StringBuilder productIds = new StringBuilder();
        for (int i = 0; i < section.products.size(); i++) {
            if (i >= 10) break;
            productIds.append(",").append(section.products.get(i));
        }
        
        // The view-more button stays hidden unless there are more than ten ids, so with exactly
        // ten it never appears. Its label replaces {NAME} with the lower-cased title, so a title
        // "Pulsa" puts "pulsa" in the text.
        if (section.products.size() > 10) {
            viewMoreButton.setText(
                pageContext.activity.getString(R.string.view_more)
                    .replace("{NAME}", section.title.toLowerCase())
            );
            viewMoreButton.setVisibility(View.VISIBLE);
            viewMoreButton.setOnClickListener(view -> openChoices(view));
        }
        
        Map params = pageContext.dataSource.buildRequestParams();
        params.put("requests[vouchers_by_id][id]", productIds.toString());
        String apiUrl = pageContext.dataSource.getApiUrl("get");
        
        client.request(apiUrl, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // The response is handled right away. The list is revealed and the shimmer stopped
                // before parsing, so each failure below only hides root.
                recyclerView.setVisibility(View.VISIBLE);
                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);
                
                try {
                    JSONObject json = new JSONObject(response);
                    
                    // Both success flags must be true. A missing flag throws JSONException, which
                    // is caught and hides the section.
                    if (!json.getBoolean("success")) {
                        root.setVisibility(View.GONE);
                        return;
                    }
                    
                    if (!json.getJSONObject("vouchers_by_id").getBoolean("success")) {
                        root.setVisibility(View.GONE);
                        return;
                    }
                    
                    JSONArray vouchers = json.getJSONObject("vouchers_by_id").getJSONArray("results");
                    Map descriptions = new HashMap();
                    
                    // Every result becomes an adapter item. Only results with a description add an
                    // entry to the map, keyed by the id string, so id 42 gives "42".
                    for (int i = 0; i < vouchers.length(); i++) {
                        JSONObject item = vouchers.getJSONObject(i);
                        
                        if (item.has("description")) {
                            String key = String.valueOf(item.getInt("id"));
                            descriptions.put(key, item.getString("description"));
                        }
                        
                        Product2 product = Product2.fromJson(pageContext.activity, item);
                        adapter.addItem(product);
                    }
                    
                    if (!descriptions.isEmpty()) {
                        pageContext.dataSource.saveVouchersDescription(descriptions);
                    }
                } catch (JSONException e) {
                    root.setVisibility(View.GONE);
                }
            }
            
            @Override
            public void onError(String error) {
                shimmerLayout.stopShimmer();
                root.setVisibility(View.GONE);
            }
        });
        
        return this;
    }
    
    /**
     * The setting, the layout manager and the adapter's grid mode are all switched in one step,
     * each set to the same new state.
     */
    private void toggleImage(GridProductAdapter adapter, View view) {
        String message;
        
        if (pageContext.dataSource.shouldShowProductImage()) {
            pageContext.dataSource.setShowProductImage(false);
            recyclerView.setLayoutManager(pageContext.dataSource.createProductLayoutManager(false));
            adapter.setGridMode(false);
            message = pageContext.activity.getString(R.string.image_hidden);
        } else {
            pageContext.dataSource.setShowProductImage(true);
            recyclerView.setLayoutManager(pageContext.dataSource.createProductLayoutManager(true));
            adapter.setGridMode(true);
            message = pageContext.activity.getString(R.string.image_showing);
        }
        
        ToastHelper.make(
            pageContext.activity, 
            message, 
            Toast.LENGTH_SHORT, 
            ToastHelper.STYLE_INFO
        ).show();
    }
    
    /**
     * Opens the full choice screen with the title and the string form of the whole id list, not
     * only the ten loaded here.
     */
    private void openChoices(View view) {
        Intent intent = new Intent(
            pageContext.activity, 
            ProductChoicesActivity.class
        );
        intent.putExtra("title", section.title);
        intent.putExtra("product", section.products.toString());
        pageContext.activity.startActivity(intent);
    }
}
