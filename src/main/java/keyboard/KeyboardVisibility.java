package keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardVisibility {
    public static void setEventListener(Activity activity, KeyboardVisibilityListener listener) {
        View root = activity.findViewById(android.R.id.content).getRootView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean open;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                boolean isOpen = root.getHeight() - visible.height() > root.getHeight() * 0.15;
                if (isOpen != open) {
                    open = isOpen;
                    listener.onVisibilityChanged(isOpen);
                }
            }
        });
    }

    public interface KeyboardVisibilityListener {
        void onVisibilityChanged(boolean isOpen);
    }
}
