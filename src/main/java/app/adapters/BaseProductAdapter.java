package app.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rpulsaonline.app.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import app.config.AppStore;
import app.config.Product2;

public abstract class BaseProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ArrayList<Product2> items = new ArrayList<>();
    private ProductItemCallback listener;
    private boolean imageVisible;

    public BaseProductAdapter(Activity activity) {
        this.imageVisible = AppStore.getInstance(activity).shouldShowProductImage();
    }

    public void setListener(ProductItemCallback listener) {
        this.listener = listener;
    }

    public ProductItemCallback getListener() {
        return listener;
    }

    public void addItem(Product2 product) {
        items.add(product);
        notifyItemInserted(items.size() - 1);
    }

    public Product2 getItem(int position) {
        return items.get(position);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void setImageVisible(boolean visible) {
        imageVisible = visible;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        BaseProductHolder holder = (BaseProductHolder) viewHolder;
        Product2 product = items.get(position);
        holder.name.setText(product.getName());
        holder.price.setText(product.getPriceText());
        if (imageVisible) {
            holder.image.setVisibility(View.VISIBLE);
            Picasso.get().load(product.getImageThumbnail())
                    .placeholder(R.drawable.image_default)
                    .error(R.drawable.image_broken)
                    .into(holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }
        holder.buyButton.setEnabled(product.getStatus() == 1);
        if (listener != null) {
            holder.itemView.setOnClickListener(v -> listener.onProductClick(holder.getAdapterPosition()));
            holder.buyButton.setOnClickListener(v -> listener.onBuyClick(holder.getAdapterPosition()));
        }
    }

    public interface ProductItemCallback {
        void onProductClick(int position);

        void onBuyClick(int position);
    }

    public static class BaseProductHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name, price;
        final View buyButton;

        public BaseProductHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            name = view.findViewById(R.id.voucher);
            price = view.findViewById(R.id.price);
            buyButton = view.findViewById(R.id.buttonBuy);
        }
    }
}
