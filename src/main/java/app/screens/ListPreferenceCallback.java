/*
 * Ties one list-preference change to a PinDialog and resolves it through SettingsFragment. On
 * cancel, the preference and json are handed to applyDefaultValue. On confirm, submitSetting
 * receives the key, the value as text, the pin and the enabled flag.
 */
package app.screens;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.home.dialogs.PinDialog;

import org.json.JSONException;
import org.json.JSONObject;

class ListPreferenceCallback implements PinDialog.PinListener {
    final SettingsFragment settings;
    final ListPreference listPreference;
    final String key;
    final JSONObject json;
    final Object value;
    final boolean enabled;
    final Preference preference;

    ListPreferenceCallback(SettingsFragment settings, ListPreference listPreference, String key, JSONObject json, Object value, boolean enabled, Preference preference) {
        this.settings = settings;
        this.listPreference = listPreference;
        this.key = key;
        this.json = json;
        this.value = value;
        this.enabled = enabled;
        this.preference = preference;
    }

    /**
     * A JSONException is printed rather than rethrown, so dismiss always follows.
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
     * The dialog is dismissed first, then the change is submitted. value is converted with
     * toString and must not be null.
     */
    @Override
    public void onConfirm(PinDialog dialog, String pin) {
        dialog.dismiss();
        settings.submitSetting(listPreference, key, json, value.toString(), pin, enabled, null);
    }
}
