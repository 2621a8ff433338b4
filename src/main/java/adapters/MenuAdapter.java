package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rpulsaonline.app.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import app.config.MenuItem2;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuHolder> {

    private final Activity activity;
    private final ArrayList<MenuItem2> items = new ArrayList<>();
    private ItemClickListener listener;

    public MenuAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void addItem(MenuItem2 item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
    }

    public MenuItem2 getItem(int position) {
        return items.get(position);
    }

    @Override
    public MenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MenuHolder(LayoutInflater.from(activity).inflate(R.layout.menu_adapter, parent, false));
    }

    @Override
    public void onBindViewHolder(MenuHolder holder, int position) {
        MenuItem2 item = items.get(position);
        if (item.getIcon().isEmpty()) {
            holder.icon.setVisibility(View.GONE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            Picasso.get().load(item.getIcon()).error(R.drawable.image_broken).into(holder.icon);
        }
        holder.label.setText(item.getTitle());
        holder.summary.setText(item.getSubtitle());
        if (listener != null) {
            holder.itemView.setOnClickListener(v -> listener.onItemClick(holder.getAdapterPosition()));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    static class MenuHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label, summary;

        MenuHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            label = view.findViewById(R.id.label);
            summary = view.findViewById(R.id.summary);
        }
    }
}
