package dialogs;

import android.app.Activity;
import android.content.Context;

import com.rpulsaonline.app.R;

import app.home.dialogs.AppAlertDialogBuilder;

public class AlertHelper {
    public static void show(Context context, String message, boolean finish) {
        new AppAlertDialogBuilder(context)
                .setMessage(message)
                .setPositiveButton(R.string.close, null)
                .withDismissListener(finish ? dialog -> ((Activity) context).finish() : null)
                .show();
    }
}
