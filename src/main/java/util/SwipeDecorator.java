package util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeDecorator {
    private final Context context;
    private final Canvas canvas;
    private final RecyclerView.ViewHolder viewHolder;
    private final float dX;
    private final int actionState;
    private int backgroundColor;
    private int iconRes;

    SwipeDecorator(Context context, Canvas canvas, RecyclerView.ViewHolder viewHolder, float dX, int actionState) {
        this.context = context;
        this.canvas = canvas;
        this.viewHolder = viewHolder;
        this.dX = dX;
        this.actionState = actionState;
    }

    public void decorate() {
        if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE) {
            return;
        }
        View item = viewHolder.itemView;
        Drawable icon = ContextCompat.getDrawable(context, iconRes);
        int margin = (int) (16 * context.getResources().getDisplayMetrics().density);
        int top = item.getTop() + (item.getHeight() - icon.getIntrinsicHeight()) / 2;
        int left = dX > 0 ? item.getLeft() + margin : item.getRight() - margin - icon.getIntrinsicWidth();
        canvas.save();
        if (dX > 0) {
            canvas.clipRect(item.getLeft(), item.getTop(), item.getLeft() + dX, item.getBottom());
        } else {
            canvas.clipRect(item.getRight() + dX, item.getTop(), item.getRight(), item.getBottom());
        }
        canvas.drawColor(backgroundColor);
        icon.setBounds(left, top, left + icon.getIntrinsicWidth(), top + icon.getIntrinsicHeight());
        icon.draw(canvas);
        canvas.restore();
    }

    public static class Builder {
        private final SwipeDecorator decorator;

        public Builder(Context context, Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            decorator = new SwipeDecorator(context, canvas, viewHolder, dX, actionState);
        }

        public Builder withBackgroundColor(int backgroundColor) {
            decorator.backgroundColor = backgroundColor;
            return this;
        }

        public Builder withIcon(int iconRes) {
            decorator.iconRes = iconRes;
            return this;
        }

        public SwipeDecorator enable() {
            return decorator;
        }
    }
}
