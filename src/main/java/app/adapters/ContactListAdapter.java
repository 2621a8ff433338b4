/*
 * Shows a list of contacts in a RecyclerView, where a null entry stands for a "more" row that has
 * its own layout and gets no binding. Each contact row shows a name, an optional phone number, an
 * avatar and, when enabled, a delivery status icon. The avatar comes from an image path, a
 * drawable resource id or a default. Clicks and long clicks pass the row's adapter position and
 * the bound Parcel2 to ContactListener callbacks. Filtering first removes contacts with duplicate
 * codes from the source list, then matches the query against name and number.
 */
package app.adapters;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rpulsaonline.app.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import app.config.Parcel2;

public class ContactListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Source list; each filter pass replaces it with a version without duplicate codes.
     */
    private ArrayList contacts;
    private ArrayList filteredContacts;
    private ContactListener longClickListener;
    private ContactListener clickListener;
    private boolean showStatus;

    /**
     * Both lists start as the same object, so duplicate codes stay visible until the first filter
     * pass runs.
     */
    public ContactListAdapter(ArrayList list, ContactListener contactListener) {
        this.contacts = list;
        this.filteredContacts = list;
        this.clickListener = contactListener;
    }

    private void onItemClick(ContactViewHolder holder, Parcel2 parcel, View view) {
        clickListener.onContactSelected(holder.getAdapterPosition(), parcel);
    }

    /**
     * Returning true consumes the long click, so the normal click does not also fire.
     */
    private boolean onItemLongClick(ContactViewHolder holder, Parcel2 parcel, View view) {
        longClickListener.onContactSelected(holder.getAdapterPosition(), parcel);
        return true;
    }

    @Override
    public int getItemCount() {
        // The count includes null "more" rows, because they are entries of filteredContacts like
        // any contact.
        return filteredContacts.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                ArrayList filtered = new ArrayList();
                String query = charSequence.toString();
                ArrayList uniqueContacts = new ArrayList();
                ArrayList codes = new ArrayList();
                // Drop duplicate contacts by code, keeping null entries
                for (int i = 0; i < contacts.size(); i++) {
                    // Codes are compared as strings, and the first contact with a code wins; codes
                    // 7, 7, 9 keep the first 7 and the 9.
                    if (contacts.get(i) == null) {
                        uniqueContacts.add(null);
                    } else if (!codes.contains(String.valueOf(((Parcel2) contacts.get(i)).getCode()))) {
                        codes.add(String.valueOf(((Parcel2) contacts.get(i)).getCode()));
                        uniqueContacts.add(contacts.get(i));
                    }
                }
                // Storing the deduplicated list back into contacts makes the removal last for
                // later filters and for an empty query.
                contacts = uniqueContacts;
                if (query.isEmpty()) {
                    filtered = contacts;
                } else {
                    // Null rows pass any query, so a "more" row stays visible; a contact passes
                    // when its name or number contains the query, ignoring case.
                    for (Object next : contacts) {
                        if (next == null) {
                            filtered.add(null);
                        } else if (((Parcel2) next).getNote().toLowerCase().contains(query.toLowerCase()) || ((Parcel2) next).getProvider().toLowerCase().contains(query.toLowerCase())) {
                            filtered.add(next);
                        }
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = filtered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults result) {
                filteredContacts = (ArrayList) result.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemViewType(int position) {
        // Type 2 marks a null entry, built as a MoreViewHolder; 1 is a normal contact.
        return filteredContacts.get(position) == null ? 2 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // "More" rows carry no data, so only contact holders are bound.
        if (holder instanceof ContactViewHolder) {
            ContactViewHolder contactViewHolder = (ContactViewHolder) holder;
            Parcel2 parcel = (Parcel2) filteredContacts.get(contactViewHolder.getAdapterPosition());
            // The status icon is tinted with the success color for delivered contacts and gray
            // otherwise.
            if (showStatus) {
                int color = contactViewHolder.itemView.getContext().getResources().getColor(parcel.isDelivered() ? R.color.success : R.color.gray);
                contactViewHolder.statusIcon.setImageTintList(ColorStateList.valueOf(color));
                contactViewHolder.statusIcon.setVisibility(View.VISIBLE);
            } else {
                contactViewHolder.statusIcon.setVisibility(View.GONE);
            }
            // Avatar order: a non-empty tracking number is loaded by Picasso as an image path,
            // then a non-zero weight is used as a drawable resource id, then the default user
            // icon. Every branch sets both views' visibility, since holders are recycled.
            if (parcel.getTrackingNumber() == null || parcel.getTrackingNumber().isEmpty()) {
                if (parcel.getWeight() != 0) {
                    contactViewHolder.avatarAlt.setImageResource(parcel.getWeight());
                    contactViewHolder.avatarAlt.setVisibility(View.VISIBLE);
                    contactViewHolder.avatar.setVisibility(View.GONE);
                } else {
                    contactViewHolder.avatar.setImageResource(R.drawable.user_circle);
                    contactViewHolder.avatar.setVisibility(View.VISIBLE);
                    contactViewHolder.avatarAlt.setVisibility(View.GONE);
                }
            } else {
                Picasso.get().load(parcel.getTrackingNumber()).into(contactViewHolder.avatar);
                contactViewHolder.avatar.setVisibility(View.VISIBLE);
                contactViewHolder.avatarAlt.setVisibility(View.GONE);
            }
            contactViewHolder.name.setText(parcel.getNote());
            // getProvider must not return null; an empty value hides the number line.
            if (parcel.getProvider().isEmpty()) {
                contactViewHolder.phoneNumber.setVisibility(View.GONE);
            } else {
                contactViewHolder.phoneNumber.setText(parcel.getProvider());
                contactViewHolder.phoneNumber.setVisibility(View.VISIBLE);
            }
            // The lambda captures the Parcel2 bound here, while the position is read when the
            // click happens.
            contactViewHolder.itemView.setOnClickListener(view -> onItemClick(contactViewHolder, parcel, view));
            if (longClickListener != null) {
                contactViewHolder.itemView.setOnLongClickListener(view -> onItemLongClick(contactViewHolder, parcel, view));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater from = LayoutInflater.from(parent.getContext());
        if (viewType == 2) {
            return new MoreViewHolder(from.inflate(R.layout.contact_list_more, parent, false));
        }
        return new ContactViewHolder(from.inflate(R.layout.contact_list, parent, false));
    }

    public interface ContactListener {
        void onContactSelected(int position, Parcel2 contact);
    }

    static class MoreViewHolder extends RecyclerView.ViewHolder {
        MoreViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds two avatar views, one shown at a time, plus the name, number and status views.
     */
    static class ContactViewHolder extends RecyclerView.ViewHolder {
        CircleImageView avatar;
        ImageView avatarAlt;
        TextView name;
        TextView phoneNumber;
        ImageView statusIcon;

        ContactViewHolder(View itemView) {
            super(itemView);
            this.avatar = (CircleImageView) itemView.findViewById(R.id.icon);
            this.avatarAlt = (ImageView) itemView.findViewById(R.id.icon2);
            this.statusIcon = (ImageView) itemView.findViewById(R.id.icon3);
            this.name = (TextView) itemView.findViewById(R.id.name);
            this.phoneNumber = (TextView) itemView.findViewById(R.id.phoneNumber);
        }
    }

}
