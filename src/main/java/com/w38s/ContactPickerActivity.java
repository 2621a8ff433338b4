/*
 * Lets subclass screens get a contact's phone number, name and photo URI delivered to a
 * ContactSelectListener. pickContact stores the listener; checkPermissionAndPick then either
 * explains and requests READ_CONTACTS, with the answer returning through permissionLauncher to
 * onPermissionResult, or calls openContactPicker directly. That opens the system picker, answered
 * in onPickerResult, or an in-app bottom sheet built from the shared contacts list. loadContacts
 * refills that list from JSON cached in preferences under "contact_list"; when it is still empty,
 * a ContactLoader reads the device in the background and saveContacts rewrites the cache. onCreate
 * must run first, since it creates the list and registers both launchers.
 */
package com.w38s;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.color.MaterialColors;
import com.rpulsaonline.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.adapters.ContactListAdapter;

import app.home.dialogs.AppAlertDialogBuilder;
import app.home.dialogs.PrivacyPolicyDialog;
import app.home.dialogs.TermsBottomSheetDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.Parcel2;
import app.config.PermissionConfig;

public abstract class ContactPickerActivity extends BaseActivity {
    /**
     * Bottom sheet from the latest showContactListDialog call; each call replaces it, and it stays
     * null until the first one, so onContactItemClick checks it before dismissing.
     */
    private BottomSheetDialog pickerDialog;
    /**
     * Parcel2 entries for the in-app list: code and provider hold the phone, note the display
     * name, trackingNumber the photo URI. Created in onCreate, which loadContacts relies on
     * because it clears and appends without creating it.
     */
    protected ArrayList contacts;
    /**
     * Receiver of the next selection; each pick call overwrites it, and while it is null a system
     * picker result is dropped.
     */
    ContactSelectListener contactListener;
    /**
     * Both launchers are registered in onCreate, so they exist before any pick flow can launch
     * them.
     */
    private ActivityResultLauncher contactPickerLauncher;
    private ActivityResultLauncher permissionLauncher;
    /**
     * Request and rejection texts shown as HTML in the permission dialogs.
     */
    private PermissionConfig.PermissionRequest2 permissionMessages;

    /**
     * Reads device contacts on a background thread; doInBackground delegates to
     * loadContactsInBackground and onPostExecute to deliverContacts, which runs on the main
     * thread.
     */
    private static class ContactLoader extends AsyncTask {
        private final Context context;
        private final ContactsCallback callback;

        /**
         * Plain String.compareTo on display names, so ordering is by character code and
         * case-sensitive: "Zed" sorts before "adam".
         */
        private static int compareByName(Parcel2 first, Parcel2 second) {
            return first.getNote().compareTo(second.getNote());
        }

        /**
         * Runs one query over all contacts, then for each contact whose has_phone_number is
         * positive a second query over that contact's phone rows, producing one entry per
         * normalized number.
         */
        protected ArrayList loadContactsInBackground(Void... voidArr) {
            ArrayList list = new ArrayList();
            ContentResolver contentResolver = context.getContentResolver();
            Cursor queryContacts = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            // A null cursor is treated as zero rows, so an empty list is returned.
            int count = queryContacts != null ? queryContacts.getCount() : 0;
            if (count > 0) {
                while (queryContacts.moveToNext()) {
                    String contactId = queryContacts.getString(queryContacts.getColumnIndex("_id"));
                    String name = queryContacts.getString(queryContacts.getColumnIndex("display_name"));
                    String photoUri = queryContacts.getString(queryContacts.getColumnIndex("photo_uri"));
                    if (queryContacts.getInt(queryContacts.getColumnIndex("has_phone_number")) > 0) {
                        // The "?" placeholder is bound to this contact's _id, limiting the rows to
                        // its own numbers.
                        Cursor queryPhones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id = ?", new String[]{contactId}, null);
                        List numbers = new ArrayList<>();
                        if (queryPhones != null) {
                            while (queryPhones.moveToNext()) {
                                // Numbers are compared after normalizing, so "+62 812-3456-7890"
                                // and "0812 3456 7890" both become "081234567890" and the second
                                // one is skipped.
                                String phone = ContactPickerActivity.normalizePhone(queryPhones.getString(queryPhones.getColumnIndex("data1")));
                                // One entry per distinct number of a contact
                                if (!numbers.contains(phone)) {
                                    numbers.add(phone);
                                    // The photo URI may be null here; saveContacts turns it into
                                    // an empty string when caching.
                                    list.add(new Parcel2().setCode(phone).setNote(name).setProvider(phone).setTrackingNumber(photoUri));
                                }
                            }
                            queryPhones.close();
                        }
                    }
                }
            }
            if (queryContacts != null) {
                queryContacts.close();
            }
            return list;
        }

        /**
         * Sorts the list in place by name before handing it to the callback, so both the dialog
         * and the saved cache are in name order.
         */
        protected void deliverContacts(ArrayList arrayList) {
            super.onPostExecute(arrayList);
            Collections.sort(arrayList, (first, second) -> compareByName((Parcel2) first, (Parcel2) second));
            callback.onContactsReady(arrayList);
        }

        public ContactLoader(Context context, ContactsCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        public interface ContactsCallback {
            void onContactsReady(ArrayList contacts);
        }

        /**
         * The raw task receives the array given to execute; showContactListDialog passes a Void[],
         * so this cast holds.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return loadContactsInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverContacts((ArrayList) result);
        }
    }

    /**
     * Photo URI can be null for system-picker or freshly loaded contacts, and an empty string for
     * entries restored from the cache.
     */
    public interface ContactSelectListener {
        void onContactSelected(String phone, String name, String photoUri);
    }

    /**
     * Static bridges that the launcher callbacks registered in onCreate use to reach the private
     * handlers.
     */
    public static void dispatchPermissionResult(ContactPickerActivity activity, Boolean granted) {
        activity.onPermissionResult(granted);
    }

    public static void dispatchPickerResult(ContactPickerActivity activity, ActivityResult result) {
        activity.onPickerResult(result);
    }

    /**
     * Cancel handlers for the two permission dialogs; they add nothing beyond the button press
     * itself.
     */
    private static void ignoreClick(DialogInterface dialogInterface, int i) {
    }

    private static void ignoreCancelClick(DialogInterface dialogInterface, int i) {
    }

    /**
     * Instance entry point to normalizePhone, used for numbers from the system picker.
     */
    public String normalizePhoneNumber(String phoneNumber) {
        return normalizePhone(phoneNumber);
    }

    // Keeps digits and dots; numbers with the 62 country prefix become local 08 numbers
    public static String normalizePhone(String phone) {
        // An empty input is returned unchanged.
        String replaceAll = phone.isEmpty() ? phone : phone.replaceAll("[^\\d.]", "");
        // Only results of 10 to 14 characters starting with "628" are rewritten: "+62
        // 812-3456-789" gives "628123456789" (12 characters), which becomes "08123456789"; "62812"
        // is too short and stays as is.
        return (replaceAll.length() < 10 || replaceAll.length() > 14 || !replaceAll.startsWith("628")) ? replaceAll : "08" + replaceAll.substring(3);
    }

    /**
     * Binds a new adapter over the list, sends every edit of the search field to the adapter's
     * filter, and attaches the adapter to the recycler view.
     */
    private void setupContactList(EditText searchField, RecyclerView recyclerView, ArrayList list) {
        ContactListAdapter adapter = new ContactListAdapter(list, (position, contact) -> onContactItemClick(position, contact));
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // The watcher is detached while the filter call runs and reattached afterwards, so
                // a text change made during that call cannot re-enter this method.
                searchField.removeTextChangedListener(this);
                adapter.getFilter().filter(editable.toString());
                searchField.addTextChangedListener(this);
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(appContext));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Inflates a fresh sheet on each call; search stays disabled until a list is bound, either at
     * once from the cache or after the background load.
     */
    private void showContactListDialog() {
        View view = View.inflate(appContext, R.layout.contact_list_dialog, null);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setTint(MaterialColors.getColor(appContext, R.attr.colorOnSurface, Color.BLACK));
        }
        EditText searchField = (EditText) view.findViewById(R.id.search);
        LinearLayout progressLayout = (LinearLayout) view.findViewById(R.id.progressLayout);
        searchField.setEnabled(false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Refreshes the list from the cache first; a non-empty list is shown as is and the device
        // is read again only when the list is empty.
        loadContacts();
        ArrayList cached = this.contacts;
        if (cached != null && !cached.isEmpty()) {
            searchField.setEnabled(true);
            setupContactList(searchField, recyclerView, this.contacts);
        } else {
            // No cached list: read the device contacts in the background
            progressLayout.setVisibility(View.VISIBLE);
            // The callback runs on the main thread after the load and sorting, filling this
            // sheet's views.
            new ContactLoader(appContext, list -> onContactsLoaded(progressLayout, searchField, recyclerView, list)).execute(new Void[0]);
        }
        pickerDialog = new BottomSheetDialog(appContext);
        pickerDialog.setContentView(view);
        pickerDialog.setCancelable(true);
        // Sizing and the back-arrow handler are set once the sheet is shown, when the inflated
        // view has its measured height.
        pickerDialog.setOnShowListener(dialog -> onDialogShown(view, toolbar, dialog));
        pickerDialog.show();
    }

    private void openContactPicker() {
        // The config value defaults to false, so the system picker is used unless
        // "custom_contact_list" is set.
        if ((Boolean) session.getConfigValue("custom_contact_list", Boolean.FALSE)) {
            showContactListDialog();
        } else {
            hideSoftKeyboard();
            // Picking from phone rows makes the returned URI end in a phone row's _id, which
            // onPickerResult queries by.
            Intent intent = new Intent("android.intent.action.PICK", ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            contactPickerLauncher.launch(intent);
        }
    }

    /**
     * Stores name, phone (the provider field) and photo for each entry, with null photos as "",
     * and overwrites the whole "contact_list" key; the code field isn't stored and loadContacts
     * rebuilds it from phone.
     */
    private void saveContacts(ArrayList arrayList) throws JSONException {
        JSONArray jSONArray = new JSONArray();
        for (int i = 0; i < arrayList.size(); i++) {
            jSONArray.put(new JSONObject().put("name", ((Parcel2) arrayList.get(i)).getNote()).put("phone", ((Parcel2) arrayList.get(i)).getProvider()).put("photo", ((Parcel2) arrayList.get(i)).getTrackingNumber() != null ? ((Parcel2) arrayList.get(i)).getTrackingNumber() : ""));
        }
        session.getPrefs().edit().putString("contact_list", jSONArray.toString()).apply();
    }

    /**
     * Loads only while the list is empty, so the repeated calls from onCreate, onRestart, onResume
     * and showContactListDialog don't duplicate entries. On API 23 and later a missing
     * READ_CONTACTS permission empties both the list and the cache.
     */
    private void loadContacts() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission("android.permission.READ_CONTACTS") != 0) {
                // Without the permission the cached list is discarded
                this.contacts.clear();
                session.getPrefs().edit().remove("contact_list").apply();
                return;
            }
            String string2 = session.getPrefs().getString("contact_list", null);
            if (string2 != null && (this.contacts == null || this.contacts.isEmpty())) {
                try {
                    JSONArray jSONArray = new JSONArray(string2);
                    for (int i = 0; i < jSONArray.length(); i++) {
                        JSONObject jSONObject = jSONArray.getJSONObject(i);
                        this.contacts.add(new Parcel2().setCode(jSONObject.getString("phone")).setNote(jSONObject.getString("name")).setProvider(jSONObject.getString("phone")).setTrackingNumber(jSONObject.getString("photo")));
                    }
                    return;
                } catch (JSONException unused) {
                    this.contacts.clear();
                    session.getPrefs().edit().remove("contact_list").apply();
                    return;
                }
            }
            return;
        }
        // Below API 23 no runtime check is made and the cache is read directly.
        String string3 = session.getPrefs().getString("contact_list", null);
        if (string3 != null && (this.contacts == null || this.contacts.isEmpty())) {
            try {
                JSONArray jSONArray2 = new JSONArray(string3);
                for (int i2 = 0; i2 < jSONArray2.length(); i2++) {
                    JSONObject jSONObject2 = jSONArray2.getJSONObject(i2);
                    this.contacts.add(new Parcel2().setCode(jSONObject2.getString("phone")).setNote(jSONObject2.getString("name")).setProvider(jSONObject2.getString("phone")).setTrackingNumber(jSONObject2.getString("photo")));
                }
            } catch (JSONException unused2) {
                this.contacts.clear();
                session.getPrefs().edit().remove("contact_list").apply();
            }
        }
    }

    /**
     * Sends the entry's provider (the normalized phone), name and photo to the listener, then
     * closes the sheet.
     */
    private void onContactItemClick(int position, Parcel2 contact) {
        ContactSelectListener listener = this.contactListener;
        if (listener != null) {
            listener.onContactSelected(contact.getProvider(), contact.getNote(), contact.getTrackingNumber());
        }
        AppCompatDialog dialog = this.pickerDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * The cache is written before the list is swapped in; a JSON failure only skips the cache, and
     * the list is still shown.
     */
    private void onContactsLoaded(LinearLayout progressLayout, EditText searchField, RecyclerView recyclerView, ArrayList loaded) {
        progressLayout.setVisibility(View.GONE);
        try {
            saveContacts(loaded);
        } catch (JSONException e) {
            // caching the list is best effort
        }
        this.contacts = loaded;
        searchField.setEnabled(true);
        setupContactList(searchField, recyclerView, this.contacts);
    }

    /**
     * design_bottom_sheet is the container inside the Material bottom sheet dialog; setting the
     * peek height to the content's height lets the sheet open at full height.
     */
    private static void onDialogShown(View view, Toolbar toolbar, DialogInterface dialog) {
        FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }
        toolbar.setNavigationOnClickListener(clicked -> dismissDialog(dialog, clicked));
    }

    /**
     * A grant goes straight to the picker; a denial shows a dialog only when the rejection text is
     * non-empty, and its positive button opens the app's settings page.
     */
    private void onPermissionResult(Boolean granted) {
        if (granted) {
            openContactPicker();
        } else {
            String message = this.permissionMessages.getRejected();
            if (!message.isEmpty()) {
                View view = View.inflate(appContext, R.layout.custom_alert_dialog_message, null);
                TextView messageView = (TextView) view.findViewById(R.id.message);
                // API 24 and later take the flags form of fromHtml, with 0 as the flag value;
                // earlier versions use the one-argument form.
                messageView.setText(Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(message, 0) : Html.fromHtml(message));
                messageView.setOnTouchListener(createLinkTouchListener(messageView));
                new AppAlertDialogBuilder(appContext).setCancelable(false).setTitle(R.string.permission_request).setView(view)
                        .setNegativeButton(R.string.cancel, (dialog, which) -> ignoreClick(dialog, which))
                        .setPositiveButton(R.string.open_permissions, (dialog, which) -> openAppSettings(dialog, which)).show();
            }
        }
    }

    /**
     * Acts only on RESULT_OK with a listener set and result data present. The URI's last path
     * segment is matched against phone-row _id, only the first row is used, and an empty result
     * calls no listener while the cursor is still closed.
     */
    private void onPickerResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK && contactListener != null && result.getData() != null) {
            Uri data = result.getData().getData();
            if (data != null) {
                String[] selectionArgs = {data.getLastPathSegment()};
                Cursor cursor = getContentResolver()
                        .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{"data1", "display_name", "photo_uri"}, "_id=?", selectionArgs, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        String phone = normalizePhoneNumber(cursor.getString(cursor.getColumnIndex("data1")));
                        String name = cursor.getString(cursor.getColumnIndex("display_name"));
                        String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                        contactListener.onContactSelected(phone, name, photoUri);
                    }
                    cursor.close();
                }
            }
        }
    }

    /**
     * Opens this app's details page in system settings; NEW_TASK lets it start from appContext,
     * and NO_HISTORY with EXCLUDE_FROM_RECENTS keep it out of the back stack and the recent apps
     * list.
     */
    private void openAppSettings(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setData(Uri.parse("package:" + appContext.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        appContext.startActivity(intent);
    }

    /**
     * Does nothing when no view has focus.
     */
    private void hideSoftKeyboard() {
        View focused = getCurrentFocus();
        if (focused != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    private void requestContactsPermission(DialogInterface dialogInterface, int i) {
        permissionLauncher.launch("android.permission.READ_CONTACTS");
    }

    /**
     * A permission check result of 0 means granted. The explanation dialog can't be cancelled, so
     * the user must choose a button, and "next" launches the system permission request.
     */
    private void checkPermissionAndPick() {
        hideSoftKeyboard();
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 23 && checkSelfPermission("android.permission.READ_CONTACTS") != 0) {
            String message = this.permissionMessages.getRequest();
            View view = View.inflate(appContext, R.layout.custom_alert_dialog_message, null);
            TextView messageView = (TextView) view.findViewById(R.id.message);
            messageView.setText(sdk >= 24 ? Html.fromHtml(message, 0) : Html.fromHtml(message));
            messageView.setOnTouchListener(createLinkTouchListener(messageView));
            new AppAlertDialogBuilder(appContext).setCancelable(false).setTitle(R.string.permission_request).setView(view)
                    .setNegativeButton(R.string.cancel, (dialog, which) -> ignoreCancelClick(dialog, which))
                    .setPositiveButton(R.string.next, (dialog, which) -> requestContactsPermission(dialog, which)).show();
        } else {
            openContactPicker();
        }
    }

    public void pickContactFor(EditText text, ContactSelectListener listener) {
        this.contactListener = listener;
        checkPermissionAndPick();
    }

    /**
     * Replaces any earlier listener and starts the permission check and pick flow.
     */
    public void pickContact(ContactSelectListener listener) {
        this.contactListener = listener;
        checkPermissionAndPick();
    }

    /**
     * Moves the caret to the end only when the field has focus: setting "0812" on a focused field
     * selects position 4.
     */
    public void setTextAtEnd(EditText text, String s) {
        text.setText(s);
        if (text.isFocused()) {
            text.setSelection(s.length());
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The permission texts and the list must exist before loadContacts below and before any
        // dialog uses them.
        permissionMessages = session.getPermissions().contactRequest();
        contacts = new ArrayList<>();
        // registerForActivityResult has to be called before the activity is started, hence here
        // rather than when a pick begins.
        contactPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> dispatchPickerResult(this, result));
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> dispatchPermissionResult(this, granted));
        loadContacts();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        loadContacts();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadContacts();
    }

    // Opens the terms and privacy dialogs for their links and other links externally
    private View.OnTouchListener createLinkTouchListener(final TextView textView) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Dialog privacyPolicyDialog;
                CharSequence text = textView.getText();
                int offset = session.offsetForTouch(textView, event.getX(), event.getY());
                // The text is Spanned because both dialogs set it from Html.fromHtml.
                URLSpan[] spans = ((Spanned) text).getSpans(offset, offset, URLSpan.class);
                if (spans.length != 0) {
                    if (spans[0].getURL().equals("tos")) {
                        // Both agree and disagree do nothing here, so the dialog is only shown.
                        privacyPolicyDialog = new TermsBottomSheetDialog(ContactPickerActivity.this, true).setListener(new TermsBottomSheetDialog.TermsListener() {
                            @Override
                            public void onAgree() {
                            }

                            @Override
                            public void onDisagree() {
                            }
                        });
                    } else if (spans[0].getURL().equals("privacy-policy")) {
                        privacyPolicyDialog = new PrivacyPolicyDialog(ContactPickerActivity.this, true).setListener(new PrivacyPolicyDialog.PrivacyPolicyListener() {
                            @Override
                            public void onAgree() {
                            }

                            @Override
                            public void onDisagree() {
                            }
                        });
                    } else {
                        session.openLink(spans[0].getURL());
                        return false;
                    }
                    privacyPolicyDialog.show();
                    return false;
                }
                return true;
            }
        };
    }

    /**
     * Closes the sheet when its toolbar back arrow is tapped.
     */
    private static void dismissDialog(DialogInterface dialogInterface, View view) {
        dialogInterface.dismiss();
    }
}
