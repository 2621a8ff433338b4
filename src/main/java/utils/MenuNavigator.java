package utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MenuItem;

import com.rpulsaonline.app.R;
import com.w38s.AccountActivity;
import com.w38s.BalanceActivity;
import com.w38s.FavoritesActivity;
import com.w38s.HomeActivity;
import com.w38s.SubcategoryActivity;
import com.w38s.TransactionsActivity;

import java.util.ArrayList;

import app.config.AppStore;
import app.config.MenuItem2;
import app.home.dialogs.ItemDialogs;

public class MenuNavigator {

    // Bottom navigation: opens the item's screen in place of the current one (Home stays underneath)
    public static void navigate(Activity activity, MenuItem item) {
        Class<?> target;
        int id = item.getItemId();
        if (id == R.id.navb_home) {
            target = HomeActivity.class;
        } else if (id == R.id.navb_transaksi) {
            target = TransactionsActivity.class;
        } else if (id == R.id.navb_favorite) {
            target = FavoritesActivity.class;
        } else if (id == R.id.navb_saldo) {
            target = BalanceActivity.class;
        } else if (id == R.id.navb_akun) {
            target = AccountActivity.class;
        } else {
            return;
        }
        if (activity.getClass() == target) {
            return;
        }
        activity.startActivity(new Intent(activity, target).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        activity.overridePendingTransition(0, 0);
        if (!(activity instanceof HomeActivity)) {
            activity.finish();
        }
    }

    // A category/menu entry: its popup menu, its sub-categories, its link, or else the order page of its product id
    public static void open(Activity activity, boolean circleIcon, MenuItem2 item, boolean withLook) {
        if (item.getBottomMenu() != null && !item.getBottomMenu().isEmpty()) {
            new ItemDialogs.ItemDialogBuilder(activity, item.getTitle(), item.getBottomMenu(), circleIcon).create().show();
        } else if (item.getSubCategories() != null && !item.getSubCategories().isEmpty()) {
            openSubcategories(activity, circleIcon, item.getTitle(), item.getSubCategories(), "list");
        } else if (item.getGridSubCategories() != null && !item.getGridSubCategories().isEmpty()) {
            openSubcategories(activity, circleIcon, item.getTitle(), item.getGridSubCategories(), "grid");
        } else if (!TextUtils.isEmpty(item.getLink())) {
            AppStore.getInstance(activity).openLink(item.getLink());
        } else {
            Intent intent = AppStore.getInstance(activity).newOrderIntent().putExtra("product_id", item.getId());
            if (withLook) {
                intent.putExtra("attr_title", item.getTitle())
                        .putExtra("attr_icon", item.getIcon())
                        .putExtra("attr_background_color", item.getBackgroundColor())
                        .putExtra("attr_circle_icon", circleIcon);
            }
            activity.startActivity(intent);
        }
    }

    private static void openSubcategories(Activity activity, boolean circleIcon, String title, ArrayList categories, String type) {
        activity.startActivity(new Intent(activity, SubcategoryActivity.class)
                .putExtra("title", title)
                .putExtra("categories", categories)
                .putExtra("circle_icon", circleIcon)
                .putExtra("animation", "left")
                .putExtra("type", type));
    }
}
