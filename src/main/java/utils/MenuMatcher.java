package utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.w38s.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;

import app.config.AppStore;

public class MenuMatcher {

    // Index of the menu entry ({label,url}) that leads to this screen: an in-app screen by its class, a web page by its url
    public static int indexOf(Context context, String activityClass, String url, JSONArray menu) throws JSONException {
        AppStore store = AppStore.getInstance(context);
        for (int i = 0; i < menu.length(); i++) {
            String link = store.absoluteUrl(menu.getJSONObject(i).getString("url"));
            String path = Uri.parse(link).getPath();
            Intent intent = store.resolveInAppIntent(link, path == null ? null : path.toLowerCase());
            String target = intent != null && intent.getComponent() != null ? intent.getComponent().getClassName() : WebViewActivity.class.getName();
            if (target.equals(activityClass) && (intent != null || link.equals(url))) {
                return i;
            }
        }
        return -1;
    }
}
