/*
 * Shows a list of deposit invoices in a RecyclerView, where a null entry stands for a load-more
 * footer row. Callers add invoices one at a time through addItem, which reports each insertion at
 * the end of the list. getItemViewType returns 2 for a null entry and 1 otherwise, and
 * onCreateViewHolder uses that value to inflate either the footer or the deposit card layout. Only
 * deposit cards are bound. bindDeposit fills the card from the invoice, and tapping the card opens
 * the deposit details screen for that invoice id.
 */
package app.adapters;

import android.content.Intent;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.config.Invoice;

import com.google.android.material.card.MaterialCardView;
import com.rpulsaonline.app.R;
import com.w38s.DepositDetailsActivity;

import java.util.ArrayList;

public class DepositAdapter extends RecyclerView.Adapter {
    /**
     * Holds Invoice objects or null footer markers. The static bindDeposit reads this list
     * directly, so its order must match the adapter positions.
     */
    private final ArrayList items = new ArrayList<Invoice>();

    public void addItem(Invoice invoice) {
        items.add(invoice);
        // The new item is always last, so its index is the size after adding minus one; adding a
        // third invoice reports position 2.
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        final Invoice invoice = (Invoice) items.get(position);
        // null entries are shown as the load-more footer
        if (invoice == null) {
            return 2;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // Footer holders carry no data, so only deposit holders are bound.
        if (holder instanceof DepositHolder) {
            DepositHolder.bindDeposit((DepositHolder) holder, this);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
        final LayoutInflater inflator = LayoutInflater.from(parent.getContext());
        // The second argument carries the view type from getItemViewType, not a position. A value
        // of 2 selects the footer layout, and any other value selects the deposit card.
        switch (pos) {
            case 2:
                return new LoadMoreHolder(inflator.inflate(R.layout.deposit_history_more, parent, false));

            default:
                return new DepositHolder(inflator.inflate(R.layout.deposit_list, parent, false));
        }
    }

    static class LoadMoreHolder extends RecyclerView.ViewHolder {
        LoadMoreHolder(View view) {
            super(view);
        }
    }

    public static class DepositHolder extends RecyclerView.ViewHolder {
        MaterialCardView card;
        TextView payment;
        TextView status;
        TextView amount;
        TextView date;

        public DepositHolder(View view) {
            super(view);
            card = view.findViewById(R.id.materialCardView);
            amount = view.findViewById(R.id.amount);
            payment = view.findViewById(R.id.payment);
            status = view.findViewById(R.id.status);
            date = view.findViewById(R.id.date);
        }

        public static void bindDeposit(DepositHolder holder, DepositAdapter listener) {
            // Reads the invoice at the holder's current adapter position rather than the bound
            // position argument. That entry must not be a null footer marker, because the getters
            // below are called on it.
            final Invoice invoice = (Invoice) listener.items.get(holder.getAdapterPosition());
            holder.amount.setText(invoice.getAmountText());
            holder.payment.setText(invoice.getPayment());
            final String status = invoice.getStatus();
            // The badge background comes from the first matching check: waiting payment gets
            // warning, in process gets info, success gets success, refund or expired gets danger,
            // and anything else gets the default.
            if (invoice.isWaitingPayment()) {
                holder.status.setBackground(
                        ContextCompat.getDrawable(holder.status.getContext(), R.drawable.bg_status_warning)
                );
            } else if (invoice.isInProcess()) {
                holder.status.setBackground(
                        ContextCompat.getDrawable(holder.status.getContext(), R.drawable.bg_status_info)
                );
            } else if (invoice.isSuccess()) {
                holder.status.setBackground(
                        ContextCompat.getDrawable(holder.status.getContext(), R.drawable.bg_status_success)
                );
            } else if (invoice.isRefund() || invoice.isExpired()) {
                holder.status.setBackground(
                        ContextCompat.getDrawable(holder.status.getContext(), R.drawable.bg_status_danger)
                );
            } else {
                holder.status.setBackground(
                        ContextCompat.getDrawable(holder.status.getContext(), R.drawable.bg_status_default)
                );
            }
            // Status text longer than two characters is shown as a wider pill. It is capped at 20
            // characters, sized to its content and padded on both sides by the collapse_height
            // dimension.
            if (status.length() > 2) {
                holder.status.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.status.getLayoutParams();
                layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                int padding = holder.status.getResources().getDimensionPixelOffset(R.dimen.collapse_height);
                holder.status.setPadding(padding, 0, padding, 0);
            }
            holder.status.setText(status);
            holder.date.setText(invoice.getDate());
            // The lambda captures this invoice, so a recycled holder gets a new listener on each
            // bind.
            holder.card.setOnClickListener(((View v) -> {
                openDetails(holder, invoice, v);
            }));
        }
        private static void openDetails(DepositHolder holder, Invoice invoice, View v) {
            // The details screen receives the invoice id under the "id" extra and is started from
            // the card's context.
            final Intent intent = new Intent(holder.card.getContext(), DepositDetailsActivity.class);
            intent.putExtra("id", invoice.getId());
            holder.card.getContext().startActivity(intent);
        }
    }
}
