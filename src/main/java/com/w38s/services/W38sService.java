package com.w38s.services;

import android.Manifest;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppStore;
import app.config.Parcel2;

public class W38sService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ContextCompat.checkSelfPermission(
                getApplicationContext(), Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED && (boolean) AppStore.getInstance(getApplicationContext()).getConfigValue("custom_contact_list", false)) {
            loadContacts();
        }

        return START_STICKY;
    }

    public void loadContacts() {
        new ContactLoader(getApplicationContext(), this::onContactsLoaded).execute();
    }

    private void onContactsLoaded(ArrayList<Parcel2> list) {
        try {
            saveContactList(list);
        } catch (JSONException ignore) {}

        stopSelf();
    }

    private void saveContactList(ArrayList<Parcel2> list) throws JSONException {
        SharedPreferences.Editor prefs = AppStore.getInstance(getApplicationContext()).getPrefs().edit();
        JSONArray items = new JSONArray();

        for (int i = 0; i < list.size(); i++) {
            JSONObject item = new JSONObject()
                    .put("name", list.get(i).getNote())
                    .put("phone", list.get(i).getProvider())
                    .put("photo", (list.get(i).getTrackingNumber() != null) ? list.get(i).getTrackingNumber() : "");
            items.put(item);
        }

        prefs.putString("contact_list", items.toString()).apply();
    }

    private static class ContactLoader extends AsyncTask<Void, Void, ArrayList<Parcel2>> {

        public interface ContactsCallback {
            void onLoaded(ArrayList<Parcel2> list);
        }

        private final Context context;
        private final ContactsCallback callback;

        private static int compareByName(Parcel2 o1, Parcel2 o2) {
            return o1.getNote().compareTo(o2.getNote());
        }

        protected ArrayList<Parcel2> queryContacts(Void... voids) {
            ArrayList<Parcel2> list = new ArrayList<>();
            ContentResolver cr = context.getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null);

            if ((cur != null ? cur.getCount() : 0) > 0) {
                while (cur.moveToNext()) {
                    String id = cur.getString(
                            cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts.DISPLAY_NAME));
                    String photo = cur.getString(
                            cur.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));

                    if (cur.getInt(cur.getColumnIndex(
                            ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                        Cursor pCur = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id}, null
                        );
                        List<String> numbers = new ArrayList<>();

                        while (pCur.moveToNext()) {
                            String phoneNo = W38sService.normalizePhone(pCur.getString(
                                    pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));

                            if (!numbers.contains(phoneNo)) {
                                numbers.add(phoneNo);
                                list.add(new Parcel2().setNote(name).setProvider(phoneNo).setTrackingNumber(photo));
                            }
                        }

                        pCur.close();
                    }
                }
            }

            if (cur != null) cur.close();

            return list;
        }

        protected void deliverResult(ArrayList<Parcel2> list) {
            super.onPostExecute(list);
            Collections.sort(list, (o1, o2) -> compareByName(o1, o2));
            callback.onLoaded(list);
        }

        public ContactLoader(Context context, ContactsCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected ArrayList<Parcel2> doInBackground(Void... voids) {
            return queryContacts(voids);
        }

        @Override
        protected void onPostExecute(ArrayList<Parcel2> list) {
            deliverResult(list);
        }
    }

    public static String normalizePhone(final String number) {
        String phone = number;

        if (!phone.isEmpty()) {
            // keep only digits and dots
            phone = phone.replaceAll("[^\\d.]", "");

            if (phone.length() >= 10 && phone.length() <= 14 && phone.startsWith("628"))
                phone = "08" + phone.substring(3);
        }

        return phone;
    }
}
