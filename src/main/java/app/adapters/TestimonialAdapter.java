/*
 * Lists testimonials, stored as CheckoutInfo objects, in a RecyclerView with one fixed layout per
 * item. addItem appends an entry and reports the new last position. bindItem fills a holder and
 * gives a guest look to entries whose isRequired is false.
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

import app.config.CheckoutInfo;

import com.rpulsaonline.app.R;

import java.util.ArrayList;

public class TestimonialAdapter extends RecyclerView.Adapter {
    private final ArrayList items = new ArrayList<CheckoutInfo>();

    public void addItem(CheckoutInfo testimonial) {
        items.add(testimonial);
        notifyItemInserted(getItemCount() - 1);
    }

    public void bindItem(TestimonialHolder holder, int position) {
        CheckoutInfo dataItem = (CheckoutInfo) items.get(position);
        // Entries with isRequired false get a black-tinted avatar area, a help icon and the guest
        // label in place of a name.
        if (!dataItem.isRequired()) {
            holder.container.setBackgroundTintList(
                ColorStateList.valueOf(
                    
                        holder.container.getContext().getResources().getColor(R.color.black)
                )
            );
            holder.icon.setImageDrawable(
                    ContextCompat.getDrawable(holder.icon.getContext(), R.drawable.ic_help_outline_black_24dp)
            );
            holder.userName.setText(holder.userName.getContext().getString(R.string.guest));
        } else {
            // This branch clears the tint and the icon, so a recycled holder does not keep the
            // guest look.
            holder.container.setBackgroundTintList(null);
            holder.icon.setImageDrawable(null);
            holder.userName.setText(dataItem.getTitle());
        }

        // For every entry, the subtitle, button label and hint fill the phone, message and date
        // fields.
        holder.phoneNumber.setText(dataItem.getSubtitle());
        holder.message.setText(dataItem.getButtonLabel());
        holder.date.setText(dataItem.getHint());
    }

    static class TestimonialHolder extends RecyclerView.ViewHolder {
        TextView userName;
        TextView phoneNumber;
        TextView message;
        TextView date;
        RelativeLayout container;
        ImageView icon;
        TestimonialHolder(View view) {
            super(view);
            container = view.findViewById(R.id.left);
            icon = view.findViewById(R.id.icon);
            userName = view.findViewById(R.id.user);
            message = view.findViewById(R.id.message);
            phoneNumber = view.findViewById(R.id.phoneNumber);
            date = view.findViewById(R.id.date);
        }
    }

    @Override
    public TestimonialHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.testimonial_list, parent, false);
        return new TestimonialHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // Holders always come from onCreateViewHolder, so the cast holds.
        bindItem((TestimonialHolder) holder, pos);
    }
}
