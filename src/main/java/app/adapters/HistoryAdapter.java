/*
 * Lists payment records in a RecyclerView, one row per PaymentRecord showing the amount, the
 * account, the bank, a short time and a status label. Records are appended one at a time or
 * cleared all at once. Each row's body forwards clicks to an optional listener along with the
 * row's current position.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.PaymentRecord;

import com.rpulsaonline.app.R;

import java.util.ArrayList;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    public interface HistoryClickListener {
        void onItemClick(View v, int position);
    }

    /**
     * Raw list of PaymentRecord entries, cast back to that type in getItem and bindItem.
     */
    private final ArrayList items = new ArrayList<>();
    private HistoryClickListener listener;

    /**
     * The position is read when the click happens, so it reflects inserts made after binding; with
     * no listener set, the click is ignored.
     */
    private void onItemClick(HistoryViewHolder holder, View v) {

        if (listener != null) {
            listener.onItemClick(v, holder.getAdapterPosition());
        }
    }

    public void addItem(PaymentRecord i) {

        items.add(i);
        // getItemCount already includes the new record, so count minus one is that record's index.
        notifyItemInserted(getItemCount() - 1);
    }

    public void clear() {

        items.clear();
        // A full data-set change is reported because every row disappears at once.
        notifyDataSetChanged();
    }

    public PaymentRecord getItem(int index) {

        return (PaymentRecord) items.get(index);
    }

    public void bindItem(HistoryViewHolder holder, int position) {

        PaymentRecord data = (PaymentRecord) items.get(position);

        holder.amountText.setText(data.getAmountText());
        // The account number and name are joined with a spaced hyphen: number 12345 and name X
        // give "12345 - X".
        String accountText = data.getAccountNumber() + " - " + data.getAccountName();
        holder.accountText.setText(accountText);
        holder.bankText.setText(data.getBankName());
        holder.dateText.setText(data.getShortTime());
        holder.statusText.setText(data.getStatus());
        // Each of the three listed statuses picks its own background. Any other status sets none,
        // so the view keeps the background it already had. The status must be non-null, because a
        // switch on a null String throws.
        switch (data.getStatus()) {

            case "PROSES": holder.statusText.setBackgroundResource(R.drawable.bg_status_info); break;
            case "SUKSES": holder.statusText.setBackgroundResource(R.drawable.bg_status_success); break;
            case "GAGAL": holder.statusText.setBackgroundResource(R.drawable.bg_status_danger); break;
        }
        // The handler is replaced on every bind, so a recycled holder reports clicks for its new
        // row.
        holder.container.setOnClickListener((v) -> onItemClick(holder, v));
    }

    @Override
    public HistoryAdapter.HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.sm_history_list, parent, false);
        return new HistoryViewHolder(rowItem);
    }

    public void setListener(HistoryClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(HistoryAdapter.HistoryViewHolder holder, int position) {
        bindItem(holder, position);
    }

    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        TextView amountText, accountText, bankText, dateText, statusText;

        HistoryViewHolder(View itemView) {

            super(itemView);
            container = itemView.findViewById(R.id.body);
            amountText = itemView.findViewById(R.id.amount);
            accountText = itemView.findViewById(R.id.account);
            bankText = itemView.findViewById(R.id.bank);
            dateText = itemView.findViewById(R.id.date);
            statusText = itemView.findViewById(R.id.status);
        }
    }
}
