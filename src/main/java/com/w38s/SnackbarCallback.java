/*
 * Carries out the delete behind a snackbar. When the snackbar appears, it removes the tapped
 * number from the adapter's list. When the snackbar goes away for any reason, it saves the list
 * for the current product. The untyped BaseCallback overrides cast to Snackbar and forward to the
 * typed handlers.
 */
package com.w38s;

import android.view.View;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

class SnackbarCallback extends BaseTransientBottomBar.BaseCallback {

    @Override
    public void onDismissed(Object snackbar, int event) {
        handleDismissed((Snackbar) snackbar, event);
    }

    @Override
    public void onShown(Object sb) {
        handleShown((Snackbar) sb);
    }

    /**
     * Runs on every dismissal, including after cancel, so the saved list includes any number
     * undoDelete put back; deleting B from [A, B, C] and then cancelling saves [A, B, C].
     */
    public void handleDismissed(Snackbar transientBottomBar, int event) {
        super.onDismissed(transientBottomBar, event);
        listener.adapter.activity.session.setLastNumbers(
                listener.adapter.activity.product.getId(), listener.adapter.items);
        listener.adapter.layout.setVisibility(
                listener.adapter.items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void handleShown(Snackbar snackbar) {
        super.onShown(snackbar);
        // The index and number are stored on the activity so the undo can reinsert the same value
        // at the same place.
        listener.adapter.activity.removedPosition = listener.holder.getAdapterPosition();
        listener.adapter.activity.removedNumber = (String) listener.adapter.items.get(
                listener.adapter.activity.removedPosition);
        listener.adapter.items.remove(listener.adapter.activity.removedPosition);
        listener.adapter.notifyItemRemoved(listener.adapter.activity.removedPosition);
        listener.adapter.layout.setVisibility(
                listener.adapter.items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    final DeleteClickListener listener;

    SnackbarCallback(DeleteClickListener deleteClickListener) {
        super();
        listener = deleteClickListener;
    }
}
