package app.home.dialogs;

import android.app.Activity;
import android.app.Dialog;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.adapters.CategoryListAdapter;
import app.config.MenuItem2;
import utils.MenuNavigator;

public class ItemDialogs {

    public static class ItemDialogBuilder {
        private final Dialog dialog;

        public ItemDialogBuilder(Activity activity, String title, ArrayList<MenuItem2> items, boolean circle) {
            CategoryListAdapter adapter = new CategoryListAdapter(items, 0, circle, false);
            RecyclerView list = new RecyclerView(activity);
            list.setLayoutManager(new GridLayoutManager(activity, 4));
            list.setAdapter(adapter);
            dialog = new AppAlertDialogBuilder(activity).setTitle(title).setView(list).create();
            adapter.setListener(new CategoryListAdapter.ItemActionListener() {
                @Override
                public void onMoreClick(int position) {
                }

                @Override
                public void onItemClick(int position) {
                    dialog.dismiss();
                    MenuNavigator.open(activity, circle, adapter.getItem(position), false);
                }
            });
        }

        public Dialog create() {
            return dialog;
        }
    }
}
