package utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;
import android.widget.Toast;

public class ToastHelper {
    public static final int STYLE_INFO = 0;
    public static final int STYLE_SUCCESS = 1;
    public static final int STYLE_WARNING = 2;
    public static final int STYLE_ERROR = 3;
    private static final int[] COLORS = {0xFF2196F3, 0xFF4CAF50, 0xFFFF9800, 0xFFF44336};

    public static Toast make(Context context, CharSequence text, int duration, int style) {
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        GradientDrawable background = new GradientDrawable();
        background.setColor(COLORS[style]);
        background.setCornerRadius(padding * 2);
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setPadding(padding * 2, padding, padding * 2, padding);
        view.setBackground(background);
        Toast toast = Toast.makeText(context, text, duration);
        toast.setView(view);
        return toast;
    }
}
