/*
 * Bridges a PinDialog to SettingsFragment for a single edit-text setting, with every input
 * captured once in final fields. onCancel asks applyDefaultValue to use the preference and json.
 * onConfirm submits key, value.toString(), the pin and enabled through submitSetting.
 */
package app.screens;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import app.home.dialogs.PinDialog;

import org.json.JSONException;
import org.json.JSONObject;

class EditTextCallback implements PinDialog.PinListener {
    final SettingsFragment settings;
    final EditTextPreference editTextPreference;
    final String key;
    final JSONObject json;
    final Object value;
    final boolean enabled;
    final Preference preference;

    EditTextCallback(SettingsFragment settings, EditTextPreference editTextPreference, String key, JSONObject json, Object value, boolean enabled, Preference preference) {
        this.settings = settings;
        this.editTextPreference = editTextPreference;
        this.key = key;
        this.json = json;
        this.value = value;
        this.enabled = enabled;
        this.preference = preference;
    }

    /**
     * Even when applyDefaultValue throws JSONException, the exception is printed and the dialog
     * still closes.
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
     * The dialog closes before submitSetting is called. A null value would fail at toString.
     */
    @Override
    public void onConfirm(PinDialog dialog, String pin) {
        dialog.dismiss();
        settings.submitSetting(editTextPreference, key, json, value.toString(), pin, enabled, null);
    }
}
