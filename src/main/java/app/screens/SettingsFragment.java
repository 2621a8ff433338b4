package app.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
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

import contracts.GetContentContract;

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

import utils.StringHelper;

import helpers.ApiClient;
import helpers.ToastHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragmentCompat {

    ImagePreference logoPreference;
    ActivityResultLauncher<String> pickLogoLauncher;

    JSONArray settingsArray;
    Account account;

    interface ResultCallback {}

    private boolean openPinTrxActivity(Preference preference) {
        activity.startActivity(new Intent(activity, PinTrxActivity.class));
        return false;
    }

    private boolean openPinAppActivity(Preference preference) {
        activity.startActivity(new Intent(activity, PinAppActivity.class));
        return false;
    }

    private boolean openPasswordActivity(Preference preference) {
        activity.startActivity(new Intent(activity, PasswordActivity.class));
        return false;
    }

    private boolean onOtpChanged(ListPreference preference, String[] otpEntries, String[] otpEntryValues, SwitchPreference loginNotifyPref, SwitchPreference orderVerifyPref, Preference refreshPrefs, Object newValue) {
        preference.Z0(newValue.toString());
        preference.A0(otpEntries[Arrays.asList(otpEntryValues).indexOf(newValue.toString())]);

        prefs.getPrefs().edit().remove(preference.o()).apply();

        updateSecuritySettings(preference, preference.V0(), loginNotifyPref.J0(), orderVerifyPref.J0());

        return false;
    }

    private boolean onLoginNotifyChanged(SwitchPreference preference, ListPreference otpPref, SwitchPreference orderVerifyPref, Preference refreshPrefs, Object newValue) {
        preference.K0((boolean) newValue);

        prefs.getPrefs().edit().remove(preference.o()).apply();

        updateSecuritySettings(preference, otpPref.V0(), preference.J0(), orderVerifyPref.J0());

        return false;
    }

    private boolean onOrderVerifyChanged(SwitchPreference preference, ListPreference otpPref, SwitchPreference loginNotifyPref, Preference refreshPrefs, Object newValue) {
        preference.K0((boolean) newValue);

        prefs.getPrefs().edit().remove(preference.o()).apply();

        updateSecuritySettings(preference, otpPref.V0(), loginNotifyPref.J0(), preference.J0());

        return false;
    }

    private boolean clearSwitchSetting(SwitchPreference preference, Preference refreshPrefs) {
        prefs.getPrefs().edit().remove(preference.o()).apply();

        return false;
    }

    private boolean onSwitchChanged(SwitchPreference preference, boolean pinVerification, String key , JSONObject item, boolean refreshOnChange, Preference refreshPrefs, Object newValue) {
        preference.K0((boolean) newValue);

        if (pinVerification) {
            new PinDialog(activity)
                    .setListener(new SwitchCallback(this, preference, key, item, newValue, refreshOnChange, refreshPrefs))
                    .show();
        } else {
            submitSetting(preference, key, item, newValue.toString(), "", refreshOnChange, null);
        }

        return false;
    }

    private boolean onUrlClicked(String link, Preference refreshPrefs) {
        prefs.openLink(link);

        return false;
    }

    private boolean onCheckBoxChanged(CheckBoxPreference preference, boolean pinVerification, String key , JSONObject item, boolean refreshOnChange, Preference refreshPrefs, Object newValue) {
        preference.K0((boolean) newValue);

        if (pinVerification) {
            new PinDialog(activity)
                    .setListener(new CheckBoxCallback(this, preference, key, item, newValue, refreshOnChange, refreshPrefs))
                    .show();
        } else {
            submitSetting(preference, key, item, newValue.toString(), "", refreshOnChange, null);
        }

        return false;
    }

    private boolean clearCheckBoxSetting(CheckBoxPreference preference, Preference refreshPrefs) {
        prefs.getPrefs().edit().remove(preference.o()).apply();

        return false;
    }

    private boolean onThemeChanged(Preference preference, Object newValue) {
        if (newValue.toString().equals(getString(R.string.default_system))) {
            prefs.getPrefs().edit().putInt("app_theme_id", 0).putBoolean("disabled_restart", true).apply();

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
        ((AppCompatActivity) activity).getDelegate().f();

        Intent intent = new Intent(activity, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();

        prefs.getPrefs().edit().remove("disabled_restart").apply();

        return false;
    }

    private boolean clearDropDownSetting(DropDownPreference preference, Preference refreshPrefs) {
        prefs.getPrefs().edit().remove(preference.o()).apply();

        return false;
    }

    private boolean onDropDownChanged(DropDownPreference preference, boolean pinVerification, String key , JSONObject item, boolean refreshOnChange, Preference refreshPrefs, Object newValue) {
        preference.Z0(newValue.toString());

        if (pinVerification) {
            new PinDialog(activity)
                    .setListener(new DropDownCallback(this, preference, key, item, newValue, refreshOnChange, refreshPrefs))
                    .show();
        } else {
            submitSetting(preference, key, item, newValue.toString(), "", refreshOnChange, null);
        }

        return false;
    }

    private boolean clearEditTextSetting(EditTextPreference preference, Preference refreshPrefs) {
        prefs.getPrefs().edit().remove(preference.o()).apply();

        return false;
    }

    private boolean onEditTextChanged(EditTextPreference preference, boolean pinVerification, String key , JSONObject item, boolean refreshOnChange, Preference refreshPrefs, Object newValue) {
        preference.T0(newValue.toString());

        if (pinVerification) {
            new PinDialog(activity)
                    .setListener(new EditTextCallback(this, preference, key, item, newValue, refreshOnChange, refreshPrefs))
                    .show();
        } else {
            submitSetting(preference, key, item, newValue.toString(), "", refreshOnChange, null);
        }

        return false;
    }

    private boolean clearListSetting(ListPreference preference, Preference refreshPrefs) {
        prefs.getPrefs().edit().remove(preference.o()).apply();

        return false;
    }

    private boolean onListChanged(ListPreference preference, boolean pinVerification, String key , JSONObject item, boolean refreshOnChange, Preference refreshPrefs, Object newValue) {
        preference.Z0(newValue.toString());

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
        prefs.getPrefs().edit().remove(preference.o()).apply();

        return false;
    }

    private boolean onMultiSelectChanged(MultiSelectListPreference preference, boolean pinVerification, String key , JSONObject item, boolean refreshOnChange, Preference refreshPrefs, Object newValue) {
        Set<String> valueSet = (Set<String>) newValue;
        preference.W0(valueSet);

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
            submitSetting(preference, key, item, StringHelper.join(valueArray, ","), "", refreshOnChange, null);
        }

        return false;
    }

    private static boolean updateSummary(Preference preference, Object value) {
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.R0(stringValue);

            stringValue = (index >= 0)
                    ? listPreference.S0()[index].toString()
                    : "";

        } else if (!(preference instanceof EditTextPreference)) {
            return true;
        }

        preference.A0(stringValue);
        return true;
    }

    private void bindPreferenceSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryListener);

        summaryListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(activity).getString(preference.o(), ""));
    }

    private String encodeBitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();

        return android.util.Base64.encodeToString(byteArray, android.util.Base64.DEFAULT);
    }

    private void loadLogo(Uri imageUri) {
        if (imageUri != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), imageUri);
                float aspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();

                // preview is 252 px wide, the stored logo 320 px wide, both keep the aspect ratio
                Bitmap scaledBitmapPreview = Bitmap.createScaledBitmap(bitmap, 252, Math.round(252 / aspectRatio), false);
                Bitmap scaledBitmapResult = Bitmap.createScaledBitmap(bitmap, 320, Math.round(320 / aspectRatio), false);

                prefs.getPrefs().edit()
                        .putBoolean("print_use_logo", true)
                        .putString("logo", encodeBitmapToBase64(scaledBitmapResult))
                        .apply();
                logoPreference.setLabel(SpannableString.valueOf(getString(R.string.used)), true);
                logoPreference.setImage(scaledBitmapPreview, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void addDropDownPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        if (item.getJSONArray("items").length() == 0) {
            return;
        }

        DropDownPreference dropDownPreference = new DropDownPreference(activity);

        String dropDownKey = item.getString("key");

        dropDownPreference.t0("custom_set_" + dropDownKey);
        dropDownPreference.D0(item.getString("title"));
        dropDownPreference.Q0(dropDownPreference.B());

        if (!item.getString("summary").isEmpty()) {
            dropDownPreference.A0(item.getString("summary"));
        }
        dropDownPreference.n0(item.getBoolean("enable"));

        applyDefaultValue(dropDownPreference, item);

        dropDownPreference.r0(false);
        dropDownPreference.setOnPreferenceClickListener((Preference refreshPrefs) -> clearDropDownSetting(dropDownPreference, refreshPrefs));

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

        dropDownPreference.setOnPreferenceChangeListener((Preference refreshPrefs, Object newValue) ->
                onDropDownChanged(dropDownPreference, finalPinVerification, dropDownKey, item, finalRefreshOnChange, refreshPrefs, newValue));

        category.K0(dropDownPreference);
    }

    private void addEditTextPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        EditTextPreference editTextPreference = new EditTextPreference(activity);

        String editTextKey = item.getString("key");

        editTextPreference.t0("custom_set_" + editTextKey);
        editTextPreference.D0(item.getString("title"));
        editTextPreference.Q0(item.getString("title"));
        editTextPreference.n0(item.getBoolean("enable"));

        if (!item.getString("summary").isEmpty()) {
            editTextPreference.A0(item.getString("summary"));
        }

        applyDefaultValue(editTextPreference, item);

        editTextPreference.r0(false);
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

        category.K0(editTextPreference);
    }

    private void addListPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        if (item.getJSONArray("items").length() == 0) {
            return;
        }

        ListPreference listPreference = new ListPreference(activity);

        String listKey = item.getString("key");

        listPreference.t0("custom_set_" + listKey);
        listPreference.D0(item.getString("title"));
        listPreference.Q0(listPreference.B());

        if (!item.getString("summary").isEmpty()) {
            listPreference.A0(item.getString("summary"));
        }
        listPreference.n0(item.getBoolean("enable"));

        applyDefaultValue(listPreference, item);

        listPreference.r0(false);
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

        category.K0(listPreference);
    }

    private void addMultiSelectPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        MultiSelectListPreference multiSelectListPreference = new MultiSelectListPreference(activity);

        String multiSelectListKey = item.getString("key");

        multiSelectListPreference.t0("custom_set_" + multiSelectListKey);
        multiSelectListPreference.D0(item.getString("title"));
        multiSelectListPreference.Q0(multiSelectListPreference.B());

        if (!item.getString("summary").isEmpty()) {
            multiSelectListPreference.A0(item.getString("summary"));
        }
        multiSelectListPreference.n0(item.getBoolean("enable"));

        applyDefaultValue(multiSelectListPreference, item);

        multiSelectListPreference.r0(false);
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

        category.K0(multiSelectListPreference);
    }

    private void addSwitchPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        SwitchPreference switchPreference = new SwitchPreference(activity);

        String switchKey = item.getString("key");

        switchPreference.t0("custom_set_" + switchKey);
        switchPreference.D0(item.getString("title"));
        switchPreference.n0(item.getBoolean("enable"));

        if (!item.getString("summary").isEmpty()) {
            switchPreference.A0(item.getString("summary"));
        }

        applyDefaultValue(switchPreference, item);

        switchPreference.r0(false);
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

        category.K0(switchPreference);
    }

    private void addCheckBoxPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        CheckBoxPreference checkBoxPreference = new CheckBoxPreference(activity);

        String checkBoxKey = item.getString("key");

        checkBoxPreference.t0("custom_set_" + checkBoxKey);
        checkBoxPreference.D0(item.getString("title"));
        checkBoxPreference.n0(item.getBoolean("enable"));

        if (!item.getString("summary").isEmpty()) {
            checkBoxPreference.A0(item.getString("summary"));
        }

        applyDefaultValue(checkBoxPreference, item);

        checkBoxPreference.r0(false);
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

        category.K0(checkBoxPreference);
    }

    private void addUrlPreference(PreferenceCategory category, JSONObject item) throws JSONException {
        Preference urlPreference = new Preference(activity);

        String url = item.getString("defaultValue");

        urlPreference.D0(item.getString("title"));
        urlPreference.n0(item.getBoolean("enable"));
        if (!item.getString("summary").isEmpty()) {
            urlPreference.A0(item.getString("summary"));
        }

        urlPreference.r0(false);
        urlPreference.setOnPreferenceClickListener((Preference refreshPrefs) -> onUrlClicked(url, refreshPrefs));

        category.K0(urlPreference);
    }

    final void applyDefaultValue(Preference preference, JSONObject item) throws JSONException {
        if(item != null) {
            if (preference instanceof DropDownPreference) {
                DropDownPreference dropDownPreference = (DropDownPreference) preference;
                JSONArray itemsJSONArray = item.getJSONArray("items");
                if (itemsJSONArray.length() == 0) {
                    return;
                }

                String[] labels = new String[itemsJSONArray.length()];
                String[] values = new String[itemsJSONArray.length()];
                for (int i = 0; i < itemsJSONArray.length(); i ++) {
                    JSONObject obj = itemsJSONArray.getJSONObject(i);
                    labels[i] = obj.getString("label");
                    values[i] = obj.getString("value");
                }
                dropDownPreference.X0(labels);
                dropDownPreference.Y0(values);
                dropDownPreference.Z0(item.getString("defaultValue"));
            } else if (preference instanceof SwitchPreference) {
                SwitchPreference switchPreference = (SwitchPreference) preference;
                switchPreference.m0(item.getBoolean("defaultValue"));
                switchPreference.K0(item.getBoolean("defaultValue"));
            } else if (preference instanceof CheckBoxPreference) {
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                checkBoxPreference.m0(item.getBoolean("defaultValue"));
                checkBoxPreference.K0(item.getBoolean("defaultValue"));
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
                listPreference.X0(labels);
                listPreference.Y0(values);
                listPreference.Z0(item.getString("defaultValue"));
            } else if (preference instanceof MultiSelectListPreference) {
                MultiSelectListPreference multiSelectListPreference = (MultiSelectListPreference) preference;
                JSONArray itemArray = item.getJSONArray("items");
                Set<String> defaultValue = new HashSet<>(Arrays.asList((item.getString("defaultValue").split(","))));

                String[] labels = new String[itemArray.length()];
                String[] values = new String[itemArray.length()];
                for (int i = 0; i < itemArray.length(); i++) {
                    JSONObject obj = itemArray.getJSONObject(i);
                    labels[i] = obj.getString("label");
                    values[i] = obj.getString("value");
                }
                multiSelectListPreference.U0(labels);
                multiSelectListPreference.V0(values);
                multiSelectListPreference.W0(defaultValue);
            } else if (preference instanceof EditTextPreference) {
                EditTextPreference editTextPreference = (EditTextPreference) preference;
                editTextPreference.T0(item.getString("defaultValue"));
            }
        }
    }

    private void addDisplayScreen(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.C0(R.string.display);
        category.r0(false);
        screen.K0(category);

        String[] themeNames = prefs.getThemeNames();
        int themeId = prefs.getPrefs().getInt("app_theme_id", 0);

        ListPreference themeListPreference = new ListPreference(activity);

        themeListPreference.t0("app_theme_name");
        themeListPreference.C0(R.string.theme);
        themeListPreference.P0(R.string.theme);
        themeListPreference.r0(false);
        themeListPreference.A0(themeId < themeNames.length ? themeNames[themeId] : themeNames[0]);
        themeListPreference.X0(themeNames);
        themeListPreference.Y0(themeNames);
        themeListPreference.a1(themeId < themeNames.length ? themeId : 0);
        themeListPreference.setOnPreferenceChangeListener((Preference refreshPrefs, Object newValue) -> onThemeChanged(refreshPrefs, newValue));

        category.K0(themeListPreference);
    }

    private void addPrintScreen(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.C0(R.string.print_receipt);
        category.r0(false);
        screen.K0(category);

        ListPreference printSizePreference = new ListPreference(activity);

        printSizePreference.t0("print_size");
        printSizePreference.C0(R.string.paper_size);
        String printSize = prefs.getPrefs().getString("print_size", "58mm");
        printSizePreference.A0(printSize);
        printSizePreference.X0(prefs.getPrintSizes());
        printSizePreference.Y0(prefs.getPrintSizes());
        printSizePreference.P0(R.string.paper_size);
        printSizePreference.a1(printSize.equals("58mm") ? 0 : 1);
        printSizePreference.r0(false);
        category.K0(printSizePreference);

        EditTextPreference printMsgHeaderPreference = new EditTextPreference(activity);
        printMsgHeaderPreference.t0("print_header");
        printMsgHeaderPreference.C0(R.string.header);
        printMsgHeaderPreference.P0(R.string.header);
        printMsgHeaderPreference.A0(prefs.getPrefs().getString("print_header", ""));
        printMsgHeaderPreference.r0(false);
        bindPreferenceSummary(printMsgHeaderPreference);
        category.K0(printMsgHeaderPreference);

        EditTextPreference printMsgFooterPreference = new EditTextPreference(activity);
        printMsgFooterPreference.t0("print_footer");
        printMsgFooterPreference.Q0(getString(R.string.footer));
        printMsgFooterPreference.D0(getString(R.string.footer));
        printMsgFooterPreference.A0(prefs.getPrefs().getString("print_footer", ""));
        printMsgFooterPreference.r0(false);
        bindPreferenceSummary(printMsgFooterPreference);
        category.K0(printMsgFooterPreference);

        TwoStatePreference printShowFormPreference = new SwitchPreferenceCompat(activity);
        printShowFormPreference.t0("print_show_form");
        printShowFormPreference.D0(getString(R.string.show_settings));
        printShowFormPreference.A0(getString(R.string.help_print_message));
        printShowFormPreference.r0(false);
        category.K0(printShowFormPreference);
    }

    private void addPinCategory(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.C0(R.string.pin);
        category.r0(false);
        screen.K0(category);

        Preference goToPinTrxPage = new Preference(activity);
        goToPinTrxPage.C0(R.string.pin_trx);
        goToPinTrxPage.r0(false);
        goToPinTrxPage.setOnPreferenceClickListener(this::openPinTrxActivity);
        category.K0(goToPinTrxPage);

        Preference goToPinAppPage = new Preference(activity);
        goToPinAppPage.C0(R.string.pin_app);
        goToPinAppPage.r0(false);
        goToPinAppPage.setOnPreferenceClickListener(this::openPinAppActivity);
        category.K0(goToPinAppPage);
    }

    private void addPinScreen(PreferenceScreen screen) {
        addPinCategory(screen);
    }

    private void updateSecuritySettings(Preference preference, String otp, boolean loginNotify, boolean passwordVerify) {

        preference.n0(false);

        Map<String, String> params = prefs.buildRequestParams();
        params.put("otp", otp);
        params.put("login_notify", loginNotify ? "1" : "0");
        params.put("password_verify", passwordVerify ? "yes" : "no");

        apiClient.post(prefs.getApiUrl("update-security"), params, new ApiClient.ResponseListener() {
            @Override public void onFailure(String content) {
                preference.n0(true);

                ToastHelper.make(getContext(), content, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }

            @Override public void onSuccess(String content) {
                preference.n0(true);

                JSONObject json;
                try {
                    json = new JSONObject(content);

                    if (!json.getBoolean("success")) {
                        ToastHelper.make(getContext(), json.getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                    }
                } catch (JSONException e) {
                    ToastHelper.make(getContext(), e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                }
            }
        });
    }

    private void addSecurityScreen(PreferenceScreen screen) {
        PreferenceCategory category = new PreferenceCategory(activity);
        category.C0(R.string.security);
        category.r0(false);
        screen.K0(category);

        Preference goToPasswordPage = new Preference(activity);
        goToPasswordPage.C0(R.string.password);
        goToPasswordPage.z0(R.string.change_password);
        goToPasswordPage.r0(false);
        goToPasswordPage.setOnPreferenceClickListener(this::openPasswordActivity);
        category.K0(goToPasswordPage);

        String otpSms = getString(R.string.otp_to_sms);
        if (prefs.getHost2().equals("partner-store.example")) {
            otpSms = otpSms.replace("SMS", "WhatsApp");
        }
        String[] otpEntries = new String[] {getString(R.string.otp_to_email), otpSms, getString(R.string.otp_disabled)};
        String[] otpEntryValues = new String[] {"email", "sms", "none"};
        ListPreference otpListPreference = new ListPreference(activity);

        otpListPreference.t0("pref_otp");
        otpListPreference.C0(R.string.otp_label);
        otpListPreference.P0(R.string.otp_label);
        otpListPreference.Z0((account.getVerification().getOtp() == null || account.getVerification().getOtp().isEmpty())
            ? "none" : account.getVerification().getOtp()
        );
        otpListPreference.A0(otpEntries[Arrays.asList(otpEntryValues).indexOf(otpListPreference.V0())]);
        otpListPreference.r0(false);
        otpListPreference.X0(otpEntries);
        otpListPreference.Y0(otpEntryValues);
        category.K0(otpListPreference);

        SwitchPreference loginNotifyPreference = new SwitchPreference(activity);
        loginNotifyPreference.t0("pref_login_notify");
        loginNotifyPreference.C0(R.string.login_notify);
        loginNotifyPreference.r0(false);
        loginNotifyPreference.z0(R.string.login_notify_label);
        loginNotifyPreference.m0(account.getVerification().getLoginNotify());
        loginNotifyPreference.K0(loginNotifyPreference.J0());
        category.K0(loginNotifyPreference);

        SwitchPreference orderVerifyPreference = new SwitchPreference(activity);
        orderVerifyPreference.t0("pref_order_verify");
        orderVerifyPreference.C0(R.string.order_verify_title);
        orderVerifyPreference.r0(false);
        orderVerifyPreference.z0(R.string.order_verify_label);
        orderVerifyPreference.m0(account.getVerification().getOrderVerify());
        orderVerifyPreference.K0(orderVerifyPreference.J0());
        category.K0(orderVerifyPreference);

        otpListPreference.setOnPreferenceChangeListener((Preference refreshPrefs, Object newValue) -> onOtpChanged(otpListPreference, otpEntries, otpEntryValues, loginNotifyPreference, orderVerifyPreference, refreshPrefs, newValue));
        loginNotifyPreference.setOnPreferenceChangeListener((Preference refreshPrefs, Object newValue) -> onLoginNotifyChanged(loginNotifyPreference, otpListPreference, orderVerifyPreference, refreshPrefs, newValue));
        orderVerifyPreference.setOnPreferenceChangeListener((Preference refreshPrefs, Object newValue) -> onOrderVerifyChanged(orderVerifyPreference, otpListPreference, loginNotifyPreference, refreshPrefs, newValue));

    }

    public void loadPreferences() throws JSONException {
        if (settingsArray == null) {
            settingsArray = new JSONArray()
                    .put("display")
                    .put("pin")
                    .put("print")
                    .put("security");
        }

        PreferenceScreen screen = getPreferenceScreen();
        screen.S0();

        List<String> addedSectionKey = new ArrayList<>();
        for (int i = 0; i < settingsArray.length(); i++) {
            if (settingsArray.get(i) instanceof String) {
                addedSectionKey.add(settingsArray.getString(i));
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
                    PreferenceCategory category = new PreferenceCategory(activity);
                    category.D0(section.getString("title"));
                    category.n0(section.getBoolean("enable"));
                    category.r0(false);
                    screen.K0(category);

                    JSONArray sectionItems = section.getJSONArray("items");
                    for (int j = 0; j < sectionItems.length(); j++) {
                        JSONObject item = sectionItems.getJSONObject(j);
                        String itemType = item.getString("type");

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

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        pickLogoLauncher = registerForActivityResult(new GetContentContract(), this::loadLogo);
        setPreferencesFromResource(R.xml.preferences, rootKey);

        if (settingsArray != null && account != null) {
            try {
                loadPreferences();
            } catch (JSONException e) {
                ToastHelper.make(activity, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                activity.onBackPressed();
            }
        } else {
            fetchAccountSettings();
        }
    }

    Preference.OnPreferenceChangeListener summaryListener = (preference, value) -> updateSummary(preference, value);

    Activity activity;
    ApiClient apiClient;
    AppStore prefs;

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

    final void submitSetting(Preference preference, String key, JSONObject item, String value, String pin, boolean refreshOnChange, ResultCallback resultCallback) {
        LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(getContext())
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();

        if (refreshOnChange) {
            loading.show();
        } else {
            if (preference != null) {
                preference.n0(false);
            }
        }

        Map<String, String> params = prefs.buildRequestParams();
        params.put("requests[settings][action]", "set");
        params.put("requests[settings][key]", key);
        params.put("requests[settings][value]", value);
        params.put("requests[settings][pin]", pin);
        params.put("requests[settings][refresh]", refreshOnChange ? "1" : "0");

        apiClient.post(prefs.getApiUrl("get"), params, new ApiClient.ResponseListener() {
            @Override public void onFailure(String content) {
                prefs.getPrefs().edit().remove("custom_set_" + key).apply();

                if (refreshOnChange) {
                    loading.dismiss();
                } else {
                    if (preference != null) {
                        preference.n0(true);
                    }
                }

                ToastHelper.make(getContext(), content, Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
            }

            @Override public void onSuccess(String content) {
                prefs.getPrefs().edit().remove("custom_set_" + key).apply();

                if (refreshOnChange) {
                    loading.dismiss();
                } else {
                    if (preference != null) {
                        preference.n0(true);
                    }
                }

                JSONObject json;
                try {
                    json = new JSONObject(content);

                    if (json.getBoolean("success")) {
                        if (json.has("settings")) {
                            Toast toast;
                            if (json.getJSONObject("settings").getBoolean("success")) {
                                if (json.getJSONObject("settings").has("results")) {
                                    settingsArray = json.getJSONObject("settings").getJSONArray("results");
                                }

                                if (json.getJSONObject("settings").has("message") && !json.getJSONObject("settings").getString("message").isEmpty()) {
                                    toast = ToastHelper.make(getContext(), json.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, ToastHelper.SUCCESS);
                                    toast.show();
                                }
                            } else {
                                if (preference != null) {
                                    applyDefaultValue(preference, item);
                                }

                                if (json.getJSONObject("settings").has("message") && !json.getJSONObject("settings").getString("message").isEmpty()) {
                                    toast = ToastHelper.make(getContext(), json.getJSONObject("settings").getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR);
                                    toast.show();
                                }
                            }
                        }

                        if (refreshOnChange) {
                            loadPreferences();
                        }

                    } else {
                        ToastHelper.make(getContext(), json.getString("message"), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                    }
                } catch (JSONException e) {
                    ToastHelper.make(getContext(), e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.ERROR).show();
                }
            }
        });
    }

    private void fetchAccountSettings() {
        LoadingDialog loading = new LoadingDialog.LoadingDialogBuilder(getContext())
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();
        loading.show();

        Map<String, String> params = prefs.buildRequestParams();
        params.put("requests[0]", "account_details");
        params.put("requests[settings][action]", "get");

        apiClient.post(prefs.getApiUrl("get"), params, new ApiClient.ResponseListener() {
            @Override public void onFailure(String content) {
                loading.dismiss();

                try {
                    loadPreferences();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override public void onSuccess(String content) {
                loading.dismiss();

                JSONObject json;
                try {
                    json = new JSONObject(content);

                    if (json.getBoolean("success")) {
                        account = Account.fromJson(json.getJSONObject("account_details").getJSONObject("results"));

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
