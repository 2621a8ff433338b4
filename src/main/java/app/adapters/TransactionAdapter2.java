/*
 * Shows transaction records in a RecyclerView with an optional product image and a coloured status
 * badge. Items are appended with addItem. The static bindTransaction reads the item at the
 * holder's position and loads its image through Picasso when images are enabled. It then fills the
 * text fields and picks the badge background from either the two-letter status code or the item's
 * status checks. A tap is forwarded to the optional TransactionClickListener with the item and its
 * current position.
 */
package app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.config.Transaction;

import com.rpulsaonline.app.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import util.RoundedCornersTransform;

import java.util.ArrayList;

public class TransactionAdapter2 extends RecyclerView.Adapter {
    private final ArrayList items = new ArrayList<Transaction>();
    /**
     * Fixed at construction; when false, every holder's image is hidden.
     */
    private final boolean showImages;
    private TransactionClickListener listener;

    public TransactionAdapter2(boolean showGraphics) {
        showImages = showGraphics;
    }

    public void addItem(Transaction item) {
        items.add(item);
        // The new item is last, so its index is the list size minus one.
        notifyItemInserted(items.size() - 1);
    }

    public void setListener(TransactionClickListener handler) {
        listener = handler;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        TransactionHolder.bindTransaction((TransactionHolder) holder, this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
        LayoutInflater inflator = LayoutInflater.from(parent.getContext());
        return new TransactionHolder(inflator.inflate(R.layout.transactions_list_item, parent, false));
    }

    static class TransactionHolder extends RecyclerView.ViewHolder {
        private final TextView provider;
        private final TextView phoneNumber;
        private final TextView price;
        private final TextView date;
        private final TextView voucher;
        private final TextView status;
        private final ImageView image;

        TransactionHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            provider = view.findViewById(R.id.provider);
            voucher = view.findViewById(R.id.voucher);
            phoneNumber = view.findViewById(R.id.phoneNumber);
            price = view.findViewById(R.id.price);
            date = view.findViewById(R.id.date);
            status = view.findViewById(R.id.status);
        }
        public static void bindTransaction(TransactionHolder holder, TransactionAdapter2 listener) {
            final Transaction item = (Transaction) listener.items.get(holder.getAdapterPosition());
            // While loading, the image shows a placeholder, and on failure it shows a broken-image
            // drawable. The loaded image is drawn with rounded corners.
            if (listener.showImages) {
                final String url = item.getImageUrl();
                final RequestCreator request = Picasso.get().load(url);
                request.placeholder(R.drawable.image_default);
                request.error(R.drawable.image_broken);
                request.transform(new RoundedCornersTransform(15, 0));
                request.into(holder.image);
            } else {
                holder.image.setVisibility(View.GONE);
            }
            holder.provider.setText(item.getProviderName());
            holder.voucher.setText(item.getVoucherName());
            // Shows the customer id, falling back to the phone number when the id is empty.
            holder.phoneNumber.setText(
                    item.getCustomerId().isEmpty() ? item.getPhone() : item.getCustomerId()
            );
            holder.price.setText(item.getPriceStr());
            holder.date.setText(item.getDate());
            final String status = item.getStatus();
            final Context context = holder.status.getContext();
            // All five backgrounds are resolved on every bind, though only one is used.
            final Drawable wpDrawable = statusBackground(context, "WP");
            final Drawable ipDrawable = statusBackground(context, "IP");
            final Drawable okDrawable = statusBackground(context, "OK");
            final Drawable clDrawable = statusBackground(context, "CL");
            final Drawable dfDrawable = statusBackground(context, "DF");
            // A two-letter status is matched as a code: WP gets warning, IP gets info, OK gets
            // success, CL gets danger, and any other code gets the default.
            if (status.length() == 2) {
                switch (status) {
                    case "WP":
                        holder.status.setBackground(wpDrawable);
                        break;

                    case "IP":
                        holder.status.setBackground(ipDrawable);
                        break;

                    case "OK":
                        holder.status.setBackground(okDrawable);
                        break;

                    case "CL":
                        holder.status.setBackground(clDrawable);
                        break;

                    default:
                        holder.status.setBackground(dfDrawable);
                }
            } else {
                // Longer status text is shown as a content-sized pill, capped at 20 characters and
                // padded on both sides by collapse_height.
                holder.status.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.status.getLayoutParams();
                layoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                int padding = holder.status.getResources().getDimensionPixelOffset(R.dimen.collapse_height);
                holder.status.setPadding(padding, 0, padding, 0);
                // The first matching check wins, so an item that reports both success and another
                // state gets the success colour.
                if (item.isSuccess()) {
                    holder.status.setBackground(okDrawable);
                } else if (item.isWaitingPayment()) {
                    holder.status.setBackground(wpDrawable);
                } else if (item.isInProcess()) {
                    holder.status.setBackground(ipDrawable);
                } else if (item.isExpired() || item.isCancelled()) {
                    holder.status.setBackground(clDrawable);
                } else {
                    holder.status.setBackground(dfDrawable);
                }
            }
            holder.status.setText(status);
            // The listener field is read at tap time, so a listener set later still receives
            // clicks on items that are already bound.
            holder.itemView.setOnClickListener((View view) -> {
                onItemClicked(listener, holder, item, view);
            });
        }

        private static void onItemClicked(TransactionAdapter2 adapter, TransactionHolder holder, Transaction item, View v) {
            // Taps are ignored while no listener is set. The position is read at tap time, so it
            // can differ from the position used at bind time after insertions.
            if (adapter.listener != null) {
                adapter.listener.onItemClick(v, holder.getAdapterPosition(), item);
            }
        }
        /**
         * Maps a status code to its drawable; unrecognised codes get the default background.
         */
        private static Drawable statusBackground(Context context, String status) {
            int id = R.drawable.bg_status_default;
            switch (status) {
                case "WP":
                    id = R.drawable.bg_status_warning;
                    break;

                case "IP":
                    id = R.drawable.bg_status_info;
                    break;

                case "OK":
                    id = R.drawable.bg_status_success;
                    break;

                case "CL":
                    id = R.drawable.bg_status_danger;
                    break;

                default:
                    break;
            }
            return ContextCompat.getDrawable(context, id);
        }
    }

    public interface TransactionClickListener {
        void onItemClick(View view, int pos, Transaction item);
    }
}
