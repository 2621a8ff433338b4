/*
 * Renders one home-screen category section: the constructor inflates the layout and finds its
 * views, and bind applies CategoryData to them. bind uses the title, the optional more link and
 * the ItemStyle to set up the header, card, divider and a grid RecyclerView, then installs a
 * CategoryListAdapter. Several ItemStyle strings are color values passed to Color.parseColor: key
 * fills the card, label strokes it, hint colors the title and value colors the divider. Item taps
 * go through MenuNavigator; the header's more label opens a link through the data source, and the
 * adapter's more callback opens a dialog.
 */
package app.home.sections;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.rpulsaonline.app.R;

import java.util.ArrayList;

import app.adapters.CategoryListAdapter;
import app.adapters.HomeSectionBuilder;

import app.config.MenuItem2;

import app.home.dialogs.ItemDialogs;

import utils.MenuNavigator;

public class CategoryHolder
{
    public final HomeSectionBuilder context;
    public final CategoryData data;
    public final View root;
    private final RelativeLayout header;
    private final TextView title;
    private final TextView more;
    private final View divider;
    private final RecyclerView list;
    private final MaterialCardView card;
    
    public CategoryHolder(final HomeSectionBuilder context, final CategoryData data) {
        this.context = context;
        this.data = data;
        this.root = View.inflate(context.activity, R.layout.main_content_category, null);
        this.header = this.root.findViewById(R.id.header);
        this.title = this.root.findViewById(R.id.title);
        this.more = this.root.findViewById(R.id.more);
        this.divider = this.root.findViewById(R.id.divider);
        this.list = this.root.findViewById(R.id.recyclerView);
        this.card = this.root.findViewById(R.id.cardView);
    }
    
    /**
     * list is the raw section item list, cast for the adapter. Item taps open the tapped item
     * through MenuNavigator with the style's visible and enabled flags. The adapter's more
     * callback ignores its position and shows a dialog with the title and the whole list. A
     * non-empty placeholder string is passed to setTextColor.
     */
    private CategoryListAdapter createAdapter(final String title, final ArrayList list, final MenuItem2.ItemStyle itemStyle) {
        final CategoryListAdapter adapter = new CategoryListAdapter((ArrayList<MenuItem2>)list, itemStyle.getWidth(), itemStyle.isVisible(), false);
        adapter.setListener(new CategoryListAdapter.ItemActionListener() {
            @Override
            public void onItemClick(final int position) {
                MenuNavigator.open(CategoryHolder.this.context.activity, itemStyle.isVisible(), adapter.getItem(position), itemStyle.isEnabled());
            }
            
            @Override
            public void onMoreClick(final int position) {
                new ItemDialogs.ItemDialogBuilder(CategoryHolder.this.context.activity, title, list, itemStyle.isVisible()).create().show();
            }
        });
        if (itemStyle.getPlaceholder() != null && !itemStyle.getPlaceholder().isEmpty()) {
            adapter.setTextColor(itemStyle.getPlaceholder());
        }
        return adapter;
    }
    
    /**
     * Opens the more link's url; bind wires this only when that url is non-empty.
     */
    private void onMoreClick(final View view) {
        this.context.dataSource.openLink(this.data.more.url);
    }
    
    public CategoryHolder bind() {
        // The title row and divider are hidden when the title is empty or the style is not
        // expanded, and title must be non-null for this check. Otherwise the more label is shown,
        // and its click is wired only for a non-empty url.
        if (this.data.title.isEmpty() || !this.data.style.isExpanded()) {
            this.header.setVisibility(View.GONE);
            this.divider.setVisibility(View.GONE);
        }
        else {
            this.title.setText(this.data.title);
            final CategoryData.MoreLink more = this.data.more;
            if (more != null) {
                this.more.setText(more.label);
                this.more.setVisibility(View.VISIBLE);
                if (!this.data.more.url.isEmpty()) {
                    this.more.setOnClickListener(view -> this.onMoreClick(view));
                }
            }
        }
        // Non-selectable sections get square corners and no side margins; setLayoutParams is
        // called so the changed margins take effect.
        if (!this.data.style.isSelectable()) {
            this.card.setRadius(0.0f);
            final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)this.card.getLayoutParams();
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            this.card.setLayoutParams(layoutParams);
        }
        if (this.data.style.getKey() != null && !this.data.style.getKey().isEmpty()) {
            // "transparent" is special-cased: color 0 is fully transparent, and elevation 0 drops
            // the shadow. Any other key must be a string Color.parseColor accepts, such as
            // #FF0000, or it throws IllegalArgumentException.
            if (this.data.style.getKey().equals("transparent")) {
                this.card.setCardBackgroundColor(ColorStateList.valueOf(0));
                this.card.setElevation(0.0f);
            }
            else {
                this.card.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor(this.data.style.getKey())));
            }
        }
        // Without a stroke color, the stroke width is set to 0 so no border is drawn.
        if (this.data.style.getLabel() != null && !this.data.style.getLabel().isEmpty()) {
            this.card.setStrokeColor(Color.parseColor(this.data.style.getLabel()));
        }
        else {
            this.card.setStrokeWidth(0);
        }
        if (!this.data.style.isExpanded()) {
            this.header.setVisibility(View.GONE);
        }
        else if (this.data.style.getHint() != null && !this.data.style.getHint().isEmpty()) {
            this.title.setTextColor(Color.parseColor(this.data.style.getHint()));
        }
        // Not highlighted: the divider is hidden and the bottom margins of the title and more
        // label drop to 0. Otherwise a non-empty value colors the divider.
        if (!this.data.style.isHighlighted()) {
            this.divider.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams2;
            (layoutParams2 = (RelativeLayout.LayoutParams)this.title.getLayoutParams()).bottomMargin = 0;
            this.title.setLayoutParams(layoutParams2);
            RelativeLayout.LayoutParams layoutParams3;
            (layoutParams3 = (RelativeLayout.LayoutParams)this.more.getLayoutParams()).bottomMargin = 0;
            this.more.setLayoutParams(layoutParams3);
        }
        else if (this.data.style.getValue() != null && !this.data.style.getValue().isEmpty()) {
            this.divider.setBackgroundColor(Color.parseColor(this.data.style.getValue()));
        }
        // The style's height is the grid's span count; GridLayoutManager throws for a span count
        // below 1.
        this.list.setLayoutManager(new GridLayoutManager(this.context.activity, this.data.style.getHeight()));
        this.list.setItemAnimator(new DefaultItemAnimator());
        this.list.setAdapter(this.createAdapter(this.data.title, this.data.items, this.data.style));
        return this;
    }
    
    /**
     * Fresh data has a more link whose label and url are null, an empty item list and a default
     * style, while title stays null until set.
     */
    public static class CategoryData
    {
        public String title;
        public MoreLink more;
        public ArrayList<MenuItem2> items;
        public MenuItem2.ItemStyle style;
        
        public CategoryData() {
            this.more = new MoreLink();
            this.items = new ArrayList<MenuItem2>();
            this.style = new MenuItem2.ItemStyle();
        }
        
        public static class MoreLink
        {
            public String label;
            public String url;
        }
    }
}
