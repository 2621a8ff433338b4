package utils;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import app.config.AppStore;

public class BaseJsInterface {
    private final Activity activity;

    public BaseJsInterface(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void setLatLong(double latitude, double longitude) {
        AppStore.getInstance(activity).getPrefs().edit()
                .putString("latitude", String.valueOf(latitude))
                .putString("longitude", String.valueOf(longitude))
                .putLong("location_updated", System.currentTimeMillis() / 1000)
                .apply();
    }
}
