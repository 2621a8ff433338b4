/*
 * Binds products into a horizontal row, with a count badge on the first item and a view-more
 * button on the last visible one. Before binding, the caller sets the total count and the visible
 * limit, and can optionally set a fixed item width. BaseProductAdapter binds the product content
 * itself after these extras are applied.
 */
package app.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rpulsaonline.app.R;

public class ProductHorizontalAdapter extends BaseProductAdapter {
    /**
     * Total number of products. It is shown on the first item and compared with maxVisible to
     * decide whether the view-more button appears.
     */
    private int count = 0;
    private int maxVisible = 10;
    private LinearLayout.LayoutParams itemLayoutParams;

    public ProductHorizontalAdapter(Activity activity) {
        super(activity);
    }

    public void setCount(int value) {
        count = value;
    }

    /**
     * Layout params shared by every item, giving each a fixed width and wrapping height; once set,
     * they are applied on every bind.
     */
    public void setItemWidth(int value) {
        itemLayoutParams = new LinearLayout.LayoutParams(value, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    public void setItemListener(ProductItemListener listener) {
        super.setListener(listener);
    }

    public void setMaxVisible(int value) {
        maxVisible = value;
    }

    /**
     * The cast relies on the listener having been set through setItemListener.
     */
    private void onViewMoreClicked(int pos, View v) {
        ((ProductItemListener) getListener()).onViewMore(pos);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        if (itemLayoutParams != null) {
            ((ProductHolder) holder).itemLayout.setLayoutParams(itemLayoutParams);
        }
        // Every branch sets both side layouts, so a recycled holder never keeps the badge or
        // button from its previous position.
        if (pos == 0) {
           ((ProductHolder) holder).countText.setText(String.valueOf(count));
           ((ProductHolder) holder).leftLayout.setVisibility(View.VISIBLE);
           ((ProductHolder) holder).rightLayout.setVisibility(View.GONE);
        } else {
            // the last visible item gets the view-more button when there are more products
            if (count > maxVisible && (pos == maxVisible - 1)) {
                ((ProductHolder) holder).viewMoreButton.setColorFilter(0xffffffff);
                ((ProductHolder) holder).viewMoreButton.setOnClickListener((View view) -> {
                    // With count 25 and maxVisible 10, position 9 carries the button and reports 9
                    // here. With count 10, no item gets the button.
                    onViewMoreClicked(pos, view);
                });
                ((ProductHolder) holder).rightLayout.setVisibility(View.VISIBLE);
                ((ProductHolder) holder).leftLayout.setVisibility(View.GONE);
            } else {
                ((ProductHolder) holder).leftLayout.setVisibility(View.GONE);
                ((ProductHolder) holder).rightLayout.setVisibility(View.GONE);
            }
        }
        // The base adapter binds the product content last.
        super.onBindViewHolder(holder, pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
        final LayoutInflater inflator = LayoutInflater.from(parent.getContext());
        // The second argument is ignored, so every item uses the same layout.
        return new ProductHolder(inflator.inflate(R.layout.product_list_horizontal, parent, false));
    }

    static class ProductHolder extends BaseProductAdapter.BaseProductHolder {
        LinearLayout itemLayout, leftLayout, rightLayout;
        TextView countText;
        FloatingActionButton viewMoreButton;
        ProductHolder(View view) {
            super(view);
            leftLayout = view.findViewById(R.id.leftLayout);
            countText = view.findViewById(R.id.count);
            itemLayout = view.findViewById(R.id.itemLayout);
            rightLayout = view.findViewById(R.id.rightLayout);
            viewMoreButton = view.findViewById(R.id.viewMore);
        }
    }

    public interface ProductItemListener extends BaseProductAdapter.ProductItemCallback {
        void onViewMore(int pos);
    }
}
