/*
 * Keeps the inputs for one switch setting change while a PinDialog is shown and resolves them
 * through SettingsFragment. Cancel hands the preference and json to applyDefaultValue. Confirm
 * passes key, value.toString(), the pin and enabled to submitSetting.
 */
package app.screens;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import app.home.dialogs.PinDialog;

import org.json.JSONException;
import org.json.JSONObject;

class SwitchCallback implements PinDialog.PinListener {
    final SettingsFragment settings;
    final SwitchPreference switchPreference;
    final String key;
    final JSONObject json;
    final Object value;
    final boolean enabled;
    final Preference preference;

    SwitchCallback(SettingsFragment settings, SwitchPreference switchPreference, String key, JSONObject json, Object value, boolean enabled, Preference preference) {
        this.settings = settings;
        this.switchPreference = switchPreference;
        this.key = key;
        this.json = json;
        this.value = value;
        this.enabled = enabled;
        this.preference = preference;
    }

    /**
     * The JSONException is printed only, so the dialog is dismissed whether or not
     * applyDefaultValue succeeds.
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
     * Dismiss runs before the submit, and value has to be non-null for toString.
     */
    @Override
    public void onConfirm(PinDialog dialog, String pin) {
        dialog.dismiss();
        settings.submitSetting(switchPreference, key, json, value.toString(), pin, enabled, null);
    }
}
