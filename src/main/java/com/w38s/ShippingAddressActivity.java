/*
 * Lists the saved shipping addresses from the local "shipping_address" SQLite table and lets the
 * user add new ones through a bottom-sheet form or remove them one at a time or all together.
 * onCreate opens the database, fills ShippingAddressAdapter newest first and attaches
 * swipe-to-delete; the add button, the options menu and an "add" intent extra lead to the form.
 * The form's province and city dropdowns record the chosen entries in provinceIndex and cityIndex,
 * and validateAndSave checks those against the typed text before inserting a row. A single delete
 * leaves the list at once but leaves the table only when its undo Snackbar closes, tracked through
 * the shared pendingDeleteId.
 */
package com.w38s;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.rpulsaonline.app.R;

import java.util.ArrayList;

import app.config.CatalogPage;
import app.config.ShippingInfo;
import app.config.Tier;
import app.home.dialogs.AppAlertDialogBuilder;

import util.DatabaseHelper;
import util.SwipeDecorator;
import utils.ToastHelper;

/**
 * Screen that holds the open database, the list adapter and the state shared between the add form
 * and the delete flows.
 */
public class ShippingAddressActivity extends BaseActivity {

    /**
     * Opened once in onCreate and used for every count, insert and delete on this screen.
     */
    SQLiteDatabase database;
    /**
     * Stays null when the table was empty at startup, because the list is only built when rows
     * exist; validateAndSave relies on that null to decide between appending and restarting.
     */
    ShippingAddressAdapter adapter;
    /**
     * Row id that the next Snackbar dismissal will delete; 0 means nothing is pending, so an undo
     * sets it back to 0. Both delete paths share this one field.
     */
    int pendingDeleteId;

    /**
     * Index into the region list of the last picked province; it defaults to 0 until a province is
     * picked, and validateAndSave compares the typed province against that entry.
     */
    private int provinceIndex;
    /**
     * Index of the last picked city inside the province at provinceIndex; validateAndSave
     * bounds-checks it because picking a new province does not reset it.
     */
    private int cityIndex;
    /**
     * The open add form, kept so validateAndSave can close it after a successful insert.
     */
    private BottomSheetDialog addressDialog;

    /**
     * Builds and shows the add-address bottom sheet; the province list comes from the session's
     * regional data, and the city list is refilled each time a province is chosen.
     */
    private void showAddAddressDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(this.appContext);
        this.addressDialog = dialog;
        View dialogView = View.inflate(this.appContext, R.layout.shipping_address_add_dialog, null);
        TextInputEditText nameInput = (TextInputEditText) dialogView.findViewById(R.id.name);
        TextInputEditText phoneInput = (TextInputEditText) dialogView.findViewById(R.id.phoneNumber);
        AutoCompleteTextView provinceInput = (AutoCompleteTextView) dialogView.findViewById(R.id.provinsi);
        AutoCompleteTextView cityInput = (AutoCompleteTextView) dialogView.findViewById(R.id.kota);
        TextInputEditText postalInput = (TextInputEditText) dialogView.findViewById(R.id.kodePos);
        TextInputEditText addressInput = (TextInputEditText) dialogView.findViewById(R.id.alamat);
        // Each region is one province whose items are its cities; these lists are shared with the
        // listeners below, so cityNames is refilled in place rather than replaced.
        ArrayList<CatalogPage> regions = this.session.getRegional();
        ArrayList<String> provinceNames = new ArrayList<String>();
        ArrayList<String> cityNames = new ArrayList<String>();

        for (int index = 0; index < regions.size(); ++index) {
            provinceNames.add(regions.get(index).getTitle());
        }

        // An AutoCompleteTextView filters its dropdown as the user types, so the position a click
        // reports is within the filtered list, not the full one.
        provinceInput.setAdapter(new ArrayAdapter<String>(this.appContext, android.R.layout.simple_spinner_dropdown_item, provinceNames));
        // indexOf maps the clicked text back to its index in the full provinceNames list, so after
        // typing "ja" and tapping the second match, the index is that province's place in regions
        // and not 1.
        provinceInput.setOnItemClickListener((parent, view, position, id) -> loadCities(
                cityInput,
                postalInput,
                cityNames,
                regions,
                parent,
                view,
                provinceNames.indexOf(parent.getItemAtPosition(position)),
                id));
        // Uses the same text-to-index mapping as the province list, against cityNames as it was
        // last filled by loadCities.
        cityInput.setOnItemClickListener((parent, view, position, id) -> onCityClick(
                postalInput,
                parent,
                view,
                cityNames.indexOf(parent.getItemAtPosition(position)),
                id));
        // Every field and the region list are passed to validation, which shows field errors or
        // saves and closes the sheet.
        dialogView.findViewById(R.id.saveAddress).setOnClickListener(view -> validateAndSave(
                nameInput,
                phoneInput,
                provinceInput,
                cityInput,
                postalInput,
                addressInput,
                regions,
                view));
        dialog.setContentView(dialogView);
        // The peek height is set on show, once the content has been laid out and has a real height
        // to use.
        dialog.setOnShowListener(dialogInterface -> setupBottomSheet(dialogView, dialogInterface));
        dialog.show();
    }

    /**
     * Holds the addresses in memory for the RecyclerView; removals here only change the list,
     * while the database row is deleted later by the Snackbar callbacks.
     */
    class ShippingAddressAdapter extends RecyclerView.Adapter<ShippingAddressAdapter.AddressViewHolder> {

         ArrayList<ShippingInfo> items = new ArrayList<>();

        /**
         * Appends at the end, so an address added from the form appears last even though startup
         * loads rows newest first.
         */
        public void addItem(ShippingInfo item) {
            items.add(item);
            notifyItemInserted(getItemCount() - 1);
        }

        /**
         * The range notification makes the rows below rebind at their new positions after the
         * removal.
         */
        public void removeItem(int position) {
            items.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, items.size());
        }

        /**
         * Puts an undone item back at the position it was removed from, so the list order is kept.
         */
        public void restoreItem(int position, ShippingInfo item) {
            items.add(position, item);
            notifyItemInserted(position);
        }

        public ShippingInfo getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @NonNull
        @Override
        public AddressViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.shipping_address_list2, viewGroup, false);
            return new AddressViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AddressViewHolder holder, final int position) {
            final ShippingInfo shippingInfo = items.get(position);
            // ShippingInfo fields hold the address columns under other names: courier is the
            // recipient name, trackingNumber the phone, etaText the street address, service the
            // city, address the province and note the postal code.
            holder.receiverName.setText(shippingInfo.getCourier());
            holder.phoneText.setText(shippingInfo.getTrackingNumber());
            // Joined as street, city, province and postal code, for example "Jl. Merdeka 1,
            // Bandung, Jawa Barat 40111".
            String fullAddress = shippingInfo.getEtaText()
                    + ", "
                    + shippingInfo.getService()
                    + ", "
                    + shippingInfo.getAddress()
                    + " "
                    + shippingInfo.getNote();
            holder.addressText.setText(fullAddress);

            // menu
            holder.moreButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    // Per-row overflow menu whose single entry deletes the address with the same
                    // undo flow as swiping.
                    PopupMenu popupMenu = new PopupMenu(ShippingAddressActivity.this.appContext, v);
                    popupMenu.getMenu().add(R.string.delete).setOnMenuItemClickListener(new android.view.MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The position is read when the menu is tapped, not taken from the
                            // bind-time position, because earlier removals may have shifted this
                            // row.
                            int removedPosition = holder.getAdapterPosition();
                            removeItem(removedPosition);
                            Snackbar snackbar = Snackbar.make(holder.itemView, R.string.shipping_address_deleted, Snackbar.LENGTH_LONG);
                            // The undo action puts the item back and clears pendingDeleteId, so
                            // the dismissal that follows deletes nothing.
                            snackbar.setAction(R.string.cancel, view -> undoDelete(removedPosition, shippingInfo, view));
                            snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>(){

                                @Override
                                public void onShown(Snackbar b2) {
                                    super.onShown(b2);
                                    // The row id to delete is recorded only once the Snackbar is
                                    // on screen.
                                    pendingDeleteId = shippingInfo.getQuantity();
                                }

                                @Override
                                public void onDismissed(Snackbar transientBottomBar, int event) {
                                    super.onDismissed(transientBottomBar, event);
                                    // A zero id here means the user tapped undo, so the row stays
                                    // in the table.
                                    if (pendingDeleteId == 0) {
                                        return;
                                    }
                                    // The id is an integer read from the table, written straight
                                    // into the where clause.
                                    database.delete("shipping_address", "id=" + pendingDeleteId, null);
                                    // When this delete empties the table, the empty-state view is
                                    // shown over the now empty list.
                                    if (DatabaseUtils.queryNumEntries(database, "shipping_address") == 0) {
                                        findViewById(R.id.empty).setVisibility(android.view.View.VISIBLE);
                                    }
                                }
                            });
                            snackbar.setActionTextColor(Color.YELLOW);
                            snackbar.show();
                            return true;
                        }

                        // Clearing the pending id before restoring makes the coming onDismissed
                        // skip the delete.
                        private void undoDelete(final int position, final ShippingInfo shippingInfo, View view) {
                            pendingDeleteId = 0;
                            adapter.restoreItem(position, shippingInfo);
                        }
                    });
                    popupMenu.show();
                }
            });
        }

        /**
         * Caches the row's views once, so binding only sets text and the menu listener.
         */
        class AddressViewHolder extends RecyclerView.ViewHolder {
            private final TextView receiverName;
            private final TextView phoneText;
            private final TextView addressText;
            private final ImageButton moreButton;

            AddressViewHolder(@NonNull View itemView) {
                super(itemView);
                receiverName = itemView.findViewById(R.id.shippingReceiver);
                phoneText = itemView.findViewById(R.id.shippingPhone);
                addressText = itemView.findViewById(R.id.shippingAddress);
                moreButton = itemView.findViewById(R.id.button);
            }
        }
    }

    /**
     * Lets the user swipe a row left or right to delete it, with the same deferred delete and undo
     * as the row menu.
     */
    private void attachSwipeToDelete(RecyclerView recyclerView) {
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            // Clearing pendingDeleteId stops the dismissal callback from deleting the row that was
            // just restored.
            private void undoDelete(int position, ShippingInfo item, View view) {
                pendingDeleteId = 0;
                adapter.restoreItem(position, item);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // Dragging to reorder is refused; only swipes are handled.
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // Item and position are captured before removal so the undo can put the same item
                // back where it was.
                final int position = viewHolder.getAdapterPosition();
                final ShippingInfo item = adapter.getItem(position);

                adapter.removeItem(position);

                Snackbar snackbar = Snackbar.make(viewHolder.itemView, R.string.shipping_address_deleted, Snackbar.LENGTH_LONG);
                snackbar.setAction(R.string.cancel, view -> undoDelete(position, item, view));

                snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {

                    @Override
                    public void onShown(Snackbar b2) {
                        super.onShown(b2);
                        // The row id kept in the quantity field becomes the pending delete once
                        // the Snackbar is shown.
                        pendingDeleteId = item.getQuantity();
                    }

                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);
                        // A zero pending id means undo was tapped, so the database row is kept.
                        if (pendingDeleteId == 0) {
                            return;
                        }
                        // Only now, after the Snackbar closes without undo, is the row removed
                        // from the table.
                        database.delete("shipping_address", "id=" + pendingDeleteId, null);
                        if (DatabaseUtils.queryNumEntries(database, "shipping_address") == 0) {
                            findViewById(R.id.empty).setVisibility(android.view.View.VISIBLE);
                        }
                    }
                });
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();
            }

            @Override
            public void onChildDraw(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Draws the red background and delete icon behind the row as it is swiped, before
                // the default drawing moves the row itself.
                new SwipeDecorator.Builder(appContext, canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        .withBackgroundColor(ContextCompat.getColor(appContext, R.color.danger))
                        .withIcon(R.drawable.ic_delete_forever_white_24dp)
                        .enable()
                        .decorate();
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Asks for confirmation before clearing the whole table; only the positive button deletes.
     */
    private void showDeleteAllDialog() {
        ShippingAddressActivity activity = this;
        new AppAlertDialogBuilder(this.appContext)
                .withTitleRes(R.string.delete_all)
                .setMessage(getString(R.string.confirm_message_1))
                .setPositiveButton(R.string.yes, activity::deleteAllAddresses)
                .setNegativeButton(R.string.no, ShippingAddressActivity::onDeleteCancel)
                .show();
    }

    /**
     * Shows a fixed explanation text with a single close button.
     */
    private void showInfoDialog() {
        new AppAlertDialogBuilder(this.appContext)
                .withTitleRes(R.string.information)
                .setMessage(getString(R.string.shipping_address_info))
                .setPositiveButton(R.string.close, ShippingAddressActivity::onInfoClose)
                .show();
    }

    /**
     * Called with position already mapped to the full province list; it empties the city and
     * postal fields so a city from the old province cannot carry over.
     */
    void loadCities(
            AutoCompleteTextView cityInput,
            TextInputEditText postalInput,
            ArrayList<String> cityNames,
            ArrayList<CatalogPage> regions,
            AdapterView<?> parent,
            View view,
            int position,
            long id
    ) {
        cityInput.setText("");
        postalInput.setText("");
        // cityNames is the same list the city click listener searches, so clearing and refilling
        // it keeps that lookup in step with the new dropdown.
        cityNames.clear();

        CatalogPage region = regions.get(position);
        // Recorded for validateAndSave, which checks the typed province against this entry.
        provinceIndex = position;
        ArrayList<Tier> cities = region.getItems();
        for (int index = 0; index < cities.size(); ++index) {
            cityNames.add(cities.get(index).getLabel());
        }

        cityInput.setAdapter(new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_dropdown_item, cityNames));
    }

    /**
     * Records the picked city's index in the full list and clears the postal code, which the user
     * must then type for the new city.
     */
    private void onCityClick(
            TextInputEditText postalInput,
            AdapterView<?> parent,
            View view,
            int position,
            long id
    ) {
        cityIndex = position;
        postalInput.setText("");
    }

    /**
     * Checks every field, marks each failing one on its TextInputLayout, and saves only when all
     * pass; the layout is reached through two getParent calls, matching how the form layout nests
     * each input.
     */
    void validateAndSave(
            TextInputEditText nameInput,
            TextInputEditText phoneInput,
            AutoCompleteTextView provinceInput,
            AutoCompleteTextView cityInput,
            TextInputEditText postalInput,
            TextInputEditText addressInput,
            ArrayList<CatalogPage> regions,
            View view
    ) {
        Editable nameText = nameInput.getText();
        Editable phoneText = phoneInput.getText();
        String provinceText = provinceInput.getText().toString();
        String cityText = cityInput.getText().toString();
        Editable postalText = postalInput.getText();
        Editable addressText = addressInput.getText();
        boolean hasError = false;

        if (nameText == null || nameText.length() == 0) {
            ((TextInputLayout) nameInput.getParent().getParent()).setError(getString(R.string.error_recipient_name_empty));
            hasError = true;
        }

        if (phoneText == null || phoneText.length() == 0) {
            ((TextInputLayout) phoneInput.getParent().getParent()).setError(getString(R.string.error_shipping_phone));
            hasError = true;
        }

        // Typed text must match the province at provinceIndex exactly, so a name edited after
        // picking fails; with nothing picked the index stays 0 and only the first province's name
        // passes.
        if (provinceText.isEmpty() || !provinceText.equals(regions.get(provinceIndex).getTitle())) {
            ((TextInputLayout) provinceInput.getParent().getParent()).setError(getString(R.string.error_shipping_province));
            hasError = true;
        }

        // cityIndex can be left over from a larger province, so it is bounds-checked before the
        // label lookup; a city index of 7 after switching to a province with 5 cities fails here
        // instead of throwing.
        if (cityText.isEmpty() || cityIndex >= regions.get(provinceIndex).getItems().size()
                || !cityText.equals(((Tier) regions.get(provinceIndex).getItems().get(cityIndex)).getLabel())) {
            ((TextInputLayout) cityInput.getParent().getParent()).setError(getString(R.string.error_shipping_city));
            hasError = true;
        }

        // Exactly five characters are required; "4011" and "401111" both fail.
        if (postalText == null || postalText.length() != 5) {
            ((TextInputLayout) postalInput.getParent().getParent()).setError(getString(R.string.error_postal_code_length));
            hasError = true;
        }

        if (addressText == null || addressText.length() == 0) {
            ((TextInputLayout) addressInput.getParent().getParent()).setError(getString(R.string.error_shipping_address));
            hasError = true;
        }

        // Every failing field is marked first, so the user sees all errors at once instead of one
        // per tap.
        if (hasError) {
            return;
        }

        // Turn a "628..." number into its local "08..." form
        String phone = phoneText.toString().replaceAll("[^\\d.]", "");
        // Only characters other than digits and dots are stripped, so "+62 812-3456" becomes
        // "628123456", whose "628" start is replaced to give "08123456".
        if (phone.length() >= 3) {
            String countryPrefix = phone.substring(0, 3);
            if (countryPrefix.startsWith("628")) {
                phone = "08" + phone.substring(3);
            }
        }

        // Both the picked ids and the typed names of province and city are stored, with the ids
        // read through provinceIndex and cityIndex.
        ContentValues values = new ContentValues();
        values.put("name", nameText.toString());
        values.put("phone", phone);
        values.put("province_id", regions.get(provinceIndex).getId());
        values.put("province", provinceText);
        values.put("city_id", ((Tier) regions.get(provinceIndex).getItems().get(cityIndex)).getId());
        values.put("city", cityText);
        values.put("postal_code", postalText.toString());
        values.put("address", addressText.toString());

        // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value is used
        // as the list item's id.
        long rowId = database.insert("shipping_address", null, values);
        addressDialog.dismiss();
        ToastHelper.make(appContext, getString(R.string.shipping_address_added), Toast.LENGTH_SHORT, ToastHelper.STYLE_SUCCESS).show();

        // With a live adapter the new address is appended to the list directly, reusing the same
        // field mapping as the startup load.
        if (adapter != null) {
            ShippingInfo item = new ShippingInfo();
            item.setQuantity((int) rowId);
            item.setCourier(values.getAsString("name"));
            item.setTrackingNumber(values.getAsString("phone"));
            item.setFee(values.getAsInteger("province_id"));
            item.setAddress(values.getAsString("province"));
            item.setDays(values.getAsInteger("city_id"));
            item.setService(values.getAsString("city"));
            item.setNote(values.getAsString("postal_code"));
            item.setEtaText(values.getAsString("address"));
            adapter.addItem(item);
            return;
        }

        // With no adapter the list was never built, so the screen restarts with "add" off to load
        // the new row without reopening the form.
        startActivity(getIntent().putExtra("add", false));
        finish();
    }

    /**
     * Close-button handler for the bottom sheet; the view argument is unused.
     */
    private static void dismissDialog(
            DialogInterface dialog,
            View view
    ) {
        dialog.dismiss();
    }

    /**
     * Lets the sheet open at its full content height and wires the form's close button to dismiss
     * the dialog.
     */
    private static void setupBottomSheet(
            View contentView,
            DialogInterface dialog
    ) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(contentView.getHeight());
        }
        // The listener is set here rather than at inflation because it needs the dialog interface
        // this callback receives.
        contentView.findViewById(R.id.close).setOnClickListener(
                view -> dismissDialog(
                        dialog,
                        view));
    }

    private static void onDeleteCancel(
            DialogInterface dialog,
            int which
    ) {
        // Nothing to do; the dialog closes itself.
    }

    /**
     * Clears every row, then restarts the screen so it rebuilds from the now empty table and shows
     * the empty view.
     */
    private void deleteAllAddresses(
            DialogInterface dialog,
            int which
    ) {
        database.delete("shipping_address", null, null);
        ToastHelper.make(appContext, getString(R.string.shipping_address_deleted), Toast.LENGTH_SHORT, ToastHelper.STYLE_SUCCESS).show();
        startActivity(getIntent());
        finish();
    }

    private static void onInfoClose(
            DialogInterface dialog,
            int which
    ) {
        // Nothing to do; the dialog closes itself.
    }

    private void onAddClick(View view) {
        // Caps the table at 50 addresses; the limit is also put in place of "{MAX}" in the error
        // text.
        if (DatabaseUtils.queryNumEntries(this.database, "shipping_address") >= 50) {
            String message = getString(R.string.shipping_address_error_max).replace("{MAX}", String.valueOf(50));
            ToastHelper.make(appContext, message, Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR).show();
            return;
        }

        showAddAddressDialog();
    }

    /**
     * Returning true marks the menu click as handled.
     */
    private boolean onDeleteAllMenuClick(MenuItem item) {
        showDeleteAllDialog();
        return true;
    }

    private boolean onInfoMenuClick(MenuItem item) {
        showInfoDialog();
        return true;
    }

    /**
     * Uses the same fade on the way out as onCreate uses on the way in.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Sets up the toolbar, database and add button, then builds the list only when the table has
     * rows; otherwise it shows the empty view and leaves adapter null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        this.setContentView(R.layout.shipping_address_activity);
        this.setSupportActionBar((Toolbar) this.findViewById(R.id.toolbar));
        this.database = new DatabaseHelper(this.appContext).getReadableDatabase();
        FloatingActionButton addButton = this.findViewById(R.id.fab);
        addButton.setColorFilter(Color.WHITE);
        addButton.setOnClickListener(this::onAddClick);

        // When the table has rows, the RecyclerView, adapter and swipe handler are set up here, so
        // the list exists only on this branch.
        if (DatabaseUtils.queryNumEntries(this.database, "shipping_address") == 0) {
            this.findViewById(R.id.empty).setVisibility(android.view.View.VISIBLE);
        } else {
            RecyclerView recyclerView = this.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            this.adapter = new ShippingAddressAdapter();
            recyclerView.setAdapter(this.adapter);
            this.attachSwipeToDelete(recyclerView);

            // Ordered by id descending so the newest saved address is listed first.
            Cursor cursor = this.database.rawQuery("select * from shipping_address order by id desc", null);
            int itemCount = cursor.getCount();
            cursor.moveToFirst();

            // Reads exactly getCount rows, moving the cursor forward after each one, and copies
            // each column into the matching ShippingInfo field.
            for (int index = 0; index < itemCount; ++index) {
                ShippingInfo model = new ShippingInfo();
                model.setQuantity(cursor.getInt(cursor.getColumnIndex("id")));
                model.setCourier(cursor.getString(cursor.getColumnIndex("name")));
                model.setTrackingNumber(cursor.getString(cursor.getColumnIndex("phone")));
                model.setFee(cursor.getInt(cursor.getColumnIndex("province_id")));
                model.setAddress(cursor.getString(cursor.getColumnIndex("province")));
                model.setDays(cursor.getInt(cursor.getColumnIndex("city_id")));
                model.setService(cursor.getString(cursor.getColumnIndex("city")));
                model.setNote(cursor.getString(cursor.getColumnIndex("postal_code")));
                model.setEtaText(cursor.getString(cursor.getColumnIndex("address")));
                this.adapter.addItem(model);
                cursor.moveToNext();
            }

            cursor.close();
        }

        // Lets a caller open the form right away; validateAndSave restarts with this extra off so
        // the form does not reopen.
        if (this.getIntent().getBooleanExtra("add", false)) {
            this.showAddAddressDialog();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem deleteMenuItem = menu.add(R.string.delete_all);
        // A flag of 0 keeps both entries out of the toolbar and in the overflow menu.
        deleteMenuItem.setShowAsActionFlags(0);
        deleteMenuItem.setOnMenuItemClickListener(this::onDeleteAllMenuClick);
        MenuItem infoMenuItem = menu.add(R.string.information);
        infoMenuItem.setShowAsActionFlags(0);
        infoMenuItem.setIcon(R.drawable.ic_delete_forever_white_24dp);
        infoMenuItem.setOnMenuItemClickListener(this::onInfoMenuClick);
        return super.onCreateOptionsMenu(menu);
    }
}
