package util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "w38s.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table favorites (id integer primary key autoincrement, product_id text, provider_id integer, voucher_id integer, last_order integer)");
        db.execSQL("create table shipping_address (id integer primary key autoincrement, name text, phone text, province_id integer, province text, city_id integer, city text, postal_code text, address text)");
        db.execSQL("create table favorite_contacts (id integer primary key autoincrement)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
