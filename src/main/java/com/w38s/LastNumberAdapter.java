/*
 * Shows the saved recent numbers for the current product in a RecyclerView, and each row fills a
 * form field when tapped. The items list and the surrounding layout are shared with
 * DeleteClickListener and SnackbarCallback. Those classes change the same list, pair each change
 * with notifyItemInserted or notifyItemRemoved on this adapter, and hide the layout when the list
 * becomes empty.
 */
package com.w38s;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.rpulsaonline.app.R;

import java.util.ArrayList;

class LastNumberAdapter extends RecyclerView.Adapter {

    /**
     * Posted after setText so the selection is set once the field holds the new text; index
     * value.length() puts the cursor after the last character.
     */
    private void moveCursorToEndOfPrimary(String value) {
        this.activity.customerIdField.setSelection(value.length());
    }

    private void moveCursorToEndOfSecondary(String description) {
        this.activity.phoneField.setSelection(description.length());
    }

    /**
     * Returns early on NO_POSITION, which the holder reports while its row is removed or unbound,
     * so the list is never read at -1.
     */
    private void selectItem(ArrayList items, OrderActivityV2.LastNumberViewHolder holder, View view) {
        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
        String value = (String) items.get(holder.getAdapterPosition());
        // A product with a subtitle takes the number as its customer id; otherwise it goes into
        // the phone field.
        if (this.activity.product.getSubtitle() != null) {

            this.activity.customerIdField.setText(value);
            this.activity.customerIdField.post(
                    () -> moveCursorToEndOfPrimary(value));
        } else {

            this.activity.phoneField.setText(value);
            this.activity.phoneField.post(
                    () -> moveCursorToEndOfSecondary(value));
        }
    }

    public void bindItem(OrderActivityV2.LastNumberViewHolder holder, int position) {
        holder.name.setText((CharSequence) items.get(position));
        holder.icon.setImageResource(R.drawable.ic_delete_forever_white_24dp);
        holder.icon.setImageTintList(ColorStateList.valueOf(
                activity.appContext.getResources().getColor(R.color.danger)));
        holder.icon.setVisibility(View.VISIBLE);
        // A new DeleteClickListener is attached on every bind so it refers to this holder and
        // adapter.
        holder.icon.setOnClickListener(new DeleteClickListener(this, holder));

        // Only the last row hides its divider; with three items, position 2 hides it and positions
        // 0 and 1 show it.
        if (position == getItemCount() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        // The position is read from the holder at click time, not captured from the bind argument,
        // because deletions shift the rows after binding.
        holder.itemView.setOnClickListener(view -> selectItem(items, holder, view));
    }

    @Override
    public OrderActivityV2.LastNumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity.appContext)
                .inflate(R.layout.order_last_number_list, parent, false);
        return new OrderActivityV2.LastNumberViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((OrderActivityV2.LastNumberViewHolder) holder, position);
    }

    final OrderActivityV2 activity;
    final ArrayList items;
    final LinearLayout layout;

    LastNumberAdapter(OrderActivityV2 activity, ArrayList items, LinearLayout layout) {
        super();
        this.activity = activity;
        this.items = items;
        this.layout = layout;
    }
}
