/*
 * Keeps everything needed to finish one drop-down setting change behind a PinDialog. Cancelling
 * passes the preference and json to SettingsFragment.applyDefaultValue. Confirming forwards key,
 * the value as a string, the pin and enabled to submitSetting, with null as the final argument.
 */
package app.screens;

import androidx.preference.DropDownPreference;
import androidx.preference.Preference;

import app.home.dialogs.PinDialog;

import org.json.JSONException;
import org.json.JSONObject;

class DropDownCallback implements PinDialog.PinListener {
    final SettingsFragment settings;
    final DropDownPreference dropDownPreference;
    final String key;
    final JSONObject json;
    final Object value;
    final boolean enabled;
    final Preference preference;

    DropDownCallback(SettingsFragment settings, DropDownPreference dropDownPreference, String key, JSONObject json, Object value, boolean enabled, Preference preference) {
        this.settings = settings;
        this.dropDownPreference = dropDownPreference;
        this.key = key;
        this.json = json;
        this.value = value;
        this.enabled = enabled;
        this.preference = preference;
    }

    /**
     * The catch keeps a JSON failure from skipping the dismiss; the exception is only printed.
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
     * The dismiss comes first. The selected value is sent through toString, so it must be
     * non-null.
     */
    @Override
    public void onConfirm(PinDialog dialog, String pin) {
        dialog.dismiss();
        settings.submitSetting(dropDownPreference, key, json, value.toString(), pin, enabled, null);
    }
}
