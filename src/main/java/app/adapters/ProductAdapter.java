/*
 * Shows products in a RecyclerView with text search and long-press favourites. Two lists are kept:
 * allItems holds every added product and items holds the rows on screen. addItem and clear change
 * both lists, the Filter rebuilds items from allItems, and updateItem replaces a product in both.
 * Binding marks products with status 0 as unavailable, takes the favourite icon from the product's
 * available flag, and sends taps to the listener and long presses to toggleFavorite.
 * toggleFavorite writes to the favorites table through a database that DatabaseHelper opens on
 * first use.
 */
package app.adapters;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.config.Product2;

import com.google.android.material.card.MaterialCardView;
import com.rpulsaonline.app.R;

import java.util.ArrayList;
import java.util.List;

import util.DatabaseHelper;
import utils.ToastHelper;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> implements Filterable {
    
    private ProductClickListener listener;
    /**
     * Card colour captured from the first bound card, so cards styled for status 0 can be restored
     * when they are recycled.
     */
    ColorStateList defaultCardColor;
    private final Activity activity;
    /**
     * Opened on the first long press and reopened whenever it is found closed; later toggles share
     * it.
     */
    SQLiteDatabase database;
    /**
     * Full product set; the filter replaces it with a copy that holds one product per id.
     */
    private ArrayList allItems = new ArrayList();
    /**
     * Products currently shown; the positions used by getItem, bindItem and updateItem index this
     * list.
     */
    private ArrayList items = new ArrayList();

    public ProductAdapter(Activity activity) {

        this.activity = activity;
    }

    private GradientDrawable createBackgroundDrawable(int color) {

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // The radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the bottom-left corner is rounded, by 12 px.
        drawable.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 12, 12});
        drawable.setColor(color);
        return drawable;
    }
    
    private void onItemClick(ProductViewHolder holder, Product2 data, View view) {
        
        // Reached only when a listener was set at bind time, because bindItem attaches the click
        // handler only then.
        listener.onProductClick(this, holder.getAdapterPosition(), data);
    }

    private boolean toggleFavorite(ProductViewHolder holder, Product2 data, View v) {

        if (database == null || !database.isOpen()) {

            DatabaseHelper db = new DatabaseHelper(activity);
            database = db.getReadableDatabase();
        }
        // The icon's visibility, not the product's flag, decides the direction: a visible icon
        // means remove, a hidden one means add.
        if (holder.favoriteIcon.getVisibility() == View.VISIBLE) {

            data.setAvailable(false);
            // Rows are matched on voucher_id, which is the product's id, so every favourite row
            // with that id is deleted.
            database.delete("favorites", "voucher_id=" + data.getId(), null);
            ToastHelper.make(activity, activity.getResources().getString(R.string.deleted_from_favorites),
                Toast.LENGTH_SHORT, ToastHelper.STYLE_INFO).show();
            holder.favoriteIcon.setVisibility(View.GONE);
        } else {
            data.setAvailable(true);
            ContentValues values = new ContentValues();
            values.put("product_id", data.getProductId());
            values.put("provider_id", data.getProviderId());
            values.put("voucher_id", data.getId());
            database.insert("favorites", null, values);
            holder.favoriteIcon.setVisibility(View.VISIBLE);
            ToastHelper.make(activity, activity.getResources().getString(R.string.added_to_favorites),
                Toast.LENGTH_SHORT, ToastHelper.STYLE_INFO)
                .show();
        }
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    public void addItem(Product2 i) {

        allItems.add(i);
        items.add(i);
        // The product is appended to both lists. While a filter is active it shows at the end of
        // the visible rows until the next filtering pass.
        notifyItemInserted(getItemCount() - 1);
    }

    public void clear() {

        allItems.clear();
        items.clear();
        notifyDataSetChanged();
    }

    public Product2 getItem(int index) {

        return (Product2) items.get(index);
    }

    public void bindItem(ProductAdapter.ProductViewHolder holder, int pos) {

        Product2 data = (Product2) items.get(pos);
        holder.nameText.setText(data.getName());
        holder.priceText.setText(data.getPriceText());
        MaterialCardView cardView = ((MaterialCardView) holder.itemView);
        int resCol = R.color.gray;
        // The default colour is captured before any status-0 tint is applied, so products with
        // another status can restore it later.
        if (defaultCardColor == null) {

            defaultCardColor = cardView.getCardBackgroundColor();
        }
        // Status 0 shows the gg label on red, the unavailable card colour and a red stroke. Any
        // other status hides the label, restores the default colour and keeps the grey stroke.
        if (data.getStatus() == 0) {

            holder.statusText.setText(R.string.gg);
            holder.statusText.setBackground(createBackgroundDrawable(activity.getResources().getColor(android.R.color.holo_red_dark)));
            holder.statusText.setTextColor(activity.getResources().getColor(R.color.white));
            holder.statusText.setVisibility(View.VISIBLE);
            cardView.setCardBackgroundColor(activity.getResources().getColor(R.color.productUnavailable));
            resCol = android.R.color.holo_red_dark;
        } else {

            data.getLocationPermission();
            holder.statusText.setVisibility(View.GONE);
            cardView.setCardBackgroundColor(defaultCardColor);
        }
        cardView.setStrokeColor(activity.getResources().getColor(resCol));
        if (data.isAvailable()) {

            holder.favoriteIcon.setVisibility(View.VISIBLE);
        } else {

            holder.favoriteIcon.setVisibility(View.GONE);
        }
        if (listener != null) {

            holder.itemView.setOnClickListener((v) -> onItemClick(holder, data, v));
        }
        // The long press is wired on every bind, whether or not a listener is set.
        holder.itemView.setOnLongClickListener((v) -> toggleFavorite(holder, data, v));
    }

    @Override
    public ProductAdapter.ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rowItem = inflater.inflate(R.layout.product_list_v2, parent, false);
        return new ProductViewHolder(rowItem);
    }

    public void setListener(ProductClickListener onList) {
        this.listener = onList;
    }

    public void updateItem(int index, Product2 data) {

        // index refers to the visible list. In allItems the product is matched by id, so every
        // entry sharing that id is replaced.
        items.set(index, data);
        for (int i = 0; i < allItems.size(); i++) {

            Product2 item = (Product2) allItems.get(i);
            if (item.getId() == data.getId()) {

                allItems.set(i, data);
            }
        }
        notifyItemChanged(index);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {

        return new Filter() {

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {

                ArrayList targetItems = new ArrayList();
                // The constraint must be non-null; an empty constraint shows every product.
                String newText = constraint.toString();
                ArrayList uniqueItems = new ArrayList();
                List ids = new ArrayList();
                // Drop products with a repeated id before filtering
                for (int i = 0; i < allItems.size(); i++) {

                    // The first product seen with each id is kept, and ids are compared in their
                    // string form.
                    if (!ids.contains(((Product2) allItems.get(i)).getId() + "")) {

                        ids.add(((Product2) allItems.get(i)).getId() + "");
                        uniqueItems.add(allItems.get(i));
                    }
                }
                // allItems itself is replaced, so later filters and updateItem also see the
                // de-duplicated list.
                allItems = uniqueItems;
                if (newText.isEmpty()) {

                    targetItems.addAll(allItems);
                } else {

                    for (Product2 product : (ArrayList<Product2>) allItems) {

                        // Matching is a case-insensitive substring test on the name: "vo" matches
                        // "Voucher 10".
                        if (product.getName().toLowerCase().contains(newText.toLowerCase())) {

                            targetItems.add(product);
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = targetItems;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {

                // The visible list becomes the filter's result list itself, so later addItem calls
                // append to it.
                items = (ArrayList) results.values;
                ProductAdapter.this.notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onBindViewHolder(ProductAdapter.ProductViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public interface ProductClickListener {

        void onProductClick(ProductAdapter adapter, int index, Product2 data);
    }
    
    public static class ProductViewHolder extends RecyclerView.ViewHolder { 
        
        TextView nameText, priceText, statusText;
        ImageView favoriteIcon;
        
        public ProductViewHolder(View v) {
        
            super(v);
            nameText = v.findViewById(R.id.name);
            priceText = v.findViewById(R.id.price);
            statusText = v.findViewById(R.id.status);
            favoriteIcon = v.findViewById(R.id.favorite);
        }
    }
}
