/*
 * Builds one home-screen row that scrolls sideways through products, with a shimmer placeholder
 * shown until a single API request for the product details returns. bind() sets up the list and
 * its tap handlers, then requests at most the first ten ids. The response is parsed after a short
 * delay, and each result is added to the adapter. Two layout listeners measure the shimmer and the
 * frame container and store the results in imageHeight and imageWidth. Those two values set the
 * item width at first layout and again whenever the image toggle is pressed. A failed request, a
 * false status flag or a parse error hides the whole section.
 */
package app.home.sections;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.rpulsaonline.app.R;
import com.w38s.ProductChoicesActivity;
import com.w38s.ProductDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.adapters.HomeSectionBuilder;
import app.adapters.ProductHorizontalAdapter;
import app.config.Product2;
import app.home.dialogs.Checkout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;
import utils.ToastHelper;

public class ProductHorizontalSection {
    /**
     * Input for one row: the title shown above it, the product ids to request, and the listener
     * for buy actions. Without a listener, a buy tap builds a checkout but never advances it.
     */
    public static class HorizontalSectionData {
        public String title;
        public List products = new ArrayList<>();
        public Checkout.CheckoutListener checkoutListener;
    }
    
    public final View root;
    public final HorizontalSectionData section;
    public final HomeSectionBuilder pageContext;
    private final TextView titleView;
    private final ImageButton showHideButton;
    private final ShimmerFrameLayout shimmerLayout;
    private final RecyclerView recyclerView;
    private final FrameLayout frameContainer;
    /**
     * Both measurements start at zero, which means not yet measured. toggleImage ignores taps
     * until the layout listeners in bind() have set both values.
     */
    int imageWidth;
    int imageHeight;
    
    public ProductHorizontalSection(HomeSectionBuilder builder, HorizontalSectionData data) {
        this.pageContext = builder;
        this.section = data;
        this.root = View.inflate(builder.activity, R.layout.main_content_product_horizontal, null);
        
        this.titleView = root.findViewById(R.id.title);
        this.showHideButton = root.findViewById(R.id.showHideImage);
        this.shimmerLayout = root.findViewById(R.id.shimmer);
        this.recyclerView = root.findViewById(R.id.recyclerView);
        this.frameContainer = root.findViewById(R.id.frameLayout);
    }
    
    /**
     * Returns this, so creation and binding can be chained. Everything that fills the row happens
     * later, in layout callbacks and the request callback.
     */
    public ProductHorizontalSection bind() {
        final String layoutMode = pageContext.dataSource.getProductLayout();
        
        titleView.setText(section.title);
        
        recyclerView.setLayoutManager(
            new LinearLayoutManager(pageContext.activity, RecyclerView.HORIZONTAL, false)
        );
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        
        final ProductHorizontalAdapter adapter = new ProductHorizontalAdapter(pageContext.activity);
        // The cap of ten matches the number of ids that are joined into the request further down.
        adapter.setCount(section.products.size());
        adapter.setMaxVisible(10);
        
        // Item width without images is derived from the shimmer placeholder once it is measured
        shimmerLayout.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // Global layout can fire before the shimmer has a size. A zero width returns
                    // early and leaves the listener attached for the next layout pass, so only a
                    // real width is turned into a height.
                    if (imageHeight == 0) {
                        if (shimmerLayout.getWidth() == 0) {
                            return;
                        }
                        
                        // The height is the shimmer width divided by 1.4 and truncated. For
                        // example, a 300 px shimmer gives 214.28, which becomes 214.
                        imageHeight = (int) (shimmerLayout.getWidth() / 1.4);
                        shimmerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        
                        // In grid mode with images shown, the item width comes from the frame
                        // container listener instead, so this listener stops once the height is
                        // stored.
                        if (layoutMode.equals("grid") && 
                            pageContext.dataSource.shouldShowProductImage()) {
                            return;
                        }
                        
                        adapter.setItemWidth(imageHeight);
                        
                        // The width has already been passed to the adapter at this point; with no
                        // items there is nothing to redraw.
                        if (adapter.getItemCount() == 0) {
                            return;
                        }
                    } else {
                        shimmerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        
                        if (layoutMode.equals("grid") && 
                            pageContext.dataSource.shouldShowProductImage()) {
                            return;
                        }
                        
                        adapter.setItemWidth(imageHeight);
                        
                        if (adapter.getItemCount() == 0) {
                            return;
                        }
                    }
                    
                    // Reached only when a width was applied and the adapter reports items, so
                    // existing items are redrawn at that width.
                    adapter.refresh();
                }
            }
        );
        
        // Grid items with images take the full container width
        frameContainer.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // The same zero-width guard as the shimmer listener. The container's full
                    // width becomes imageWidth: a 1080 px container gives 1080 px items in
                    // grid-with-images mode.
                    if (imageWidth == 0) {
                        if (frameContainer.getWidth() == 0) {
                            return;
                        }
                        
                        imageWidth = frameContainer.getWidth();
                        frameContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        
                        if (layoutMode.equals("grid") && 
                            pageContext.dataSource.shouldShowProductImage()) {
                            adapter.setItemWidth(imageWidth);
                            
                            if (adapter.getItemCount() == 0) {
                                return;
                            }
                        } else {
                            // Outside grid-with-images mode, the width is only stored for
                            // toggleImage and nothing is redrawn.
                            return;
                        }
                    } else {
                        // When the width is already known, the listener detaches and reapplies the
                        // stored value if the grid condition holds.
                        frameContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        
                        if (layoutMode.equals("grid") && 
                            pageContext.dataSource.shouldShowProductImageButton()) {
                            adapter.setItemWidth(imageWidth);
                            
                            if (adapter.getItemCount() == 0) {
                                return;
                            }
                        } else {
                            return;
                        }
                    }
                    
                    adapter.refresh();
                }
            }
        );
        
        adapter.setItemListener(new ProductHorizontalAdapter.ProductItemListener() {
            @Override
            public void onProductClick(int position) {
                Intent intent = new Intent(
                    pageContext.activity, 
                    ProductDetailsActivity.class
                );
                // The adapter item at the tapped position is sent as the "productModel" extra.
                intent.putExtra("productModel", adapter.getItem(position));
                pageContext.activity.startActivity(intent);
            }
            
            @Override
            public void onViewMore(int position) {
                Intent intent = new Intent(
                    pageContext.activity, 
                    ProductChoicesActivity.class
                );
                // View-more passes the string form of the whole id list, not just the first ten
                // loaded into this row.
                intent.putExtra("title", section.title);
                intent.putExtra("product", section.products.toString());
                pageContext.activity.startActivity(intent);
            }
            
            @Override
            public void onBuyClick(int position) {
                // Checkout starts with no phone number and no customer id. advance runs only when
                // the section has a listener.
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
        
        // The toggle button appears only when the data source allows it; otherwise it is set to
        // GONE and takes no space.
        if (pageContext.dataSource.shouldShowProductImageButton()) {
            showHideButton.setOnClickListener(view -> toggleImage(adapter, view));
        } else {
            showHideButton.setVisibility(View.GONE);
        }
        
        // Only the first ten ids are joined, each with a comma in front, so ids 5, 7 and 9 give
        // ",5,7,9".
        StringBuilder productIds = new StringBuilder();
        for (int i = 0; i < section.products.size(); i++) {
            if (i >= 10) break;
            productIds.append(",").append(section.products.get(i));
        }
        
        Map params = pageContext.dataSource.buildRequestParams();
        // The id list goes under the vouchers_by_id request key, and handleResponse reads the
        // results back from that same key.
        params.put("requests[vouchers_by_id][id]", productIds.toString());
        
        ApiClient client = new ApiClient(pageContext.activity);
        String apiUrl = pageContext.dataSource.getApiUrl("get");
        client.request(apiUrl, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // Handling is delayed by 400 ms on a Handler bound to the current thread's looper.
                // The shimmer keeps running until then.
                new Handler().postDelayed(() -> {
                    handleResponse(response, adapter);
                }, 400);
            }
            
            @Override
            public void onError(String error) {
                // On a network error the row disappears rather than showing an empty list.
                shimmerLayout.stopShimmer();
                root.setVisibility(View.GONE);
            }
        });
        
        return this;
    }
    
    /**
     * Flips the image setting and resizes the items. With images hidden, the item width is
     * imageHeight. With images shown, it is imageWidth in grid mode and imageHeight otherwise.
     * Taps are ignored until both listeners have measured, so no item is ever given a zero width.
     */
    private void toggleImage(ProductHorizontalAdapter adapter, View view) {
        if (imageWidth == 0 || imageHeight == 0) {
            return;
        }
        
        String message;
        
        if (pageContext.dataSource.shouldShowProductImage()) {
            pageContext.dataSource.setShowProductImage(false);
            adapter.setItemWidth(imageHeight);
            adapter.setImageVisible(false);
            message = pageContext.activity.getString(R.string.image_hidden);
        } else {
            pageContext.dataSource.setShowProductImage(true);
            adapter.setItemWidth(
                pageContext.dataSource.getProductLayout().equals("grid") ? 
                imageWidth : imageHeight
            );
            adapter.setImageVisible(true);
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
     * The list is revealed and the shimmer stopped before parsing starts. Each failure path below
     * therefore only needs to hide root.
     */
    private void handleResponse(String response, ProductHorizontalAdapter adapter) {
        recyclerView.setVisibility(View.VISIBLE);
        shimmerLayout.stopShimmer();
        shimmerLayout.setVisibility(View.GONE);
        
        try {
            JSONObject json = new JSONObject(response);
            
            // The top-level success flag and the vouchers_by_id success flag must both be true. If
            // either flag is missing, a JSONException is thrown and the row ends up hidden the
            // same way.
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
            
            // Every result becomes an adapter item. Descriptions are collected only from results
            // that have one, keyed by the id as a string, so id 42 gives key "42".
            for (int i = 0; i < vouchers.length(); i++) {
                JSONObject item = vouchers.getJSONObject(i);
                
                if (item.has("description")) {
                    String key = String.valueOf(item.getInt("id"));
                    descriptions.put(key, item.getString("description"));
                }
                
                adapter.addItem(Product2.fromJson(pageContext.activity, item));
            }
            
            // Descriptions are saved in a single call, and only when at least one was found.
            if (!descriptions.isEmpty()) {
                pageContext.dataSource.saveVouchersDescription(descriptions);
            }
        } catch (JSONException e) {
            root.setVisibility(View.GONE);
        }
    }
}
