package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rpulsaonline.app.R;

import java.util.ArrayList;

import app.config.MenuItem2;

public class GridMenuAdapter extends RecyclerView.Adapter<GridMenuAdapter.MenuHolder> {

    private final ArrayList<MenuItem2> items = new ArrayList<>();
    private int itemLayout;
    private ItemSelectionListener listener;

    public void setItemLayout(int layout) {
        this.itemLayout = layout;
    }

    public void setOnItemClickListener(ItemSelectionListener listener) {
        this.listener = listener;
    }

    public void addItem(MenuItem2 item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public MenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MenuHolder(LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(MenuHolder holder, int position) {
        MenuItem2 item = items.get(position);
        holder.icon.setImageResource(item.getPosition());
        holder.title.setText(item.getTitle());
        holder.badge.setText(item.getBadge());
        holder.badge.setVisibility(item.getBadge().isEmpty() ? View.GONE : View.VISIBLE);
        if (listener != null) {
            holder.itemView.setOnClickListener(v -> listener.onItemSelected(holder.getAdapterPosition(), item));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface ItemSelectionListener {
        void onItemSelected(int position, MenuItem2 item);
    }

    static class MenuHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title, badge;

        MenuHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.title);
            badge = view.findViewById(R.id.badge);
        }
    }
}
