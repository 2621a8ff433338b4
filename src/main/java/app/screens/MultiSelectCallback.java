/*
 * Carries one multi-select setting change through a PinDialog. The selection reaches
 * SettingsFragment as a single comma-joined string, not through toString. Cancelling hands the
 * preference and json to applyDefaultValue; confirming passes the key, the joined value, the pin
 * and enabled to submitSetting.
 */
package app.screens;

import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;

import app.home.dialogs.PinDialog;

import org.json.JSONException;
import org.json.JSONObject;

class MultiSelectCallback implements PinDialog.PinListener {
    final SettingsFragment settings;
    final MultiSelectListPreference multiSelectPreference;
    final String key;
    final JSONObject json;
    final Object value;
    final boolean enabled;
    final Preference preference;

    MultiSelectCallback(SettingsFragment settings, MultiSelectListPreference multiSelectPreference, String key, JSONObject json, Object value, boolean enabled, Preference preference) {
        this.settings = settings;
        this.multiSelectPreference = multiSelectPreference;
        this.key = key;
        this.json = json;
        this.value = value;
        this.enabled = enabled;
        this.preference = preference;
    }

    /**
     * A JSON failure in applyDefaultValue is printed, and the dialog is dismissed either way.
     */
    @Override
    public void onCancel(PinDialog dialog) {
        try {
            settings.applyDefaultValue(preference, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dialog.dismiss();
    }

    /**
     * value must be a Set. It is joined with commas, so a selection of a and b becomes "a,b" in
     * the set's iteration order, and an empty set becomes an empty string.
     */
    @Override
    public void onConfirm(PinDialog dialog, String pin) {
        dialog.dismiss();
        settings.submitSetting(multiSelectPreference, key, json, android.text.TextUtils.join(",", (java.util.Set<?>) value), pin, enabled, null);
    }
}
