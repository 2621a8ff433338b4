package app.adapters;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rpulsaonline.app.R;

import java.util.ArrayList;

import app.config.Member;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.NotificationHolder> {

    private final ArrayList<Member> items = new ArrayList<>();
    private OnItemClickListener listener;

    public void add(Member member) {
        items.add(member);
        notifyItemInserted(items.size() - 1);
    }

    public Member getItem(int position) {
        return items.get(position);
    }

    public void update(Member member, int position) {
        items.set(position, member);
        notifyItemChanged(position);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public NotificationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NotificationHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notifications_adapter, parent, false));
    }

    @Override
    public void onBindViewHolder(NotificationHolder holder, int position) {
        Member member = items.get(position);
        holder.title.setText(member.getTitle());
        holder.title.setTypeface(null, member.isRead() ? Typeface.NORMAL : Typeface.BOLD);
        holder.message.setText(member.getMessage());
        holder.date.setText(member.getDate());
        if (listener != null) {
            holder.itemView.setOnClickListener(v -> listener.onItemClick(v, holder.getAdapterPosition()));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    static class NotificationHolder extends RecyclerView.ViewHolder {
        final TextView title, message, date;

        NotificationHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            message = view.findViewById(R.id.message);
            date = view.findViewById(R.id.date);
        }
    }
}
