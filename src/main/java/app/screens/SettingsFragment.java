/*
 * Builds a settings screen from two kinds of section: fixed ones (theme, PIN pages, receipt
 * printing, account security) and custom ones that a JSON array describes. Each change to a custom
 * item is sent back to the API. loadPreferences walks settingsArray, turning string entries into
 * built-in categories and JSON objects into categories of drop-down, text, list, multi-select,
 * switch, checkbox or link rows, then appends any built-in section the array neither listed nor
 * hid. Change handlers update the widget themselves, may ask for a PIN first, and call
 * submitSetting, which can replace settingsArray with the server's layout and rebuild the screen.
 * When the account or the layout is missing at creation, fetchAccountSettings loads both before
 * the first build.
 */
package app.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.CheckBoxPreference;
import androidx.preference.DropDownPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import com.rpulsaonline.app.R;
import com.w38s.HomeActivity;
import com.w38s.settings.PasswordActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;
import com.w38s.utils.ImagePreference;

import dialogs.LoadingDialog;

import app.home.dialogs.PinDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.config.Account;
import app.config.AppStore;

import utils.ApiClient;
import utils.ToastHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built with the host activity, the account and a JSON layout string. The no-argument constructor
 * leaves all three null, so the first build then waits for fetchAccountSettings.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Held in a field so that loadLogo, which runs from the picker result, can update the label
     * and preview of the row addPrintScreen made. Each rebuild of the print section replaces it.
     */
    ImagePreference logoPreference;
    /**
     * Registered in onCreatePreferences with the GetContent contract and wired to loadLogo.
     * pickLogo launches it with an image MIME filter.
     */
    ActivityResultLauncher<String> pickLogoLauncher;

    /**
     * Screen layout: each element is either a string naming a built-in section or a JSON object
     * describing a custom section. Null means no layout is known yet, and loadPreferences then
     * uses the four built-in sections. submitSetting and fetchAccountSettings replace it with the
     * server's results.
     */
    JSONArray settingsArray;
    /**
     * Source of the OTP channel and the two verification flags shown in the security section. When
     * null, that section shows only the password row.
     */
    Account account;

    interface ResultCallback {}

    /**
     * Click handler of the transaction PIN row; it opens PinTrxActivity from the host activity. It
     * returns false, so the click is not reported as consumed and the library goes on with its own
     * click handling.
     */
    private boolean openPinTrxActivity(Preference preference) {
        activity.startActivity(new Intent(activity, PinTrxActivity.class));
        return false;
    }

    /**
     * Click handler of the app PIN row; it opens PinAppActivity and, like the other row handlers,
     * returns false.
     */
    private boolean openPinAppActivity(Preference preference) {
        activity.startActivity(new Intent(activity, PinAppActivity.class));
        return false;
    }

    /**
     * Starts the system content picker filtered to images. The chosen Uri, or null when the user
     * backs out, arrives in loadLogo.
     */
    private boolean pickLogo(Preference preference) {
        pickLogoLauncher.launch("image/*");
        return false;
    }

    /**
     * Click handler of the password row in the security section; it opens PasswordActivity.
     */
    private boolean openPasswordActivity(Preference preference) {
        activity.startActivity(new Intent(activity, PasswordActivity.class));
        return false;
    }

    /**
     * Handles a new OTP channel choice. The widget is set by hand and false is returned, so the
     * library does not apply or store the change itself. The summary is the label at the same
     * position as the chosen value: for example "sms" is index 1 of {email, sms, none}, so the
     * second label is shown.
     */
    private boolean onOtpChanged(ListPreference preference, String[] otpEntries, String[] otpEntryValues, SwitchPreference loginNotifyPref, SwitchPreference orderVerifyPref, Preference refreshPrefs, Object newValue) {
        preference.setValue(newValue.toString());
        preference.setSummary(otpEntries[Arrays.asList(otpEntryValues).indexOf(newValue.toString())]);

        // Drops the locally persisted copy under the preference key, so that only the widget and
        // the request below carry the new value.
        prefs.getPrefs().edit().remove(preference.getKey()).apply();

        // The other two values are read from the sibling widgets because updateSecuritySettings
        // always sends all three security settings together.
        updateSecuritySettings(preference, preference.getValue(), loginNotifyPref.isChecked(), orderVerifyPref.isChecked());

        return false;
    }

    /**
     * Same flow as onOtpChanged, for the login notification switch. It sets the switch, drops the
     * stored copy, then sends the full security state with the new switch value.
     */
    private boolean onLoginNotifyChanged(SwitchPreference preference, ListPreference otpPref, SwitchPreference orderVerifyPref, Preference refreshPrefs, Object newValue) {
        preference.setChecked((boolean) newValue);

        prefs.getPrefs().edit().remove(preference.getKey()).apply();

        updateSecuritySettings(preference, otpPref.getValue(), preference.isChecked(), orderVerifyPref.isChecked());

        return false;
    }

    /**
     * Same flow for the order verification switch. Its new state is sent as password_verify,
     * alongside the current OTP choice and login notification state.
     */
    private boolean onOrderVerifyChanged(SwitchPreference preference, ListPreference otpPref, SwitchPreference loginNotifyPref, Preference refreshPrefs, Object newValue) {
        preference.setChecked((boolean) newValue);

        prefs.getPrefs().edit().remove(preference.getKey()).apply();

        updateSecuritySettings(preference, otpPref.getValue(), loginNotifyPref.isChecked(), preference.isChecked());

        return false;
    }

    /**
     * Tap handler for generated switches. It removes the stored value under the prefixed key on
     * every tap, leaving the value only in the widget and on the server.
     */
    private boolean clearSwitchSetting(SwitchPreference preference, Preference refreshPrefs) {
        prefs.getPrefs().edit().remove(preference.getKey()).apply();

        return false;
    }

    /**
     * Shared change flow of generated switches. The new state is shown at once. With
     * pinVerification, a PinDialog opens with a SwitchCallback holding the preference, key, item,
     * value and refresh flag as its listener; otherwise submitSetting runs at once with an empty
     * PIN. A boolean goes out as "true" or "false" through toString.
     */
    private boolean onSwitchChanged(SwitchPreference preference, boolean pinVerification, String key , JSONObject item, boolean refreshOnChange, Preference refreshPrefs, Object newValue) {
        preference.setChecked((boolean) newValue);

        if (pinVerification) {
            new PinDialog(activity)
                    .setListener(new SwitchCallback(this, preference, key, item, newValue, refreshOnChange, refreshPrefs))
                    .show();
        } else {
            // No result callback is passed. submitSetting itself restores the busy state and, if
            // the server refuses the value, resets the widget from item.
            submitSetting(preference, key, item, newValue.toString(), "", refreshOnChange, null);
        }

        return false;
    }

    /**
     * Link rows carry their target in the item's defaultValue. Each click hands it to
     * prefs.openLink.
     */
    private boolean onUrlClicked(String link, Preference refreshPrefs) {
        prefs.openLink(link);

        return false;
    }

    /**
     * Same flow as onSwitchChanged, for generated checkboxes. The PIN path hands a
     * CheckBoxCallback to the dialog; the direct path submits "true" or "false" with an empty PIN.
     */
    private boolean onCheckBoxChanged(CheckBoxPreference preference, boolean pinVerification, String key , JSONObject item, boolean refreshOnChange, Preference refreshPrefs, Object newValue) {
        preference.setChecked((boolean) newValue);

        if (pinVerification) {
            new PinDialog(activity)
                    .setListener(new CheckBoxCallback(this, preference, key, item, newValue, refreshOnChange, refreshPrefs))
                    .show();
        } else {
            submitSetting(preference, key, item, newValue.toString(), "", refreshOnChange, null);
        }

        return false;
    }

    /**
     * Tap handler for generated checkboxes. It removes the stored value under the prefixed key, as
     * the switch version does.
     */
    private boolean clearCheckBoxSetting(CheckBoxPreference preference, Preference refreshPrefs) {
        prefs.getPrefs().edit().remove(preference.getKey()).apply();

        return false;
    }

    /**
     * Applies a theme choice at once and restarts the UI. Entries and entry values are the same
     * name array, so newValue is a theme name. It is compared with three localized strings and
     * stored as app_theme_id 0, 1 or 2. A value that matches none of the three writes nothing but
     * still restarts the UI.
     */
    private boolean onThemeChanged(Preference preference, Object newValue) {
        if (newValue.toString().equals(getString(R.string.default_system))) {
            prefs.getPrefs().edit().putInt("app_theme_id", 0).putBoolean("disabled_restart", true).apply();

            // Masks uiMode down to its night bits. The app then pins whichever fixed mode the
            // system shows right now, for example MODE_NIGHT_YES while the device is in dark mode.
            boolean isDarkTheme = (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            if (isDarkTheme) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        } else if (newValue.toString().equals(getString(R.string.light))) {
            prefs.getPrefs().edit().putInt("app_theme_id", 1).putBoolean("disabled_restart", true).apply();
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (newValue.toString().equals(getString(R.string.dark))) {
            prefs.getPrefs().edit().putInt("app_theme_id", 2).putBoolean("disabled_restart", true).apply();
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        ((AppCompatActivity) activity).getDelegate().applyDayNight();

        // NEW_TASK with CLEAR_TASK replaces the whole task with a fresh HomeActivity, so no screen
        // built under the old theme stays in the back stack. finish then ends the current host.
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();

        prefs.getPrefs().edit().remove("disabled_restart").apply();

        return false;
    }

    /**
     * Tap handler for generated drop-downs. It removes the stored value under the prefixed key.
     */
    private boolean clearDropDownSetting(DropDownPreference preference, Preference refreshPrefs) {
        prefs.getPrefs().edit().remove(preference.getKey()).apply();

        return false;
    }

    /**
     * Same flow as onSwitchChanged, for drop-downs. The chosen entry value is set on the widget,
     * then sent after a PIN through DropDownCallback or sent straight away.
     */
    private boolean onDropDownChanged(DropDownPreference preference, boolean pinVerification, String key , JSONObject item, boolean refreshOnChange, Preference refreshPrefs, Object newValue) {
        preference.setValue(newValue.toString());

        if (pinVerification) {
            new PinDialog(activity)
                    .setListener(new DropDownCallback(this, preference, key, item, newValue, refreshOnChange, refreshPrefs))
                    .show();
        } else {
            submitSetting(preference, key, item, newValue.toString(), "", refreshOnChange, null);
        }

        return false;
    }

    /**
     * Tap handler for generated text rows. It removes the stored text under the prefixed key.
     */
    private boolean clearEditTextSetting(EditTextPreference preference, Preference refreshPrefs) {
        prefs.getPrefs().edit().remove(preference.getKey()).apply();

        return false;
    }

    /**
     * Same flow for text rows. The typed text is set on the widget and sent as is, after a PIN
     * through EditTextCallback or right away.
     */
    private boolean onEditTextChanged(EditTextPreference preference, boolean pinVerification, String key , JSONObject item, boolean refreshOnChange, Preference refreshPrefs, Object newValue) {
        preference.setText(newValue.toString());

        if (pinVerification) {
            new PinDialog(activity)
                    .setListener(new EditTextCallback(this, preference, key, item, newValue, refreshOnChange, refreshPrefs))
                    .show();
        } else {
            submitSetting(preference, key, item, newValue.toString(), "", refreshOnChange, null);
        }

        return false;
    }

    /**
     * Tap handler for generated list rows. It removes the stored value under the prefixed key.
     */
    private boolean clearListSetting(ListPreference preference, Preference refreshPrefs) {
        prefs.getPrefs().edit().remove(preference.getKey()).apply();

        return false;
    }

    /**
     * Same flow for list rows. The chosen entry value is set, then sent after a PIN through
     * ListPreferenceCallback or right away.
     */
    private boolean onListChanged(ListPreference preference, boolean pinVerification, String key , JSONObject item, boolean refreshOnChange, Preference refreshPrefs, Object newValue) {
        preference.setValue(newValue.toString());

        if (pinVerification) {
            new PinDialog(activity)
                    .setListener(new ListPreferenceCallback(this, preference, key, item, newValue, refreshOnChange, refreshPrefs))
                    .show();
        } else {
            submitSetting(preference, key, item, newValue.toString(), "", refreshOnChange, null);
        }

        return false;
    }

    private boolean clearMultiSelectSetting(MultiSelectListPreference preference, Preference refreshPrefs) {
        prefs.getPrefs().edit().remove(preference.getKey()).apply();

        return false;
    }

    /**
     * newValue is the set of selected entry values, reached through an unchecked cast. On the
     * direct path the set is flattened to one comma-joined string: for example {"a","c"} becomes
     * "a,c", in the set's iteration order. On the PIN path the raw set goes to
     * MultiSelectCallback.
     */
    private boolean onMultiSelectChanged(MultiSelectListPreference preference, boolean pinVerification, String key , JSONObject item, boolean refreshOnChange, Preference refreshPrefs, Object newValue) {
        Set<String> valueSet = (Set<String>) newValue;
        preference.setValues(valueSet);

        // The set is copied into an array of exactly its size because TextUtils.join is given an
        // array here.
        String[] valueArray = new String[valueSet.size()];
        int i = 0;
        for (String s : valueSet) {
            valueArray[i++] = s;
        }

        if (pinVerification) {
            new PinDialog(activity)
                    .setListener(new MultiSelectCallback(this, preference, key, item, newValue, refreshOnChange, refreshPrefs))
                    .show();
        } else {
            submitSetting(preference, key, item, TextUtils.join(",", valueArray), "", refreshOnChange, null);
        }

        return false;
    }

    /**
     * Summary listener for the print header and footer. A ListPreference shows the label whose
     * entry value matches. For example, value "l" with values {"s","l"} and entries
     * {"Small","Large"} gives index 1 and "Large", while an unmatched value gives an empty
     * summary. An EditTextPreference shows its raw text, and any other type keeps its summary. It
     * returns true on every path, so the library accepts and stores the change.
     */
    private static boolean updateSummary(Preference preference, Object value) {
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);

            stringValue = (index >= 0)
                    ? listPreference.getEntries()[index].toString()
                    : "";

        } else if (!(preference instanceof EditTextPreference)) {
            return true;
        }

        preference.setSummary(stringValue);
        return true;
    }

    /**
     * Installs summaryListener and calls it once with the stored string, or an empty string when
     * nothing is stored. The summary therefore matches storage as soon as the row is built, not
     * only after the first edit.
     */
    private void bindPreferenceSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryListener);

        summaryListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(activity).getString(preference.getKey(), ""));
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect. Base64.DEFAULT wraps the
     * output with line breaks, and the stored logo string keeps them.
     */
    private String encodeBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();

        return android.util.Base64.encodeToString(byteArray, android.util.Base64.DEFAULT);
    }

    /**
     * Result handler of pickLogoLauncher. A null Uri leaves the stored logo and the row unchanged.
     * Otherwise the image is read once and scaled twice, and only the larger copy is stored.
     */
    private void loadLogo(Uri imageUri) {
        if (imageUri != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), imageUri);
                // Width over height: a 1000 by 500 image gives 2.0, so the preview becomes 252 by
                // 126 and the stored logo 320 by 160.
                float aspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();

                // preview is 252 px wide, the stored logo 320 px wide, both keep the aspect ratio
                Bitmap scaledBitmapPreview = Bitmap.createScaledBitmap(bitmap, 252, Math.round(252 / aspectRatio), false);
                // With filter false, scaling picks the nearest pixels instead of blending them.
                Bitmap scaledBitmapResult = Bitmap.createScaledBitmap(bitmap, 320, Math.round(320 / aspectRatio), false);

                // The flag and the Base64 PNG go into one editor and are applied together. After
                // that, the row built by addPrintScreen gets the used label and the smaller
                // preview.
                prefs.getPrefs().edit()
                        .putBoolean("print_use_logo", true)
                        .putString("logo", encodeBitmapToBase64(scaledBitmapResult))
                        .apply();
                logoPreference.setLabel(SpannableString.valueOf(getString(R.string.used)), true);
                logoPreference.setImage(scaledBitmapPreview, true);
            } catch (IOException e) {
                // A read failure is only logged. The row and any earlier stored logo stay as they
                // were.
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a drop-down from one server item. Required fields are key, title, summary, enable,
     * items and defaultValue; a missing one throws JSONException out to loadPreferences' caller.
     * An item with no choices adds nothing. The stored key gets the custom_set_ prefix, which
     * submitSetting repeats when it clears the local copy, so the two must stay in step.
     */
    private void addDropDownPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        if (item.getJSONArray("items").length() == 0) {
            return;
        }

        DropDownPreference dropDownPreference = new DropDownPreference(activity);

        String dropDownKey = item.getString("key");

        dropDownPreference.setKey("custom_set_" + dropDownKey);
        dropDownPreference.setTitle(item.getString("title"));
        // Reuses the title already set, so the dialog heading always matches the item title.
        dropDownPreference.setDialogTitle(dropDownPreference.getTitle());

        // summary must be present in the item, but only a non-empty one replaces the row's
        // summary.
        if (!item.getString("summary").isEmpty()) {
            dropDownPreference.setSummary(item.getString("summary"));
        }
        dropDownPreference.setEnabled(item.getBoolean("enable"));

        // Fills labels, values and the selected value from item. The same call later resets this
        // widget when the server refuses a change.
        applyDefaultValue(dropDownPreference, item);

        dropDownPreference.setIconSpaceReserved(false);
        // Every tap clears the stored value under the prefixed key.
        dropDownPreference.setOnPreferenceClickListener((Preference refreshPrefs) -> clearDropDownSetting(dropDownPreference, refreshPrefs));

        // pinVerification and refreshOnChange are optional and default to false. getBoolean also
        // accepts the strings "true" and "false".
        boolean pinVerification = false;
        if (item.has("pinVerification")) {
            pinVerification = item.getBoolean("pinVerification");
        }
        boolean refreshOnChange = false;
        if (item.has("refreshOnChange")) {
            refreshOnChange = item.getBoolean("refreshOnChange");
        }

        // These are effectively final copies, because a Java lambda can only capture locals that
        // never change.
        boolean finalPinVerification = pinVerification;
        boolean finalRefreshOnChange = refreshOnChange;

        // The unprefixed key and the item are captured. submitSetting sends that key, and it can
        // later reset the widget from the same item.
        dropDownPreference.setOnPreferenceChangeListener((Preference refreshPrefs, Object newValue) ->
                onDropDownChanged(dropDownPreference, finalPinVerification, dropDownKey, item, finalRefreshOnChange, refreshPrefs, newValue));

        category.addPreference(dropDownPreference);
    }

    /**
     * Builds a text row. It has no items array, so unlike drop-downs and lists it is always added.
     * The remaining setup and its required fields match addDropDownPreference.
     */
    private void addEditTextPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        EditTextPreference editTextPreference = new EditTextPreference(activity);

        String editTextKey = item.getString("key");

        editTextPreference.setKey("custom_set_" + editTextKey);
        editTextPreference.setTitle(item.getString("title"));
        editTextPreference.setDialogTitle(item.getString("title"));
        editTextPreference.setEnabled(item.getBoolean("enable"));

        if (!item.getString("summary").isEmpty()) {
            editTextPreference.setSummary(item.getString("summary"));
        }

        applyDefaultValue(editTextPreference, item);

        editTextPreference.setIconSpaceReserved(false);
        editTextPreference.setOnPreferenceClickListener((Preference refreshPrefs) -> clearEditTextSetting(editTextPreference, refreshPrefs));

        boolean pinVerification = false;
        if (item.has("pinVerification")) {
            pinVerification = item.getBoolean("pinVerification");
        }
        boolean refreshOnChange = false;
        if (item.has("refreshOnChange")) {
            refreshOnChange = item.getBoolean("refreshOnChange");
        }

        boolean finalPinVerification = pinVerification;
        boolean finalRefreshOnChange = refreshOnChange;

        editTextPreference.setOnPreferenceChangeListener((Preference refreshPrefs, Object newValue) ->
                onEditTextChanged(editTextPreference, finalPinVerification, editTextKey, item, finalRefreshOnChange, refreshPrefs, newValue));

        category.addPreference(editTextPreference);
    }

    /**
     * Builds a list row. An empty items array adds nothing; otherwise the setup matches
     * addDropDownPreference, with onListChanged as the change handler.
     */
    private void addListPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        if (item.getJSONArray("items").length() == 0) {
            return;
        }

        ListPreference listPreference = new ListPreference(activity);

        String listKey = item.getString("key");

        listPreference.setKey("custom_set_" + listKey);
        listPreference.setTitle(item.getString("title"));
        listPreference.setDialogTitle(listPreference.getTitle());

        if (!item.getString("summary").isEmpty()) {
            listPreference.setSummary(item.getString("summary"));
        }
        listPreference.setEnabled(item.getBoolean("enable"));

        applyDefaultValue(listPreference, item);

        listPreference.setIconSpaceReserved(false);
        listPreference.setOnPreferenceClickListener((Preference refreshPrefs) -> clearListSetting(listPreference, refreshPrefs));

        boolean pinVerification = false;
        if (item.has("pinVerification")) {
            pinVerification = item.getBoolean("pinVerification");
        }
        boolean refreshOnChange = false;
        if (item.has("refreshOnChange")) {
            refreshOnChange = item.getBoolean("refreshOnChange");
        }

        boolean finalPinVerification = pinVerification;
        boolean finalRefreshOnChange = refreshOnChange;

        listPreference.setOnPreferenceChangeListener((Preference refreshPrefs, Object newValue) ->
                onListChanged(listPreference, finalPinVerification, listKey, item, finalRefreshOnChange, refreshPrefs, newValue));

        category.addPreference(listPreference);
    }

    /**
     * Builds a multi-select row. It is added even when items is empty, which gives a dialog with
     * no choices. defaultValue is read as a comma-separated list of entry values.
     */
    private void addMultiSelectPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        MultiSelectListPreference multiSelectListPreference = new MultiSelectListPreference(activity);

        String multiSelectListKey = item.getString("key");

        multiSelectListPreference.setKey("custom_set_" + multiSelectListKey);
        multiSelectListPreference.setTitle(item.getString("title"));
        multiSelectListPreference.setDialogTitle(multiSelectListPreference.getTitle());

        if (!item.getString("summary").isEmpty()) {
            multiSelectListPreference.setSummary(item.getString("summary"));
        }
        multiSelectListPreference.setEnabled(item.getBoolean("enable"));

        applyDefaultValue(multiSelectListPreference, item);

        multiSelectListPreference.setIconSpaceReserved(false);
        multiSelectListPreference.setOnPreferenceClickListener((Preference refreshPrefs) -> clearMultiSelectSetting(multiSelectListPreference, refreshPrefs));

        boolean pinVerification = false;
        if (item.has("pinVerification")) {
            pinVerification = item.getBoolean("pinVerification");
        }
        boolean refreshOnChange = false;
        if (item.has("refreshOnChange")) {
            refreshOnChange = item.getBoolean("refreshOnChange");
        }

        boolean finalPinVerification = pinVerification;
        boolean finalRefreshOnChange = refreshOnChange;

        multiSelectListPreference.setOnPreferenceChangeListener((Preference refreshPrefs, Object newValue) ->
                onMultiSelectChanged(multiSelectListPreference, finalPinVerification, multiSelectListKey, item, finalRefreshOnChange, refreshPrefs, newValue));

        category.addPreference(multiSelectListPreference);
    }

    /**
     * Builds a switch row. defaultValue must be a boolean or a "true"/"false" string, because
     * applyDefaultValue reads it with getBoolean.
     */
    private void addSwitchPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        SwitchPreference switchPreference = new SwitchPreference(activity);

        String switchKey = item.getString("key");

        switchPreference.setKey("custom_set_" + switchKey);
        switchPreference.setTitle(item.getString("title"));
        switchPreference.setEnabled(item.getBoolean("enable"));

        if (!item.getString("summary").isEmpty()) {
            switchPreference.setSummary(item.getString("summary"));
        }

        applyDefaultValue(switchPreference, item);

        switchPreference.setIconSpaceReserved(false);
        switchPreference.setOnPreferenceClickListener((Preference refreshPrefs) -> clearSwitchSetting(switchPreference, refreshPrefs));

        boolean pinVerification = false;
        if (item.has("pinVerification")) {
            pinVerification = item.getBoolean("pinVerification");
        }
        boolean refreshOnChange = false;
        if (item.has("refreshOnChange")) {
            refreshOnChange = item.getBoolean("refreshOnChange");
        }

        boolean finalPinVerification = pinVerification;
        boolean finalRefreshOnChange = refreshOnChange;

        switchPreference.setOnPreferenceChangeListener((Preference refreshPrefs, Object newValue) ->
                onSwitchChanged(switchPreference, finalPinVerification, switchKey, item, finalRefreshOnChange, refreshPrefs, newValue));

        category.addPreference(switchPreference);
    }

    /**
     * Builds a checkbox row, set up the same way as addSwitchPreference. defaultValue must be
     * boolean-like here too.
     */
    private void addCheckBoxPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        CheckBoxPreference checkBoxPreference = new CheckBoxPreference(activity);

        String checkBoxKey = item.getString("key");

        checkBoxPreference.setKey("custom_set_" + checkBoxKey);
        checkBoxPreference.setTitle(item.getString("title"));
        checkBoxPreference.setEnabled(item.getBoolean("enable"));

        if (!item.getString("summary").isEmpty()) {
            checkBoxPreference.setSummary(item.getString("summary"));
        }

        applyDefaultValue(checkBoxPreference, item);

        checkBoxPreference.setIconSpaceReserved(false);
        checkBoxPreference.setOnPreferenceClickListener((Preference refreshPrefs) -> clearCheckBoxSetting(checkBoxPreference, refreshPrefs));

        boolean pinVerification = false;
        if (item.has("pinVerification")) {
            pinVerification = item.getBoolean("pinVerification");
        }
        boolean refreshOnChange = false;
        if (item.has("refreshOnChange")) {
            refreshOnChange = item.getBoolean("refreshOnChange");
        }

        boolean finalPinVerification = pinVerification;
        boolean finalRefreshOnChange = refreshOnChange;

        checkBoxPreference.setOnPreferenceChangeListener((Preference refreshPrefs, Object newValue) ->
                onCheckBoxChanged(checkBoxPreference, finalPinVerification, checkBoxKey, item, finalRefreshOnChange, refreshPrefs, newValue));

        category.addPreference(checkBoxPreference);
    }

    /**
     * Builds a link row. defaultValue holds the link, no key is set so nothing is persisted, and
     * no change listener is attached.
     */
    private void addUrlPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        Preference urlPreference = new Preference(activity);

        String url = item.getString("defaultValue");

        urlPreference.setTitle(item.getString("title"));
        urlPreference.setEnabled(item.getBoolean("enable"));
        if (!item.getString("summary").isEmpty()) {
            urlPreference.setSummary(item.getString("summary"));
        }

        urlPreference.setIconSpaceReserved(false);
        urlPreference.setOnPreferenceClickListener((Preference refreshPrefs) -> onUrlClicked(url, refreshPrefs));

        category.addPreference(urlPreference);
    }

    /**
     * Writes item's choices and default into the widget. It runs when each generated row is built
     * and again in submitSetting when the server refuses a change; a null item leaves the widget
     * alone. DropDownPreference extends ListPreference, so it is tested before the ListPreference
     * branch. Apart from that, the two branches do the same work.
     */
    final void applyDefaultValue(Preference preference, JSONObject item) throws JSONException {
        if(item != null) {
            if (preference instanceof DropDownPreference) {
                DropDownPreference dropDownPreference = (DropDownPreference) preference;
                JSONArray itemsJSONArray = item.getJSONArray("items");
                if (itemsJSONArray.length() == 0) {
                    return;
                }

                // Parallel arrays: labels[i] is shown and values[i] is stored. For example, items
                // [{label:"One",value:"1"}] give entries {"One"} and values {"1"}.
                String[] labels = new String[itemsJSONArray.length()];
                String[] values = new String[itemsJSONArray.length()];
                for (int i = 0; i < itemsJSONArray.length(); i ++) {
                    JSONObject obj = itemsJSONArray.getJSONObject(i);
                    labels[i] = obj.getString("label");
                    values[i] = obj.getString("value");
                }
                dropDownPreference.setEntries(labels);
                dropDownPreference.setEntryValues(values);
                dropDownPreference.setValue(item.getString("defaultValue"));
            } else if (preference instanceof SwitchPreference) {
                SwitchPreference switchPreference = (SwitchPreference) preference;
                // The item value serves both as the library's default and as the current state, so
                // the switch shows it immediately.
                switchPreference.setDefaultValue(item.getBoolean("defaultValue"));
                switchPreference.setChecked(item.getBoolean("defaultValue"));
            } else if (preference instanceof CheckBoxPreference) {
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                checkBoxPreference.setDefaultValue(item.getBoolean("defaultValue"));
                checkBoxPreference.setChecked(item.getBoolean("defaultValue"));
            } else if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                JSONArray itemsJSONArray = item.getJSONArray("items");
                if (itemsJSONArray.length() <= 0) {
                    return;
                }

                String[] labels = new String[itemsJSONArray.length()];
                String[] values = new String[itemsJSONArray.length()];
                for (int i = 0; i < itemsJSONArray.length(); i ++) {
                    JSONObject obj = itemsJSONArray.getJSONObject(i);
                    labels[i] = obj.getString("label");
                    values[i] = obj.getString("value");
                }
                listPreference.setEntries(labels);
                listPreference.setEntryValues(values);
                listPreference.setValue(item.getString("defaultValue"));
            } else if (preference instanceof MultiSelectListPreference) {
                MultiSelectListPreference multiSelectListPreference = (MultiSelectListPreference) preference;
                JSONArray itemArray = item.getJSONArray("items");
                // Splits the comma list into a set. For example "a,b,a" gives {"a","b"}:
                // duplicates collapse and the order is not kept.
                Set<String> defaultValue = new HashSet<>(Arrays.asList((item.getString("defaultValue").split(","))));

                String[] labels = new String[itemArray.length()];
                String[] values = new String[itemArray.length()];
                for (int i = 0; i < itemArray.length(); i++) {
                    JSONObject obj = itemArray.getJSONObject(i);
                    labels[i] = obj.getString("label");
                    values[i] = obj.getString("value");
                }
                multiSelectListPreference.setEntries(labels);
                multiSelectListPreference.setEntryValues(values);
                multiSelectListPreference.setValues(defaultValue);
            } else if (preference instanceof EditTextPreference) {
                EditTextPreference editTextPreference = (EditTextPreference) preference;
                editTextPreference.setText(item.getString("defaultValue"));
            }
        }
    }

    /**
     * Adds the theme chooser. app_theme_id indexes the names from prefs.getThemeNames, and an id
     * past the end falls back to index 0; for example id 3 with three names selects the first. The
     * names are both entries and values, which is why onThemeChanged compares names.
     */
    private void addDisplayScreen(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.display);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        String[] themeNames = prefs.getThemeNames();
        int themeId = prefs.getPrefs().getInt("app_theme_id", 0);

        ListPreference themeListPreference = new ListPreference(activity);

        themeListPreference.setKey("app_theme_name");
        themeListPreference.setTitle(R.string.theme);
        themeListPreference.setDialogTitle(R.string.theme);
        themeListPreference.setIconSpaceReserved(false);
        themeListPreference.setSummary(themeId < themeNames.length ? themeNames[themeId] : themeNames[0]);
        themeListPreference.setEntries(themeNames);
        themeListPreference.setEntryValues(themeNames);
        themeListPreference.setValueIndex(themeId < themeNames.length ? themeId : 0);
        themeListPreference.setOnPreferenceChangeListener((Preference refreshPrefs, Object newValue) -> onThemeChanged(refreshPrefs, newValue));

        category.addPreference(themeListPreference);
    }

    /**
     * Adds the receipt printing options. Paper size, header, footer and the show-form switch are
     * keyed rows with no handler that returns false, so the library persists their changes itself.
     * The logo row instead opens the image picker.
     */
    private void addPrintScreen(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.print_receipt);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        ListPreference printSizePreference = new ListPreference(activity);

        printSizePreference.setKey("print_size");
        printSizePreference.setTitle(R.string.paper_size);
        // 58mm is shown and selected when no size is stored.
        String printSize = prefs.getPrefs().getString("print_size", "58mm");
        printSizePreference.setSummary(printSize);
        // The same size strings serve as both labels and stored values.
        printSizePreference.setEntries(prefs.getPrintSizes());
        printSizePreference.setEntryValues(prefs.getPrintSizes());
        printSizePreference.setDialogTitle(R.string.paper_size);
        printSizePreference.setValue(printSize);
        printSizePreference.setIconSpaceReserved(false);
        category.addPreference(printSizePreference);

        EditTextPreference printMsgHeaderPreference = new EditTextPreference(activity);
        printMsgHeaderPreference.setKey("print_header");
        printMsgHeaderPreference.setTitle(R.string.header);
        printMsgHeaderPreference.setDialogTitle(R.string.header);
        // Set from prefs first; bindPreferenceSummary then replaces it with the value from the
        // default SharedPreferences.
        printMsgHeaderPreference.setSummary(prefs.getPrefs().getString("print_header", ""));
        printMsgHeaderPreference.setIconSpaceReserved(false);
        bindPreferenceSummary(printMsgHeaderPreference);
        category.addPreference(printMsgHeaderPreference);

        EditTextPreference printMsgFooterPreference = new EditTextPreference(activity);
        printMsgFooterPreference.setKey("print_footer");
        printMsgFooterPreference.setDialogTitle(getString(R.string.footer));
        printMsgFooterPreference.setTitle(getString(R.string.footer));
        printMsgFooterPreference.setSummary(prefs.getPrefs().getString("print_footer", ""));
        printMsgFooterPreference.setIconSpaceReserved(false);
        bindPreferenceSummary(printMsgFooterPreference);
        category.addPreference(printMsgFooterPreference);

        // Declared as TwoStatePreference but built as SwitchPreferenceCompat. It has no listener,
        // so each toggle is stored directly under print_show_form.
        TwoStatePreference printShowFormPreference = new SwitchPreferenceCompat(activity);
        printShowFormPreference.setKey("print_show_form");
        printShowFormPreference.setTitle(getString(R.string.show_settings));
        printShowFormPreference.setSummary(getString(R.string.help_print_message));
        printShowFormPreference.setIconSpaceReserved(false);
        category.addPreference(printShowFormPreference);

        // The label is shown only while print_use_logo is set; loadLogo sets the same label after
        // a new pick.
        logoPreference = new ImagePreference(activity, null);
        logoPreference.setTitle(R.string.print_logo);
        logoPreference.setSummary(R.string.print_logo_pick);
        logoPreference.setIconSpaceReserved(false);
        if (prefs.getPrefs().getBoolean("print_use_logo", false)) {
            logoPreference.setLabel(SpannableString.valueOf(getString(R.string.used)), true);
        }
        logoPreference.setOnPreferenceClickListener(this::pickLogo);
        category.addPreference(logoPreference);
    }

    /**
     * Two keyless rows, so nothing is persisted. Each opens its PIN activity when tapped.
     */
    private void addPinCategory(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.pin);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        Preference goToPinTrxPage = new Preference(activity);
        goToPinTrxPage.setTitle(R.string.pin_trx);
        goToPinTrxPage.setIconSpaceReserved(false);
        goToPinTrxPage.setOnPreferenceClickListener(this::openPinTrxActivity);
        category.addPreference(goToPinTrxPage);

        Preference goToPinAppPage = new Preference(activity);
        goToPinAppPage.setTitle(R.string.pin_app);
        goToPinAppPage.setIconSpaceReserved(false);
        goToPinAppPage.setOnPreferenceClickListener(this::openPinAppActivity);
        category.addPreference(goToPinAppPage);
    }

    /**
     * The pin section consists only of this category.
     */
    private void addPinScreen(PreferenceScreen screen) {
        addPinCategory(screen);
    }

    /**
     * Sends the whole security state in one request: otp as email, sms or none, login_notify as 1
     * or 0, and password_verify as yes or no. The changed row is disabled until either callback
     * runs. An error shows its text, and a reply with success false shows its message. A
     * successful reply shows nothing and leaves the widgets as the handler set them.
     */
    private void updateSecuritySettings(Preference preference, String otp, boolean loginNotify, boolean passwordVerify) {

        preference.setEnabled(false);

        // Starts from the common request parameters that prefs supplies, then adds the three
        // security fields.
        Map<String, String> params = prefs.buildRequestParams();
        params.put("otp", otp);
        params.put("login_notify", loginNotify ? "1" : "0");
        params.put("password_verify", passwordVerify ? "yes" : "no");

        apiClient.request(prefs.getApiUrl("update-security"), params, new ApiClient.ApiCallback() {
            @Override public void onError(String content) {
                preference.setEnabled(true);

                ToastHelper.make(getContext(), content, Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
            }

            @Override public void onSuccess(String content) {
                preference.setEnabled(true);

                JSONObject json;
                try {
                    json = new JSONObject(content);

                    // A reply with no boolean success field throws JSONException, whose message is
                    // shown by the catch below.
                    if (!json.getBoolean("success")) {
                        ToastHelper.make(getContext(), json.getString("message"), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                    }
                } catch (JSONException e) {
                    ToastHelper.make(getContext(), e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                }
            }
        });
    }

    /**
     * Adds the security section. The password row is always present; the OTP list and the two
     * switches need account and are left out when it is null.
     */
    private void addSecurityScreen(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.setTitle(R.string.security);
        category.setIconSpaceReserved(false);
        screen.addPreference(category);

        Preference goToPasswordPage = new Preference(activity);
        goToPasswordPage.setTitle(R.string.password);
        goToPasswordPage.setSummary(R.string.change_password);
        goToPasswordPage.setIconSpaceReserved(false);
        goToPasswordPage.setOnPreferenceClickListener(this::openPasswordActivity);
        category.addPreference(goToPasswordPage);
        if (account == null) {
            return;
        }

        // For one particular host the SMS wording in the label is replaced. The stored value stays
        // "sms".
        String otpSms = getString(R.string.otp_to_sms);
        if (prefs.resolveHost().equals("partner-store.example")) {
            otpSms = otpSms.replace("SMS", "WhatsApp");
        }
        String[] otpEntries = new String[] {getString(R.string.otp_to_email), otpSms, getString(R.string.otp_disabled)};
        // Values sent to the server. Their positions match otpEntries, and both summary lookups
        // rely on that.
        String[] otpEntryValues = new String[] {"email", "sms", "none"};
        ListPreference otpListPreference = new ListPreference(activity);

        otpListPreference.setKey("pref_otp");
        otpListPreference.setTitle(R.string.otp_label);
        otpListPreference.setDialogTitle(R.string.otp_label);
        // A null or empty OTP setting from the account is shown as "none".
        otpListPreference.setValue((account.getVerification().getOtp() == null || account.getVerification().getOtp().isEmpty())
            ? "none" : account.getVerification().getOtp()
        );
        // Assumes the account value is one of otpEntryValues; for example "email" maps to index 0
        // and shows the first label.
        otpListPreference.setSummary(otpEntries[Arrays.asList(otpEntryValues).indexOf(otpListPreference.getValue())]);
        otpListPreference.setIconSpaceReserved(false);
        otpListPreference.setEntries(otpEntries);
        otpListPreference.setEntryValues(otpEntryValues);
        category.addPreference(otpListPreference);

        SwitchPreference loginNotifyPreference = new SwitchPreference(activity);
        loginNotifyPreference.setKey("pref_login_notify");
        loginNotifyPreference.setTitle(R.string.login_notify);
        loginNotifyPreference.setIconSpaceReserved(false);
        loginNotifyPreference.setSummary(R.string.login_notify_label);
        loginNotifyPreference.setDefaultValue(account.getVerification().getLoginNotify());
        loginNotifyPreference.setChecked(loginNotifyPreference.isChecked());
        category.addPreference(loginNotifyPreference);

        SwitchPreference orderVerifyPreference = new SwitchPreference(activity);
        orderVerifyPreference.setKey("pref_order_verify");
        orderVerifyPreference.setTitle(R.string.order_verify_title);
        orderVerifyPreference.setIconSpaceReserved(false);
        orderVerifyPreference.setSummary(R.string.order_verify_label);
        orderVerifyPreference.setDefaultValue(account.getVerification().getOrderVerifyPassword());
        orderVerifyPreference.setChecked(orderVerifyPreference.isChecked());
        category.addPreference(orderVerifyPreference);

        // Listeners are attached only after all three widgets exist, because each handler reads
        // the other two in order to send the full state.
        otpListPreference.setOnPreferenceChangeListener((Preference refreshPrefs, Object newValue) -> onOtpChanged(otpListPreference, otpEntries, otpEntryValues, loginNotifyPreference, orderVerifyPreference, refreshPrefs, newValue));
        loginNotifyPreference.setOnPreferenceChangeListener((Preference refreshPrefs, Object newValue) -> onLoginNotifyChanged(loginNotifyPreference, otpListPreference, orderVerifyPreference, refreshPrefs, newValue));
        orderVerifyPreference.setOnPreferenceChangeListener((Preference refreshPrefs, Object newValue) -> onOrderVerifyChanged(orderVerifyPreference, otpListPreference, loginNotifyPreference, refreshPrefs, newValue));

    }

    /**
     * Rebuilds the screen from settingsArray, clearing it first so repeated calls do not stack
     * sections. Every string entry is recorded, known or not. A built-in section is appended at
     * the end unless its name, or its name with a leading underscore, was recorded. For example,
     * ["print", {custom}, "_pin"] yields print, the custom category, then display and security.
     * "_pin" matches no case, so its only effect is to hide pin.
     */
    public void loadPreferences() throws JSONException {
        // With no layout yet, the order is display, pin, print, security.
        if (settingsArray == null) {
            settingsArray = new JSONArray()
                    .put("display")
                    .put("pin")
                    .put("print")
                    .put("security");
        }

        PreferenceScreen screen = getPreferenceScreen();
        // Also removes what setPreferencesFromResource loaded, so only the sections added below
        // remain.
        screen.removeAll();

        List<String> addedSectionKey = new ArrayList<>();
        for (int i = 0; i < settingsArray.length(); i++) {
            // Elements that are neither strings nor JSON objects are skipped without effect.
            if (settingsArray.get(i) instanceof String) {
                addedSectionKey.add(settingsArray.getString(i));
                // Unknown names add nothing here but still count as listed for the fallback checks
                // below.
                switch (settingsArray.getString(i)) {
                    case "display":
                        addDisplayScreen(screen);
                        break;
                    case "pin":
                        addPinScreen(screen);
                        break;
                    case "print":
                        addPrintScreen(screen);
                        break;
                    case "security":
                        addSecurityScreen(screen);
                        break;
                }
            } else {
                if (settingsArray.get(i) instanceof JSONObject) {
                    JSONObject section = settingsArray.getJSONObject(i);
                    // A custom section needs title, enable and items. A disabled category shows
                    // every item under it as disabled.
                    PreferenceCategory category = new PreferenceCategory(activity);
                    category.setTitle(section.getString("title"));
                    category.setEnabled(section.getBoolean("enable"));
                    category.setIconSpaceReserved(false);
                    screen.addPreference(category);

                    JSONArray sectionItems = section.getJSONArray("items");
                    for (int j = 0; j < sectionItems.length(); j++) {
                        JSONObject item = sectionItems.getJSONObject(j);
                        String itemType = item.getString("type");

                        // Unknown item types are skipped. A builder may also skip an item itself,
                        // for example a list with no choices.
                        switch (itemType) {
                            case "dropDown":
                                addDropDownPreference(category, item);
                                break;
                            case "editText":
                                addEditTextPreference(category, item);
                                break;
                            case "list":
                                addListPreference(category, item);
                                break;
                            case "multiSelectList":
                                addMultiSelectPreference(category, item);
                                break;
                            case "switch":
                                addSwitchPreference(category, item);
                                break;
                            case "checkbox":
                                addCheckBoxPreference(category, item);
                                break;
                            case "url":
                                addUrlPreference(category, item);
                                break;
                        }
                    }
                }
            }
        }

        // Runs after the whole array has been processed, so fallback sections always come after
        // the listed ones.
        if (!addedSectionKey.contains("display") && !addedSectionKey.contains("_display")) {
            addDisplayScreen(screen);
        }
        if (!addedSectionKey.contains("pin") && !addedSectionKey.contains("_pin")) {
            addPinScreen(screen);
        }
        if (!addedSectionKey.contains("print") && !addedSectionKey.contains("_print")) {
            addPrintScreen(screen);
        }
        if (!addedSectionKey.contains("security") && !addedSectionKey.contains("_security")) {
            addSecurityScreen(screen);
        }
    }

    /**
     * registerForActivityResult must be called before the fragment starts, which this creation
     * callback satisfies. The XML resource supplies the root screen that loadPreferences empties
     * and refills. The screen is built at once only when both the layout and the account came from
     * the constructor; otherwise both are fetched first.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        pickLogoLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), this::loadLogo);
        setPreferencesFromResource(R.xml.preferences, rootKey);

        if (settingsArray != null && account != null) {
            try {
                loadPreferences();
            } catch (JSONException e) {
                // A malformed layout shows the parse message and then leaves the screen through
                // the host's back action.
                ToastHelper.make(activity, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                activity.onBackPressed();
            }
        } else {
            fetchAccountSettings();
        }
    }

    /**
     * A field initializer runs before the constructor body, so this listener exists before any row
     * is bound to it.
     */
    Preference.OnPreferenceChangeListener summaryListener = (preference, value) -> updateSummary(preference, value);

    /**
     * Host activity used as the context for every row, dialog and intent built here.
     */
    Activity activity;
    /**
     * Network client created with the host activity; security updates, setting changes and the
     * initial fetch all use it.
     */
    ApiClient apiClient;
    /**
     * AppStore instance from getInstance. It supplies SharedPreferences, request parameters, API
     * URLs, theme names, print sizes and link opening.
     */
    AppStore prefs;

    /**
     * Chains with nulls, so activity, account and layout all start unset.
     */
    public SettingsFragment() {
        this(null, null, null);
    }

    /**
     * A settings string that is not valid JSON is only logged. settingsArray stays null, so
     * onCreatePreferences fetches the layout.
     */
    public SettingsFragment(Activity activity, Account account, String settings) {
        this.activity = activity;
        this.prefs = AppStore.getInstance(getContext());
        this.apiClient = new ApiClient(activity);
        this.account = account;

        if (settings != null) {
            try {
                this.settingsArray = new JSONArray(settings);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts one change to the get endpoint as action set, with key, value, pin and refresh as 1 or
     * 0. With refreshOnChange a non-cancellable dialog covers the screen, because the screen will
     * be rebuilt; otherwise only this row is disabled. Both callbacks undo that busy state and
     * clear the local custom_set_ copy first. A refusal inside settings resets the widget from
     * item, and new results replace settingsArray.
     */
    final void submitSetting(Preference preference, String key, JSONObject item, String value, String pin, boolean refreshOnChange, ResultCallback resultCallback) {
        LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(getContext())
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();

        if (refreshOnChange) {
            loading.show();
        } else {
            if (preference != null) {
                preference.setEnabled(false);
            }
        }

        Map<String, String> params = prefs.buildRequestParams();
        params.put("requests[settings][action]", "set");
        params.put("requests[settings][key]", key);
        params.put("requests[settings][value]", value);
        params.put("requests[settings][pin]", pin);
        params.put("requests[settings][refresh]", refreshOnChange ? "1" : "0");

        apiClient.request(prefs.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override public void onError(String content) {
                // Clears the local copy under the prefixed key, the same prefix the builder
                // methods give to row keys.
                prefs.getPrefs().edit().remove("custom_set_" + key).apply();

                if (refreshOnChange) {
                    loading.dismiss();
                } else {
                    if (preference != null) {
                        preference.setEnabled(true);
                    }
                }

                ToastHelper.make(getContext(), content, Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
            }

            @Override public void onSuccess(String content) {
                prefs.getPrefs().edit().remove("custom_set_" + key).apply();

                if (refreshOnChange) {
                    loading.dismiss();
                } else {
                    if (preference != null) {
                        preference.setEnabled(true);
                    }
                }

                JSONObject json;
                try {
                    json = new JSONObject(content);

                    // Outer success reports that the request went through; the nested settings
                    // object reports whether the value itself was accepted.
                    if (json.getBoolean("success")) {
                        if (json.has("settings")) {
                            Toast toast;
                            if (json.getJSONObject("settings").getBoolean("success")) {
                                if (json.getJSONObject("settings").has("results")) {
                                    // Results become the new layout. They appear only when
                                    // loadPreferences runs below, which happens only with
                                    // refreshOnChange.
                                    settingsArray = json.getJSONObject("settings").getJSONArray("results");
                                }

                                if (json.getJSONObject("settings").has("message") && !json.getJSONObject("settings").getString("message").isEmpty()) {
                                    toast = ToastHelper.make(getContext(), json.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, ToastHelper.STYLE_SUCCESS);
                                    toast.show();
                                }
                            } else {
                                if (preference != null) {
                                    // Puts the widget back to the values from item, the JSON the
                                    // row was built from. This undoes the change the handler had
                                    // already shown.
                                    applyDefaultValue(preference, item);
                                }

                                if (json.getJSONObject("settings").has("message") && !json.getJSONObject("settings").getString("message").isEmpty()) {
                                    toast = ToastHelper.make(getContext(), json.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR);
                                    toast.show();
                                }
                            }
                        }

                        // Runs whenever the outer success is true, whether or not the nested
                        // settings part succeeded.
                        if (refreshOnChange) {
                            loadPreferences();
                        }

                    } else {
                        ToastHelper.make(getContext(), json.getString("message"), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                    }
                } catch (JSONException e) {
                    // Also catches a JSONException thrown by loadPreferences during the rebuild.
                    ToastHelper.make(getContext(), e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
                }
            }
        });
    }

    /**
     * Loads the account details and the settings layout in one request, then builds the screen.
     * Every outcome that arrives while the fragment is still added ends in loadPreferences, so the
     * screen is built even after a network or parse failure. If settingsArray is still null, that
     * build uses the default layout.
     */
    private void fetchAccountSettings() {
        LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(getContext())
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();
        loading.show();

        Map<String, String> params = prefs.buildRequestParams();
        // Two requests share one call: requests[0] asks for account_details, and
        // requests[settings] with action get asks for the layout.
        params.put("requests[0]", "account_details");
        params.put("requests[settings][action]", "get");

        apiClient.request(prefs.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override public void onError(String content) {
                loading.dismiss();
                // A response that arrives after the fragment was removed from its activity is
                // dropped. The dialog is still dismissed first.
                if (!isAdded()) {
                    return;
                }

                try {
                    loadPreferences();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override public void onSuccess(String content) {
                loading.dismiss();
                if (!isAdded()) {
                    return;
                }

                JSONObject json;
                try {
                    json = new JSONObject(content);

                    if (json.getBoolean("success")) {
                        // account_details.results is parsed into the Account that the security
                        // section reads.
                        account = Account.fromJson(json.getJSONObject("account_details").getJSONObject("results"));

                        // The layout is replaced only when the nested settings part succeeded;
                        // otherwise the previous or default layout stays.
                        if (json.has("settings") && json.getJSONObject("settings").getBoolean("success")) {
                            settingsArray = json.getJSONObject("settings").getJSONArray("results");
                        }

                        loadPreferences();
                    } else {
                        try {
                            loadPreferences();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    // A malformed response still builds the screen, using whatever account and
                    // layout are already set.
                    try {
                        loadPreferences();
                    } catch (JSONException ex) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
