/*
 * Turns a JSON permission configuration into request objects for the camera, contact and location
 * permissions. Each factory method reads its key from the stored config and, when the key is
 * absent, builds a fallback from a string resource with an empty rejected text; any JSONException
 * makes it return null. PermissionRequest2 keeps the request and rejected texts and copies the
 * options object into a map, and LocationPermission further turns the pages option into per-page
 * enabled and required flags.
 */
package app.config;

import android.content.Context;

import com.rpulsaonline.app.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionConfig implements Serializable {
    Context context;
    JSONObject config;

    static public class PermissionRequest2 {
        Context context;
        HashMap options;
        String request;
        String rejected;

        /**
         * request and rejected are both required; getString throws JSONException if either is
         * missing. Options are copied key by key into a map, so later reads go through getOption
         * rather than the JSON.
         */
        public PermissionRequest2(Context context, JSONObject config) throws JSONException {
            this.context = context;
            request = config.getString("request");
            rejected = config.getString("rejected");
            options = new HashMap();
            if (config.has("options")) {
                JSONObject o = config.getJSONObject("options");
                Iterator keys = o.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    options.put(key, o.get(key));
                }
            }
        }

        /**
         * Returns defaultValue only when the key was not in options; callers cast the result, so a
         * value of the wrong JSON type surfaces as a ClassCastException at the caller.
         */
        protected Object getOption(String key, Object defaultValue) {
            return options.containsKey(key) ? options.get(key) : defaultValue;
        }

        public String getRejected() {
            return rejected;
        }

        public String getRequest() {
            return request;
        }
    }

    static public class LocationPermission extends PermissionRequest2 {
        HashMap pageOptions;

        static public class PageOption {
            boolean enabled;
            String id;
            boolean required;

            public boolean isEnabled() {
                return enabled;
            }

            public boolean isRequired() {
                return required;
            }

            public PageOption withEnabled(boolean enabled) {
                this.enabled = enabled;
                return this;
            }

            public PageOption withId(String id) {
                this.id = id;
                return this;
            }

            public PageOption withRequired(boolean required) {
                this.required = required;
                return this;
            }
        }

        public LocationPermission(Context context, JSONObject config) throws JSONException {
            super(context, config);
            this.pageOptions = new HashMap();

            // When present, pages must be a JSON array or the cast fails; when absent it defaults
            // to an array holding only webview.
            JSONArray po = (JSONArray) getOption("pages",new JSONArray().put("webview"));
            for (int i = 0; i < po.length(); i++){
                Object p = po.get(i);

                // An object entry needs id, enable and required, or getString and getBoolean
                // throw. Example: {"id":"order","enable":true,"required":true} maps order to
                // enabled and required. A later entry with the same id replaces an earlier one.
                if (p instanceof JSONObject) {
                    JSONObject page = (JSONObject) p;
                    this.pageOptions.put(page.getString("id"),
                            new PageOption()
                                    .withId(page.getString("id"))
                                    .withEnabled(page.getBoolean("enable"))
                                    .withRequired(page.getBoolean("required"))
                    );
                } else if (p instanceof String) {
                    // A bare string entry such as home is shorthand for enabled and not required;
                    // entries of any other type are skipped.
                    String page = (String) p;
                    this.pageOptions.put(page,
                            new PageOption()
                                    .withId(page)
                                    .withEnabled(true)
                                    .withRequired(false)
                    );
                }
            }
        }

        /**
         * Unknown pages get a fresh PageOption that is disabled, not required and has a null id,
         * so callers never receive null.
         */
        private PageOption getPageOption(String name){
            if (this.pageOptions.containsKey(name)){
                return (PageOption) this.pageOptions.get(name);
            }
            return new PageOption()
                    .withId(null)
                    .withEnabled(false)
                    .withRequired(false);
        }

        public String getGpsInactiveMessage() {
            // Falls back to the gps_inactive_message string resource when options has no
            // gps_inactive key; this is why the context from the constructor is kept.
            return (String) getOption("gps_inactive", context.getString(R.string.gps_inactive_message));
        }

        public PageOption getHomePage() {
            return getPageOption("home");
        }

        public PageOption getLoginPage() {
            return getPageOption("login");
        }

        public PageOption getOrderPage() {
            return getPageOption("order");
        }

        public PageOption getRegisterPage() {
            return getPageOption("register");
        }

        public PageOption getWebviewPage() { return getPageOption("webview"); }
    }

    public PermissionConfig(Context context, JSONObject config) {
        this.context = context;
        this.config = config;
    }

    public PermissionRequest2 cameraRequest() {
        try {
            return config.has("camera") ?
                    new PermissionRequest2(context, config.getJSONObject("camera")) :
                    new PermissionRequest2(context, new JSONObject()
                            .put("request", context.getString(R.string.request_camera_message))
                            .put("rejected", ""));
        } catch (JSONException e) {

            // Callers must handle null, returned when the camera value is not an object or lacks
            // request or rejected.
            return null;
        }
    }

    public PermissionRequest2 contactRequest() {
        try {
            return config.has("contact") ?
                    new PermissionRequest2(context, config.getJSONObject("contact")) :
                    new PermissionRequest2(context, new JSONObject()
                            .put("request", context.getString(R.string.request_contact_message))
                            .put("rejected", ""));
        } catch (JSONException e) {

            return null;
        }
    }

    public LocationPermission locationRequest() {
        try {
            // The fallback lists only webview under pages, so without a location key every other
            // page reports disabled.
            return config.has("location") ?
                    new LocationPermission(context, config.getJSONObject("location")) :
                    new LocationPermission(context, new JSONObject()
                            .put("request", context.getString(R.string.permission_request_location_message))
                            .put("rejected", "")
                            .put("options", new JSONObject().put("pages", new JSONArray().put("webview")))
                    );
        } catch (JSONException e) {

            return null;
        }
    }
}
