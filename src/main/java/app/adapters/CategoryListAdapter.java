/*
 * Backs a RecyclerView of menu categories, where each row shows an icon loaded with Picasso and a
 * title, and a click reports the row's adapter position to an ItemActionListener. Items live in
 * two lists: the full list given to the constructor, and the filtered list that the Filter
 * replaces and that binding, counting and getItem all read. When a non-zero limit position is set,
 * the row at that position becomes an "other" entry that calls onMoreClick instead of onItemClick.
 * The subcategory flag picks one of two layouts, the title weight and whether a chevron can show.
 */
package app.adapters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.config.MenuItem2;

import com.rpulsaonline.app.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Iterator;

import util.RoundedCornersTransform;

public class CategoryListAdapter extends RecyclerView.Adapter implements Filterable {

    /**
     * Full, unfiltered list that every filter pass reads from; it and filteredItems start as the
     * same list object.
     */
    private final ArrayList items;
    private ArrayList filteredItems;
    private ItemActionListener listener;
    private String textColor;
    /**
     * Index of the "other" row; 0 turns that row off.
     */
    private final int otherPosition;
    private final boolean useCircleAvatar;
    private final boolean subcategoryMode;
    private Typeface typeface;

    /**
     * A limit at or past the list size is stored as 0. For example, 3 items with otherPosition 5
     * store 0 and show all 3 rows, while 10 items with 4 keep 4.
     */
    public CategoryListAdapter(ArrayList list, int otherPosition, boolean useCircleAvatar, boolean isBottom) {
        this.items = list;
        this.filteredItems = list;
        if (otherPosition < list.size()) {
            this.otherPosition = otherPosition;
        } else {
            this.otherPosition = 0;
        }
        this.useCircleAvatar = useCircleAvatar;
        this.subcategoryMode = isBottom;
    }

    private void onMoreClick(ProductViewHolder holder, View view) {
        // The position indexes filteredItems, so the listener should resolve it with getItem, not
        // against the original list; setListener must be called before any row is clicked.
        listener.onMoreClick(holder.getAdapterPosition());
    }

    private void onItemClick(ProductViewHolder holder, View view) {
        listener.onItemClick(holder.getAdapterPosition());
    }

    public MenuItem2 getItem(int position) {
        return (MenuItem2) filteredItems.get(position);
    }

    /**
     * Reads the row through getAdapterPosition() instead of the position argument; both index
     * filteredItems.
     */
    public void bindItem(ProductViewHolder holder, int position) {
        // The font is created from assets on the first bind only and is then reused for every row.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(holder.nameText.getContext().getAssets(), holder.nameText.getContext().getString(R.string.font));
        }
        if (subcategoryMode) {
            holder.nameText.setTypeface(typeface, Typeface.NORMAL);
            // A chevron marks rows that lead further, having a bottom menu or subcategories; the
            // holder only looks up the chevron in the subcategory layout, which this branch always
            // uses.
            if (((MenuItem2) filteredItems.get(holder.getAdapterPosition())).getBottomMenu() != null || ((MenuItem2) filteredItems.get(holder.getAdapterPosition())).getSubCategories() != null) {
                holder.chevron.setVisibility(View.VISIBLE);
            } else {
                holder.chevron.setVisibility(View.GONE);
            }
        } else {
            holder.nameText.setTypeface(typeface, Typeface.BOLD);
        }
        // With the limit at 0 every row is a normal item; otherwise every row but the one at
        // otherPosition is.
        if (otherPosition == 0 || holder.getAdapterPosition() != otherPosition) {
            RequestCreator load;
            // If building the request throws, the bundled preload image is loaded instead; the
            // placeholder and error drawables cover loading and failed loads.
            try {
                load = Picasso.get().load(((MenuItem2) filteredItems.get(holder.getAdapterPosition())).getIcon());
            } catch (Exception e) {
                load = Picasso.get().load("file:///android_asset/products/preload_circle.png");
            }
            load.placeholder(R.drawable.preload_circle);
            load.error(R.drawable.image_broken);
            // Circle mode loads into the CircleImageView; otherwise the plain ImageView gets
            // rounded corners from the transform.
            if (useCircleAvatar) {
                holder.avatar.setVisibility(View.VISIBLE);
                holder.fallbackAvatar.setVisibility(View.GONE);
                load.into(holder.avatar);
            } else {
                holder.avatar.setVisibility(View.GONE);
                holder.fallbackAvatar.setVisibility(View.VISIBLE);
                load.transform(new RoundedCornersTransform(15, 0));
                load.into(holder.fallbackAvatar);
            }
            holder.nameText.setText(((MenuItem2) filteredItems.get(holder.getAdapterPosition())).getTitle());
            // textColor must be a string Color.parseColor accepts, or binding throws.
            if (this.textColor != null && !this.textColor.isEmpty()) {
                holder.nameText.setTextColor(Color.parseColor(this.textColor));
            }
            // Tooltips exist only from API 26 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                holder.itemView.setTooltipText(holder.nameText.getText());
            }
            holder.itemView.setOnClickListener(view -> onItemClick(holder, view));
            // Returning here keeps the "other" row setup below from running on a normal row.
            return;
        }
        // The last visible slot shows the "other" entry
        holder.avatar.setVisibility(View.VISIBLE);
        holder.fallbackAvatar.setVisibility(View.GONE);
        holder.avatar.setImageDrawable(ContextCompat.getDrawable(holder.avatar.getContext(), R.drawable.ic_more_horiz_black_24dp));
        holder.nameText.setText(R.string.other);
        if (this.textColor != null && !this.textColor.isEmpty()) {
            holder.nameText.setTextColor(Color.parseColor(this.textColor));
        }
        holder.itemView.setOnClickListener(view -> onMoreClick(holder, view));
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ProductViewHolder(LayoutInflater.from(parent.getContext()).inflate(subcategoryMode ? R.layout.subcategory_listview : R.layout.main_list_item_product, parent, false), subcategoryMode);
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setListener(ItemActionListener itemActionListener) {
        this.listener = itemActionListener;
    }

    /**
     * Example: 10 filtered items with otherPosition 4 give min(5, 10) = 5 rows, the fifth being
     * "other"; if filtering leaves 3 items, min(5, 3) = 3 and no "other" row shows, since it would
     * sit at index 4.
     */
    @Override
    public int getItemCount() {
        if (this.filteredItems == null) {
            return 0;
        }
        // With a limit set, show the items before it plus the "other" entry, as far as the list reaches
        return otherPosition == 0 ? filteredItems.size() : Math.min(otherPosition + 1, filteredItems.size());
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            // Under the Filter contract this runs on a worker thread, and its result reaches
            // publishResults on the main thread.
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                ArrayList filtered = new ArrayList();
                String query = charSequence.toString();
                // An empty query restores the full list itself, not a copy; any other query keeps
                // items whose title contains it, ignoring case, so "pa" matches a title "Paket".
                if (query.isEmpty()) {
                    filtered = CategoryListAdapter.this.items;
                } else {
                    Iterator it = CategoryListAdapter.this.items.iterator();
                    while (it.hasNext()) {
                        MenuItem2 item = (MenuItem2) it.next();
                        if (item.getTitle().toLowerCase().contains(query.toLowerCase())) {
                            filtered.add(item);
                        }
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filtered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replacing filteredItems and calling notifyDataSetChanged rebinds every row, so
                // positions reported by later clicks refer to the new list.
                filteredItems = (ArrayList) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ProductViewHolder) holder, position);
    }

    public interface ItemActionListener {
        void onMoreClick(int position);

        void onItemClick(int position);
    }

    /**
     * Holds both avatar views, of which bindItem shows one and hides the other; chevron stays null
     * outside subcategory mode.
     */
    static class ProductViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatar;
        ImageView chevron;
        ImageView fallbackAvatar;
        TextView nameText;

        ProductViewHolder(View itemView, boolean isBottom) {
            super(itemView);
            this.avatar = (CircleImageView) itemView.findViewById(R.id.imageView);
            this.fallbackAvatar = (ImageView) itemView.findViewById(R.id.imageView2);
            this.nameText = (TextView) itemView.findViewById(R.id.product);
            if (isBottom) {
                this.chevron = (ImageView) itemView.findViewById(R.id.chevron);
            }
        }
    }
}
