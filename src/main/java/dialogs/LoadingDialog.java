package dialogs;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.rpulsaonline.app.R;

import app.config.AppStore;

public class LoadingDialog extends AlertDialog {
    private final TextView message;
    private LocationManager locationManager;

    LoadingDialog(Context context) {
        super(context);
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        message = new TextView(context);
        message.setPadding(padding, 0, 0, 0);
        layout.addView(message);
        setView(layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (locationManager != null) {
            LocationManagerCompat.getCurrentLocation(locationManager, LocationManager.GPS_PROVIDER, null,
                    ContextCompat.getMainExecutor(getContext()), this::onLocation);
        }
    }

    private void onLocation(Location location) {
        if (location != null) {
            AppStore.getInstance(getContext()).getPrefs().edit()
                    .putString("longitude", String.valueOf(location.getLongitude()))
                    .putString("latitude", String.valueOf(location.getLatitude()))
                    .putLong("location_updated", System.currentTimeMillis())
                    .apply();
        }
        dismiss();
    }

    public static class LoadingDialogBuilder {
        private final LoadingDialog dialog;

        public LoadingDialogBuilder(Context context) {
            dialog = new LoadingDialog(context);
        }

        public LoadingDialogBuilder setMessage(String message) {
            dialog.message.setText(message);
            return this;
        }

        public LoadingDialogBuilder setCancelable(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        public LoadingDialogBuilder requestLocation(Activity activity, boolean cancelable) {
            dialog.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            dialog.message.setText(R.string.please_wait_);
            dialog.setCancelable(cancelable);
            return this;
        }

        public LoadingDialog build() {
            return dialog;
        }
    }
}
