/*
 * Shows a list of coupons in a RecyclerView, one CouponView card per CouponItem. Items are only
 * ever appended through addItem, which reports the insertion at the last index. Binding styles
 * each row by the item's selected flag and connects the row's button to the listener, which
 * receives the holder's current adapter position. The listener has to be set before rows are
 * bound, because binding attaches the button handler only when a listener is present.
 */
package app.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.rpulsaonline.app.R;

import java.util.ArrayList;

import yyydjk.com.library.CouponView;

public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.CouponViewHolder>  {

    public interface CouponClickListener {

        void onPositionClick(int index);
    }

    /**
     * Raw list whose entries are CouponItem objects; getItem and bindItem cast each entry back to
     * that type.
     */
    ArrayList items = new ArrayList();
    CouponClickListener listener;

    public void addItem(CouponItem i) {
        items.add(i);
        // The new item sits at the end, so size minus one is its index: after the first add the
        // size is 1 and the index is 0.
        notifyItemInserted(items.size() - 1);
    }

    public CouponItem getItem(int index) {
        return (CouponItem) items.get(index);
    }

    public void bindItem(CouponAdapter.CouponViewHolder holder, int position) {

        CouponItem data = (CouponItem) items.get(position);
        View cardView = holder.itemView;
        CouponView couponView = (CouponView) cardView;
        // The row's layout params are cast to RecyclerView's params, so the inflated card must be
        // laid out inside a RecyclerView.
        ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) cardView.getLayoutParams();
        // Only the first row gets a top margin, copied from its bottom margin, so the gap above
        // the list matches the gaps between rows. Other rows reset it to 0 because a recycled card
        // may still carry the first row's value.
        if(position == 0) {
            params.topMargin = params.bottomMargin;
        }else{
            params.topMargin = 0;
        }
        // Selected coupons get the accent background, a visible button and white text; other
        // coupons are greyed out and their button is hidden, so only selected rows offer the
        // button.
        if (data.isSelected()) {
            couponView.setBackgroundResource(R.color.colorAccent);
            holder.button.setVisibility(View.VISIBLE);
            holder.nameText.setTextColor(Color.WHITE);
            holder.descriptionText.setTextColor(Color.WHITE);
            holder.codeText.setTextColor(Color.BLACK);
        } else {
            couponView.setBackgroundResource(R.color.gray);
            holder.button.setVisibility(View.GONE);
            holder.nameText.setTextColor(Color.GRAY);
            holder.descriptionText.setTextColor(Color.GRAY);
            holder.codeText.setTextColor(Color.GRAY);
        }
        // The code must be non-null because isEmpty is called on it; an empty code hides the code
        // line.
        holder.codeText.setVisibility(data.getCode().isEmpty() ? View.GONE : View.VISIBLE);
        holder.nameText.setText(data.getName());
        holder.descriptionText.setText(data.getDescription());
        holder.codeText.setText(data.getCode());
        if (listener != null) {
            // The lambda reads the position through the holder when the click happens, so the
            // position stays correct after later inserts shift the rows.
            holder.button.setOnClickListener((View v) -> onButtonClick(holder, v));
        }
    }

    @Override
    public CouponAdapter.CouponViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_coupon_list_item, parent, false);
        return new CouponViewHolder(rowItem);
    }

    private void onButtonClick(CouponViewHolder holder, View itemView) {

        // getAdapterPosition can return NO_POSITION (-1) when the row is not currently laid out,
        // and the listener receives that value unchanged.
        listener.onPositionClick(holder.getAdapterPosition());
    }

    public void setListener(CouponClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(CouponAdapter.CouponViewHolder holder, int position) {
        bindItem(holder, position);
    }

    static class CouponViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private final TextView codeText;
        private final TextView descriptionText;
        private final MaterialButton button;

        CouponViewHolder(View itemView) {

            super(itemView);
            nameText = itemView.findViewById(R.id.name);
            codeText = itemView.findViewById(R.id.code);
            descriptionText = itemView.findViewById(R.id.description);
            button = itemView.findViewById(R.id.button);
        }
    }

    /**
     * Plain data item whose setters return this, so an item can be built in one chained
     * expression; the adapter stores extra but never reads it.
     */
    public static class CouponItem {

        private String name, code, description;
        private String extra;
        private boolean selected;

        public String getCode() {

            return code;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getExtra() {
            return extra;
        }

        public boolean isSelected() {
            return selected;
        }

        public CouponItem setCode(String code) {
            this.code = code;
            return this;
        }

        public CouponItem setDescription(String description) {
            this.description = description;
            return this;
        }

        public CouponItem setSelected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public CouponItem setName(String name) {
            this.name = name;
            return this;
        }

        public CouponItem setExtra(String extra) {
            this.extra = extra;
            return this;
        }
    }
}
