/*
 * Handles a tap on the delete icon of a recent-number row. A snackbar names the number.
 * SnackbarCallback takes the row out of the adapter's list when the snackbar appears and saves the
 * list when it goes away. The cancel action puts the number back. The removed number and its index
 * are kept on the activity as removedNumber and removedPosition, so the callback and undoDelete
 * share them, and a position of -1 means nothing is waiting to be restored.
 */
package com.w38s;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.snackbar.Snackbar;
import com.rpulsaonline.app.R;

import java.util.ArrayList;

class DeleteClickListener implements View.OnClickListener {

    /**
     * Restores the number that SnackbarCallback removed, at the index it had; for example, items
     * [A, C] with removedPosition 1 and removedNumber B become [A, B, C]. Resetting
     * removedPosition to -1 makes a repeated call add nothing.
     */
    private void undoDelete(ArrayList items, LinearLayout layout, View view) {
        if (this.adapter.activity.removedPosition >= 0) {
            items.add(this.adapter.activity.removedPosition,
                    this.adapter.activity.removedNumber);

            this.adapter.notifyItemInserted(this.adapter.activity.removedPosition);

            this.adapter.activity.removedPosition = -1;
        }
        layout.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    final LastNumberAdapter adapter;
    final OrderActivityV2.LastNumberViewHolder holder;

    DeleteClickListener(LastNumberAdapter adapter, OrderActivityV2.LastNumberViewHolder holder) {
        super();
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        // The number is read from the list before the snackbar is shown, because handleShown is
        // what takes the row out.
        Snackbar snackbar = Snackbar.make(view,
                this.adapter.activity.getString(R.string.last_number_deleted)
                        .replace("{NUMBER}", (CharSequence) this.adapter.items.get(this.holder.getAdapterPosition())),
                Snackbar.LENGTH_LONG);

        ArrayList items = this.adapter.items;
        LinearLayout layout = this.adapter.layout;
        snackbar.setAction(R.string.cancel, v -> undoDelete(items, layout, v));

        snackbar.addCallback(new SnackbarCallback(this));
        snackbar.setActionTextColor(Color.YELLOW);
        snackbar.show();
    }
}
