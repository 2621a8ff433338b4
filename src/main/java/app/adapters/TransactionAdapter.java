/*
 * Shows ToolbarItem entries as transaction rows in a RecyclerView. Each row has a left badge
 * holding an icon or user text, a phone line and a date line. Items are only appended, and rows
 * have no click handling.
 */
package app.adapters;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ToolbarItem;

import com.rpulsaonline.app.R;

import java.util.ArrayList;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {

    /**
     * Raw list of ToolbarItem entries, cast back to that type in bindItem.
     */
    private final ArrayList items = new ArrayList<>();

    public void addItem(ToolbarItem i) {

        items.add(i);
        // getItemCount already includes the new item, so count minus one is that item's index.
        notifyItemInserted(getItemCount() - 1);
    }

    public void bindItem(TransactionViewHolder holder, int position) {

        ToolbarItem data = (ToolbarItem) items.get(position);
        // Without the badge flag the row shows a black-tinted badge, a help icon and the guest
        // string. With the flag, the tint and icon are cleared and getIcon supplies the user text.
        // Both branches set all three views, so a recycled row never keeps the other branch's
        // look.
        if (!data.isShowBadge()) {

            holder.container.setBackgroundTintList(ColorStateList.valueOf(holder.container.getContext().getResources().getColor(R.color.black)));
            holder.iconView.setImageDrawable(ContextCompat.getDrawable(holder.iconView.getContext(), R.drawable.ic_help_outline_black_24dp));
            holder.userNameText.setText(holder.userNameText.getContext().getString(R.string.guest));
        } else {

            holder.container.setBackgroundTintList(null);
            holder.iconView.setImageDrawable(null);
            holder.userNameText.setText(data.getIcon());
        }
        // A non-empty url is shown on the phone line, otherwise the label is shown; the url must
        // be non-null because isEmpty is called on it.
        if (data.getUrl().isEmpty()) {

            holder.phoneText.setText(data.getLabel());
        } else {

            holder.phoneText.setText(data.getUrl());
        }
        // The date line takes its text from getIconPosition.
        holder.dateText.setText(data.getIconPosition());
    }

    @Override
    public TransactionAdapter.TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_transactions_list, parent, false);
        return new TransactionViewHolder(rowItem);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(TransactionAdapter.TransactionViewHolder holder, int position) {
        bindItem(holder, position);
    }

    static class TransactionViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        ImageView iconView;
        TextView userNameText, phoneText, dateText;

        TransactionViewHolder(View itemView) {

            super(itemView);
            container = itemView.findViewById(R.id.left);
            iconView = itemView.findViewById(R.id.icon);
            userNameText = itemView.findViewById(R.id.user);
            phoneText = itemView.findViewById(R.id.phoneNumber);
            dateText = itemView.findViewById(R.id.date);
        }
    }
}
