/*
 * Builds the toolbar's title, logo and optional button from JSON kept in the app's shared
 * preferences under the toolbar key. buildToolbarJson reads that JSON, fills every missing field
 * with a default and then overlays any override objects given; load calls it without overrides and
 * copies the result into public fields, while save calls it with overrides and writes the merged
 * result back. A button whose label is empty is dropped, leaving button null.
 */
package app.config;

import android.content.Context;

import com.rpulsaonline.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolbarConfig {
    public ToolbarButton button;
    public String logo;
    public String title;

    public static class ToolbarButton {
        public ButtonColors colors;
        public String icon;
        public String iconPosition;
        public String label;
        public boolean showBadge;
        public String url;

        public static class ButtonColors {
            public String background = "";
            public String badge = "";
            public String stroke = "";
            public String text = "";
        }

        public ToolbarButton() {
            this.label = "";
            this.url = "";
            this.icon = "";
            // This start value lasts only while load leaves the button unfilled; load replaces it
            // with the merged icon_position, which defaults to an empty string.
            this.iconPosition = "start";
            this.showBadge = false;
            this.colors = new ButtonColors();
        }
    }

    public ToolbarConfig() {
        this.title = "";
        this.logo = "";
        this.button = new ToolbarButton();
    }

    /**
     * Returns the key's string when present; otherwise def is either a fallback object, from which
     * the same key is read, or a plain String returned as is. Example: icon missing with def
     * {"icon":"cart"} gives cart; a def object lacking the key throws JSONException.
     */
    private static String getStringOrDefault(JSONObject obj, String key, Object def) throws JSONException {
        return obj.has(key)
                ? obj.getString(key)
                : def instanceof JSONObject ? ((JSONObject) def).getString(key) : (String) def;
    }

    public static ToolbarConfig load(Context context) {
        ToolbarConfig config = new ToolbarConfig();
        try {
            JSONObject toolbar = buildToolbarJson(context, null, null);
            config.title = toolbar.getString("title");
            config.logo = toolbar.getString("logo");
            JSONObject button = toolbar.getJSONObject("button");
            JSONObject colors = button.getJSONObject("colors");
            // An empty label means no button, so callers must check button for null.
            if (button.getString("label").isEmpty()) {
                config.button = null;
            } else {
                config.button.label = button.getString("label");
                config.button.url = button.getString("url");
                config.button.icon = button.getString("icon");
                config.button.iconPosition = button.getString("icon_position");
                config.button.showBadge = button.getBoolean("show_badge");
                config.button.colors.background = colors.getString("background");
                config.button.colors.stroke = colors.getString("stroke");
                config.button.colors.text = colors.getString("text");
                config.button.colors.badge = colors.getString("badge");
            }
        } catch (JSONException e) {
        }
        // A JSONException, such as from malformed stored JSON, is swallowed; fields assigned
        // before it keep their new values and the rest keep constructor defaults.
        return config;
    }

    private static JSONObject buildToolbarJson(Context context, JSONObject toolbar, JSONObject button) throws JSONException {
        JSONObject button2;
        AppStore store = AppStore.getInstance(context);
        // Missing stored JSON reads as an empty object, so every field then takes its default.
        JSONObject obj = new JSONObject(store.getPrefs().getString("toolbar", "{}"));
        if (obj.has("button")) {
            button2 = obj.getJSONObject("button");
        } else {
            button2 = new JSONObject();
        }
        JSONObject colors = button2.has("colors") ? button2.getJSONObject("colors") : new JSONObject();
        // The default title is Hai, followed by the stored user_name, or the dot3 string resource
        // if no name is stored; show_badge is true only when stored and true.
        JSONObject merged = new JSONObject()
                .put("title", getStringOrDefault(obj, "title", "Hai, " + store.getPrefs().getString("user_name", context.getString(R.string.dot3))))
                .put("logo", getStringOrDefault(obj, "logo", ""))
                .put("button", new JSONObject()
                        .put("icon", getStringOrDefault(button2, "icon", ""))
                        .put("icon_position", getStringOrDefault(button2, "icon_position", ""))
                        .put("label", getStringOrDefault(button2, "label", ""))
                        .put("url", getStringOrDefault(button2, "url", ""))
                        .put("show_badge", button2.has("show_badge") && button2.getBoolean("show_badge"))
                        .put("colors", new JSONObject()
                                .put("background", getStringOrDefault(colors, "background", ""))
                                .put("stroke", getStringOrDefault(colors, "stroke", ""))
                                .put("text", getStringOrDefault(colors, "text", ""))
                                .put("badge", getStringOrDefault(colors, "badge", ""))));
        // toolbar overrides only title and logo, each only when present; its other keys are
        // ignored.
        if (toolbar != null) {
            if (toolbar.has("title")) {
                merged.put("title", toolbar.getString("title"));
            }
            if (toolbar.has("logo")) {
                merged.put("logo", toolbar.getString("logo"));
            }
        }
        if (button != null) {
            JSONObject oldColors;
            // Without override colors, oldColors is the merged colors object itself, so each color
            // falls back to its current value.
            if (button.has("colors")) {
                oldColors = button.getJSONObject("colors");
            } else {
                oldColors = merged.getJSONObject("button").getJSONObject("colors");
            }
            // Each button key comes from the override when present and is otherwise copied from
            // the merged button, so a partial override changes only its own keys. Example:
            // override {"label":"Cart"} keeps the stored icon, url, badge and colors.
            merged.put("button", new JSONObject()
                    .put("icon", getStringOrDefault(button, "icon", merged.getJSONObject("button")))
                    .put("icon_position", getStringOrDefault(button, "icon_position", merged.getJSONObject("button")))
                    .put("label", getStringOrDefault(button, "label", merged.getJSONObject("button")))
                    .put("url", getStringOrDefault(button, "url", merged.getJSONObject("button")))
                    .put("show_badge",
                            (button.has("show_badge") ? button : merged.getJSONObject("button")).getBoolean("show_badge"))
                    .put("colors", new JSONObject()
                            .put("background", getStringOrDefault(oldColors, "background", merged.getJSONObject("button").getJSONObject("colors")))
                            .put("stroke", getStringOrDefault(oldColors, "stroke", merged.getJSONObject("button").getJSONObject("colors")))
                            .put("text", getStringOrDefault(oldColors, "text", merged.getJSONObject("button").getJSONObject("colors")))
                            .put("badge", getStringOrDefault(oldColors, "badge", merged.getJSONObject("button").getJSONObject("colors")))));
        }
        return merged;
    }

    public static void save(Context context, JSONObject fields, JSONObject config) throws JSONException {
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // load called right after already sees the new toolbar.
        AppStore.getInstance(context).getPrefs().edit().putString("toolbar", buildToolbarJson(context, fields, config).toString()).apply();
    }
}
