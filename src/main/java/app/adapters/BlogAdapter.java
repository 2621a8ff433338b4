package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rpulsaonline.app.R;
import com.squareup.picasso.Picasso;
import com.w38s.BlogSinglePostActivity;

import java.util.ArrayList;

import app.config.Item;
import app.config.Order;

public class BlogAdapter extends RecyclerView.Adapter<BlogAdapter.PostHolder> {

    private final ArrayList<Order> posts = new ArrayList<>();
    private ArrayList<Item> categories;

    public ArrayList<Item> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<Item> categories) {
        this.categories = categories;
    }

    public void addPost(Order post) {
        posts.add(post);
        notifyItemInserted(posts.size() - 1);
    }

    private void openPost(Order post, View view) {
        Context context = view.getContext();
        context.startActivity(new Intent(context, BlogSinglePostActivity.class)
                .putExtra("id", post.getId())
                .putExtra("title", post.getTitle())
                .putExtra("author", post.getAuthor())
                .putExtra("date", post.getDate()));
    }

    @Override
    public PostHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PostHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.blog_adapter, parent, false));
    }

    @Override
    public void onBindViewHolder(PostHolder holder, int position) {
        Order post = posts.get(position);
        holder.title.setText(post.getTitle());
        holder.subtitle.setText(holder.subtitle.getContext().getString(R.string.posted_by)
                .replace("{AUTHOR}", post.getAuthor()).replace("{DATE}", post.getDate()));
        if (post.getThumbnail().isEmpty()) {
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            Picasso.get().load(post.getThumbnail()).error(R.drawable.image_broken).into(holder.image);
        }
        holder.itemView.setOnClickListener(v -> openPost(post, v));
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    static class PostHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title, subtitle;

        PostHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
        }
    }
}
