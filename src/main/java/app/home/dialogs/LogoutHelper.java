/*
 * Shows a yes/no confirmation and, on yes, ends the session locally. It blanks the stored token,
 * app PIN and FCM token, drops cached profile keys and regional data, empties three local tables
 * and restarts at LoginActivity.
 */
package app.home.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.rpulsaonline.app.R;
import com.w38s.LoginActivity;

import org.json.JSONArray;

import app.config.AppStore;

import util.DatabaseHelper;

/**
 * The class is abstract and has only static members, so it is used without an instance.
 */
public abstract class LogoutHelper {

    private static void cancelDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private static void clearSessionAndLogout(final Context context, DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        final AppStore store = AppStore.getInstance(context);
        store.setToken("");
        store.setPinApp("");
        store.setFcmToken("");
        store.getPrefs()
                .edit()
                .remove("balance_str")
                .remove("user_name")
                .remove("user_email")
                .remove("last_numbers")
                .apply();
        store.setRegional(new JSONArray());

        final SQLiteDatabase rd = new DatabaseHelper(context).getReadableDatabase();
        // A null where clause deletes every row, so the tables are emptied, not dropped.
        rd.delete("favorites", null, null);
        rd.delete("shipping_address", null, null);
        rd.delete("favorite_contacts", null, null);
        rd.close();

        Intent login = new Intent(context, LoginActivity.class);
        // NEW_TASK lets this start from a non-Activity context. CLEAR_TASK removes the existing
        // back stack so Back cannot return to signed-in screens.
        login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(login);
    }

    public static void showLogoutConfirmation(final Context context) {
        new AppAlertDialogBuilder(context)
                .setTitle(context.getResources().getString(R.string.confirm))
                .setMessage(context.getResources().getString(R.string.logout_confirm_message))
                .setPositiveButton(android.R.string.yes,
                        (d, i) -> clearSessionAndLogout(context, d, i))
                .setNegativeButton(android.R.string.no,
                        (d, i) -> cancelDialog(d, i))
                .show();
    }
}
