/*
 * Binds product cards in a RecyclerView. Each card holds a grid variant and a list variant that
 * are both filled with the same data, and layoutMode decides which one shows. Products are kept in
 * allItems, the full set, and visibleItems, the filtered set that counting, binding and getItem
 * use. Add, insert and remove change both lists, and the Filter rebuilds visibleItems from a
 * deduplicated allItems. Availability (status 1) decides text colors, status labels, which buy
 * buttons show and whether clicks are wired; clicks go to a ProductListener, and images load
 * through Picasso Targets kept on each holder.
 */
package app.adapters;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.rpulsaonline.app.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Iterator;

import app.config.AppStore;
import app.config.Product2;
import util.DatabaseHelper;

public class GridProductAdapter extends RecyclerView.Adapter implements Filterable {

    /**
     * Opened lazily by bindProduct, and opened again when found closed.
     */
    SQLiteDatabase database;
    private final Activity activity;
    private final AppStore settings;
    /**
     * Whether product images are shown; when false, layoutMode is forced to "list".
     */
    private boolean gridMode;
    private boolean selectable = false;
    private ArrayList allItems = new ArrayList();
    private ArrayList visibleItems = new ArrayList();
    private ProductListener listener;
    private String layoutMode;
    /**
     * Shared size for grid image areas, measured from a bound holder and reused for every later
     * one.
     */
    private LinearLayout.LayoutParams gridLayoutParams;
    /**
     * -1 means no selection; clearItems resets it to that.
     */
    int selectedPosition;
    private ProductCountListener moreListener;

    public GridProductAdapter(Activity activity) {
        this.activity = activity;
        this.settings = AppStore.getInstance(this.activity);
        this.gridMode = this.settings.shouldShowProductImage();
        // With images off this is "list" whatever the stored layout; with images on it is the
        // stored value, and only "grid" selects the grid container in bindProduct.
        this.layoutMode = !this.gridMode ? "list" : this.settings.getProductLayout();
        this.selectedPosition = -1;
    }

    // Makes the image area as tall as it is wide
    private void applyGridWidth(ProductCardViewHolder holder) {
        // Runs posted, after layout, so getWidth() returns the measured width instead of 0; an
        // area 180 px wide gets params of MATCH_PARENT by 180 px.
        this.gridLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, holder.imageLayout.getWidth());
        holder.imageLayout.setLayoutParams(this.gridLayoutParams);
    }

    /**
     * position is the index captured at bind time, so later rows must be rebound after an insert
     * or removal to report the right index.
     */
    private void onCardClick(int position, View view) {
        this.listener.onProductClick(position);
    }

    /**
     * All three buy handlers forward to onBuyClick with the adapter position read when the click
     * happens.
     */
    private void onBuyClick(ProductCardViewHolder productCardViewHolder, View view) {
        this.listener.onBuyClick(productCardViewHolder.getAdapterPosition());
    }

    private void onBuyClickAlt(ProductCardViewHolder productCardViewHolder, View view) {
        this.listener.onBuyClick(productCardViewHolder.getAdapterPosition());
    }

    private void onBuySecondaryClick(ProductCardViewHolder productCardViewHolder, View view) {
        this.listener.onBuyClick(productCardViewHolder.getAdapterPosition());
    }

    /**
     * The product is appended to both lists, and getItemCount() - 1 is its index in visibleItems.
     */
    public void addItem(Product2 product) {
        this.allItems.add(product);
        this.visibleItems.add(product);
        notifyItemInserted(getItemCount() - 1);
    }

    public void clearItems() {
        // Lists are cleared and views refreshed only when at least one row is visible; the
        // selection is reset either way.
        if (getItemCount() != 0) {
            this.allItems.clear();
            this.visibleItems.clear();
            notifyDataSetChanged();
        }
        this.selectedPosition = -1;
    }

    public Product2 getItem(int position) {
        return (Product2) this.visibleItems.get(position);
    }

    public ProductListener getListener() {
        return this.listener;
    }

    public void bindProduct(ProductCardViewHolder productCardViewHolder, int i) {
        boolean isRental;
        // The readable database is opened here when it is missing or closed.
        if (this.database == null || !this.database.isOpen()) {
            this.database = new DatabaseHelper(this.activity).getReadableDatabase();
        }
        Product2 product = (Product2) this.visibleItems.get(i);
        if (this.layoutMode.equals("grid")) {
            // Until gridLayoutParams is set, each holder bound before the first posted measurement
            // runs posts its own; holders bound after that reuse the stored params.
            if (this.gridLayoutParams == null) {
                productCardViewHolder.cardView.post(() -> applyGridWidth(productCardViewHolder));
            } else {
                productCardViewHolder.imageLayout.setLayoutParams(this.gridLayoutParams);
            }
            productCardViewHolder.gridContainer.setVisibility(View.VISIBLE);
            productCardViewHolder.listContainer.setVisibility(View.GONE);
        } else {
            productCardViewHolder.listContainer.setVisibility(View.VISIBLE);
            productCardViewHolder.gridContainer.setVisibility(View.GONE);
        }
        // Status 1 means available: labels hidden and dark text. Any other status shows the closed
        // labels and greys the voucher and price.
        if (product.getStatus() == 1) {
            productCardViewHolder.status.setVisibility(View.GONE);
            productCardViewHolder.status2.setVisibility(View.GONE);
            productCardViewHolder.voucher.setTextColor(this.activity.getResources().getColor(R.color.dark));
            productCardViewHolder.price.setTextColor(this.activity.getResources().getColor(R.color.dark));
        } else {
            productCardViewHolder.status.setBackgroundResource(R.drawable.bg_status_close_label);
            productCardViewHolder.status2.setBackgroundResource(R.drawable.bg_status_close_label2);
            productCardViewHolder.status.setText(R.string.gg);
            productCardViewHolder.status2.setText(R.string.gg);
            productCardViewHolder.status.setVisibility(View.VISIBLE);
            productCardViewHolder.status2.setVisibility(View.VISIBLE);
            int unavailableColor = Color.parseColor("#bbbbbb");
            productCardViewHolder.voucher.setTextColor(unavailableColor);
            productCardViewHolder.price.setTextColor(unavailableColor);
        }
        // Label order: an id starting with "rental" or "sewa" gives the rent label, then "donasi"
        // gives donation, then a lowercased name starting with "cek" or "bayar" gives the cek or
        // pay label, else buy. An id "sewa01" shows rent even when the name starts with "Bayar".
        if (product.getProductId().startsWith("rental")) {
            isRental = true;
        } else {
            isRental = product.getProductId().startsWith("sewa");
        }
        if (isRental) {
            productCardViewHolder.buyButton.setText(R.string.rent);
            productCardViewHolder.buyButton3.setText(R.string.rent);
        } else if (product.getProductId().startsWith("donasi")) {
            productCardViewHolder.buyButton.setText(R.string.donation);
            productCardViewHolder.buyButton3.setText(R.string.donation);
        } else if (product.getName().toLowerCase().startsWith("cek")) {
            productCardViewHolder.buyButton.setText(R.string.cek);
            productCardViewHolder.buyButton3.setText(R.string.cek);
        } else if (product.getName().toLowerCase().startsWith("bayar")) {
            productCardViewHolder.buyButton.setText(R.string.pay);
            productCardViewHolder.buyButton3.setText(R.string.pay);
        } else {
            productCardViewHolder.buyButton.setText(R.string.buy);
            productCardViewHolder.buyButton3.setText(R.string.buy);
        }
        // gridMode means images are shown; both image views reset to the default drawable first,
        // so a recycled card never shows the previous product's picture while loading.
        if (this.gridMode) {
            productCardViewHolder.image.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.image_default));
            productCardViewHolder.image2.setImageDrawable(ContextCompat.getDrawable(this.activity, R.drawable.image_default));
            productCardViewHolder.image.setVisibility(View.VISIBLE);
            productCardViewHolder.image2.setVisibility(View.VISIBLE);
            // A recycled holder may still have a request running for its old product; cancelling
            // it stops that bitmap from landing on this card.
            if (productCardViewHolder.imageTarget != null) {
                Picasso.get().cancelRequest(productCardViewHolder.imageTarget);
            }
            // Picasso keeps only a weak reference to a Target, so storing it in the holder keeps
            // it alive until the load ends; both image views get the same bitmap, or the broken
            // image on failure.
            Picasso.get().load(product.getImageThumbnail()).into(productCardViewHolder.imageTarget = new Target() {
                @Override
                public void onPrepareLoad(Drawable drawable) {
                }

                @Override
                public void onBitmapFailed(Exception exception, Drawable drawable) {
                    productCardViewHolder.image.setImageDrawable(ContextCompat.getDrawable(GridProductAdapter.this.activity, R.drawable.image_broken));
                    productCardViewHolder.image2.setImageDrawable(ContextCompat.getDrawable(GridProductAdapter.this.activity, R.drawable.image_broken));
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    productCardViewHolder.image.setImageBitmap(bitmap);
                    productCardViewHolder.image2.setImageBitmap(bitmap);
                }
            });
            // With images on, the icon button buyButton2 shows only for available products and
            // buyButton3 stays hidden; with images off, buyButton2 is hidden and buyButton3 shows
            // only for available products.
            if (product.getStatus() == 1) {
                productCardViewHolder.buyButton2.setVisibility(View.VISIBLE);
            } else {
                productCardViewHolder.buyButton2.setVisibility(View.GONE);
            }
            productCardViewHolder.buyButton3.setVisibility(View.GONE);
        } else {
            productCardViewHolder.image.setVisibility(View.GONE);
            productCardViewHolder.image2.setVisibility(View.GONE);
            productCardViewHolder.buyButton2.setVisibility(View.GONE);
            if (product.getStatus() == 1) {
                productCardViewHolder.buyButton3.setVisibility(View.VISIBLE);
            } else {
                productCardViewHolder.buyButton3.setVisibility(View.GONE);
            }
        }
        // For one fixed store host, voucher names may wrap to five lines in both variants.
        if (this.settings.resolveHost().equals("partner-store.example")) {
            productCardViewHolder.voucher.setMaxLines(5);
            productCardViewHolder.voucher2.setMaxLines(5);
        }
        productCardViewHolder.provider.setText(product.getProviderName());
        // getProductById must return a product for this id, since its title is read without a
        // check.
        productCardViewHolder.productName.setText(this.settings.getProductById(product.getProductId()).getTitle());
        productCardViewHolder.voucher.setText(product.getName());
        productCardViewHolder.price.setText(product.getPriceText());
        // The list-variant views are filled as well, so either container shows correct data
        // whatever layoutMode is.
        productCardViewHolder.provider2.setText(product.getProviderName());
        productCardViewHolder.voucher2.setText(product.getName());
        productCardViewHolder.price2.setText(product.getPriceText());
        // A non-zero shipping value shows the shipping icon in both variants.
        if (product.getShipping() != 0) {
            productCardViewHolder.shipping.setVisibility(View.VISIBLE);
            productCardViewHolder.shipping2.setVisibility(View.VISIBLE);
        } else {
            productCardViewHolder.shipping.setVisibility(View.GONE);
            productCardViewHolder.shipping2.setVisibility(View.GONE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            productCardViewHolder.cardView.setTooltipText(product.getName());
        }
        // Without a listener, click handlers are left as they are. Unavailable products clear
        // them, so a recycled card keeps no handler from an earlier available product.
        if (this.listener != null) {
            if (product.getStatus() == 1) {
                productCardViewHolder.cardView.setOnClickListener(view -> onCardClick(i, view));
                productCardViewHolder.buyButton.setOnClickListener(view -> onBuyClick(productCardViewHolder, view));
                productCardViewHolder.buyButton2.setOnClickListener(view -> onBuyClickAlt(productCardViewHolder, view));
                productCardViewHolder.buyButton3.setOnClickListener(view -> onBuySecondaryClick(productCardViewHolder, view));
                return;
            }
            productCardViewHolder.cardView.setOnClickListener(null);
            productCardViewHolder.buyButton.setOnClickListener(null);
            productCardViewHolder.buyButton2.setOnClickListener(null);
            productCardViewHolder.buyButton3.setOnClickListener(null);
        }
    }

    public void removeItem(int position) {
        // The product is removed from visibleItems by index and from allItems by object, since the
        // two lists' indexes differ once a filter has narrowed visibleItems.
        Object product = this.visibleItems.remove(position);
        try {
            this.allItems.remove(product);
        } catch (IndexOutOfBoundsException exception) {
            exception.printStackTrace();
        }
        notifyItemRemoved(position);
        // Rebinding the following rows refreshes the bind-time position that their card clicks
        // captured.
        notifyItemRangeChanged(position, this.visibleItems.size());
    }

    /**
     * allItems gets the same index, which lines up with visibleItems only while no filter has
     * narrowed it; an index past the end of allItems is caught and printed, leaving the product in
     * visibleItems only.
     */
    public void insertItem(int position, Product2 product) {
        this.visibleItems.add(position, product);
        try {
            this.allItems.add(position, product);
        } catch (IndexOutOfBoundsException exception) {
            exception.printStackTrace();
        }
        notifyItemInserted(position);
    }

    public void setMoreListener(ProductCountListener productCountListener) {
        this.moreListener = productCountListener;
    }

    public void setListener(ProductListener productListener) {
        this.listener = productListener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setGridMode(boolean gridMode) {
        // Turning images on reads the stored layout again, and the full rebind then switches every
        // card's container.
        this.layoutMode = gridMode ? this.settings.getProductLayout() : "list";
        this.gridMode = gridMode;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.visibleItems.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            // Products with duplicate ids are first dropped from allItems, which is stored back,
            // so ids 3, 5, 3 leave 3 and 5 for good. An empty query copies every product into a
            // new list; any other query keeps names that contain it, ignoring case.
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                ArrayList filtered = new ArrayList();
                String query = charSequence.toString();
                ArrayList uniqueItems = new ArrayList();
                ArrayList ids = new ArrayList();
                // Drop duplicate products by id
                for (int i = 0; i < allItems.size(); i++) {
                    if (!ids.contains(String.valueOf(((Product2) allItems.get(i)).getId()))) {
                        ids.add(String.valueOf(((Product2) allItems.get(i)).getId()));
                        uniqueItems.add(allItems.get(i));
                    }
                }
                allItems = uniqueItems;
                if (query.isEmpty()) {
                    filtered.addAll(allItems);
                } else {
                    Iterator it = allItems.iterator();
                    while (it.hasNext()) {
                        Product2 product = (Product2) it.next();
                        if (product.getName().toLowerCase().contains(query.toLowerCase())) {
                            filtered.add(product);
                        }
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filtered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // visibleItems becomes the result list, and later addItem calls append to it.
                visibleItems = (ArrayList) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindProduct((ProductCardViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ProductCardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.product_list, parent, false));
    }

    public interface ProductCountListener {
    }

    public interface ProductListener {
        void onBuyClick(int i);

        void onProductClick(int i);
    }

    /**
     * Holds views of both card variants; imageTarget keeps the last Picasso Target, so its request
     * can be cancelled when the holder is bound again.
     */
    public static class ProductCardViewHolder extends RecyclerView.ViewHolder {
        MaterialCardView cardView;
        LinearLayout gridContainer;
        RelativeLayout listContainer;
        RelativeLayout imageLayout;
        MaterialButton buyButton;
        MaterialButton buyButton3;
        ImageButton buyButton2;
        ImageButton favoriteButton;
        ImageView image;
        ImageView image2;
        ImageView shipping;
        ImageView shipping2;
        TextView price;
        TextView price2;
        TextView productName;
        TextView provider;
        TextView provider2;
        TextView status;
        TextView status2;
        TextView voucher;
        TextView voucher2;
        Target imageTarget;

        ProductCardViewHolder(View view) {
            super(view);
            this.cardView = (MaterialCardView) view.findViewById(R.id.materialCardView);
            this.gridContainer = (LinearLayout) view.findViewById(R.id.grid);
            this.listContainer = (RelativeLayout) view.findViewById(R.id.list);
            this.imageLayout = (RelativeLayout) view.findViewById(R.id.imageLayout);
            this.image = (ImageView) view.findViewById(R.id.image);
            this.image2 = (ImageView) view.findViewById(R.id.image2);
            this.shipping = (ImageView) view.findViewById(R.id.shipping);
            this.shipping2 = (ImageView) view.findViewById(R.id.shipping2);
            this.voucher = (TextView) view.findViewById(R.id.voucher);
            this.provider = (TextView) view.findViewById(R.id.provider);
            this.productName = (TextView) view.findViewById(R.id.product);
            this.price = (TextView) view.findViewById(R.id.price);
            this.voucher2 = (TextView) view.findViewById(R.id.voucher2);
            this.provider2 = (TextView) view.findViewById(R.id.provider2);
            this.price2 = (TextView) view.findViewById(R.id.price2);
            this.buyButton = (MaterialButton) view.findViewById(R.id.buttonBuy);
            this.buyButton2 = (ImageButton) view.findViewById(R.id.buttonBuy2);
            this.buyButton3 = (MaterialButton) view.findViewById(R.id.buttonBuy3);
            this.favoriteButton = (ImageButton) view.findViewById(R.id.buttonFavorite);
            this.status = (TextView) view.findViewById(R.id.status);
            this.status2 = (TextView) view.findViewById(R.id.status2);
        }
    }

}
