/*
 * Renders the home screen's top shortcut menu. bind optionally clears the layout background and
 * sets up a three-column grid with a GridMenuAdapter. It then adds three fixed items built by
 * createMenuItem: one titled with balanceTitle, one with the deposit string and one with the
 * notifications string, each with its own link path. A tap passes the tapped MenuItem2 to
 * MenuNavigator with both flags false.
 */
package app.home.sections;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rpulsaonline.app.R;

import app.adapters.GridMenuAdapter;
import app.adapters.HomeSectionBuilder;

import app.config.MenuItem2;

import utils.MenuNavigator;

public class TopMenuHolder
{
    public final HomeSectionBuilder context;
    public final TopMenuData data;
    public final View root;
    private final LinearLayout layout;
    private final RecyclerView list;
    
    public TopMenuHolder(final HomeSectionBuilder context, final TopMenuData data) {
        this.context = context;
        this.data = data;
        this.root = View.inflate(context.activity, R.layout.main_content_default_top_menu, null);
        this.layout = this.root.findViewById(R.id.layout);
        this.list = this.root.findViewById(R.id.recyclerView);
    }
    
    /**
     * Builds a menu item with an empty id, icon and colors. Callers pass drawable resource ids as
     * position, so the icon resource travels in the position field.
     */
    static MenuItem2 createMenuItem(final int position, final String title, final String badge, final String link) {
        final MenuItem2 menuItem2 = new MenuItem2();
        menuItem2.setTitle(title);
        menuItem2.setId("");
        menuItem2.setIcon("");
        menuItem2.setPosition(position);
        menuItem2.setBadge(badge);
        menuItem2.setTextColor("");
        menuItem2.setBackgroundColor("");
        menuItem2.setLink(link);
        return menuItem2;
    }
    
    private void onMenuItemClick(final int position, final MenuItem2 menuItem2) {
        MenuNavigator.open(this.context.activity, false, menuItem2, false);
    }
    
    public TopMenuHolder bind() {
        // With transparentBackground set, the layout's background is removed; otherwise the layout
        // keeps the background from its inflated layout.
        if (this.data.transparentBackground) {
            this.layout.setBackground(null);
        }
        this.list.setLayoutManager(new GridLayoutManager(this.context.activity, 3));
        this.list.setItemAnimator(new DefaultItemAnimator());
        final GridMenuAdapter gridMenuAdapter = new GridMenuAdapter();
        gridMenuAdapter.setItemLayout(R.layout.menu_item_custom);
        gridMenuAdapter.setOnItemClickListener(this::onMenuItemClick);
        this.list.setAdapter(gridMenuAdapter);
        // Items are added after setAdapter in a fixed order, which fixes their grid positions:
        // balance, deposit, notifications.
        gridMenuAdapter.addItem(createMenuItem(R.drawable.ic_account_balance_wallet_black_24dp, this.data.balanceTitle, "", "akun/riwayat-saldo"));
        gridMenuAdapter.addItem(createMenuItem(R.drawable.ic_payment_black_24dp, this.context.activity.getString(R.string.deposit), "", "akun/deposit"));
        // The badge shows the unread count only when it is positive, so 7 gives "7" and 0 gives an
        // empty badge.
        gridMenuAdapter.addItem(createMenuItem(R.drawable.ic_notifications_black_24dp, this.context.activity.getString(R.string.notifications), (this.data.unreadCount > 0L) ? String.valueOf(this.data.unreadCount) : "", "akun/notifikasi"));
        return this;
    }
    
    public static class TopMenuData
    {
        public String balanceTitle;
        public long unreadCount;
        public boolean transparentBackground;
    }
}
