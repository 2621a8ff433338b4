/*
 * Shows a bottom sheet listing product options parsed from a JSON object, lets the user pick one,
 * and posts that pick with the transaction id to the object's url. show() builds the list and
 * buttons. The order button, wired once the sheet is showing, calls submitTransaction. That method
 * opens TransactionDetailsActivity, follows a redirect, shows a message, or polls again every 5
 * seconds while the server returns none of these. The lazily built progressDialog marks a request
 * in flight: isLoading reads it, and hideProgress clears it so later replies return early.
 */
package app.home.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.rpulsaonline.app.R;
import com.w38s.TransactionDetailsActivity;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppStore;

import dialogs.LoadingDialog;

import utils.ApiClient;
import utils.ToastHelper;

public class ProductChoicesDialog {
    private final Activity activity;
    private final int transactionId;
    /**
     * Keys read: items, title, button (with order_positive, order_negative and optionally
     * show_list), url, and optionally message.
     */
    private final JSONObject productJson;
    /**
     * Created on the first submit and reused across polls. Null means no pending reply should
     * update the UI.
     */
    private LoadingDialog progressDialog;
    /**
     * Assigned in show(); dismissDialog and the success paths assume show() has already run.
     */
    private BottomSheetDialog dialog;

    private void dismissDialog(View v) {
        dialog.dismiss();
    }

    /**
     * Runs on an order tap. With nothing selected it only shows an info toast and sends no
     * request.
     */
    private void confirmSelection(ProductChoicesAdapter adapter, String url, View v) {
        ProductChoicesAdapter.ProductChoice choice = adapter.getSelectedChoice();
        if (choice == null) {
            ToastHelper.make(activity, "Silakan pilih item terlebih dahulu!", Toast.LENGTH_SHORT, ToastHelper.STYLE_INFO).show();
        } else {
            submitTransaction(url, choice);
        }
    }

    /**
     * Called from the show listener, when the content has been laid out, so view.getHeight() gives
     * the full content height. Using that as the peek height opens the sheet with the content
     * shown at full height instead of partly collapsed.
     */
    private void setupButtons(View view, MaterialButton cancelButton, MaterialButton orderButton, ProductChoicesAdapter adapter, DialogInterface dialogInterface) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }
        cancelButton.setOnClickListener(this::dismissDialog);
        try {
            // If url is missing, the catch shows the exception message and the order button gets
            // no listener, so tapping it does nothing.
            final String url = productJson.getString("url");

            orderButton.setOnClickListener((v) -> confirmSelection(adapter, url, v));

        } catch (JSONException e) {
            ToastHelper.make(activity, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.STYLE_INFO).show();
        }
    }

    private void submitTransaction(String url, ProductChoicesAdapter.ProductChoice choice) {
        // The dialog is reused on polls, so repeated resubmits show one loading dialog instead of
        // stacking new ones.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog
                    .LoadingDialogBuilder(activity)
                    .setMessage(activity.getString(R.string.processing))
                    .setCancelable(false)
                    .build();
        }

        if (!progressDialog.isShowing())
            progressDialog.show();

        final AppStore store = AppStore.getInstance(activity);
        // Base params come from the store. transaction_id and the chosen id are added on each
        // call, so a poll resends the same request.
        final Map<String, String> params = store.buildRequestParams();

        params.put("transaction_id", String.valueOf(transactionId));
        params.put("id", choice.getId());

        new ApiClient(activity).request(
                url, params,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            String msg;
                            String redirectUrl = "";
                            // This local shadows the field. It holds the id from the reply and is
                            // 0 when the key is absent.
                            int transactionId;
                            JSONArray msgArray = null;
                            JSONObject json = new JSONObject(response);

                            // Branch priority: a nonzero transaction_id wins, then a non-empty
                            // redirect_url, then a missing message means poll again, and otherwise
                            // the message is shown. For example, {success:true, transaction_id:42}
                            // opens details for 42 even if redirect_url is also set.
                            if (json.getBoolean("success")) {
                                if (json.has("redirect_url"))
                                    redirectUrl = json.getString("redirect_url");

                                if (json.has("message"))
                                    msgArray = json.getJSONArray("message");

                                transactionId = 0;
                                if (json.has("transaction_id"))
                                    transactionId = json.getInt("transaction_id");

                                // hideProgress() was called while the request was pending, so the
                                // reply is ignored and no poll is scheduled.
                                if (progressDialog == null) return;

                                if (transactionId != 0) {
                                    progressDialog.dismiss();
                                    dialog.dismiss();
                                    Intent intent = new Intent(activity, TransactionDetailsActivity.class);
                                    intent.putExtra("id", transactionId);
                                    activity.startActivity(intent);

                                } else if (!redirectUrl.isEmpty()) {
                                    progressDialog.dismiss();
                                    dialog.dismiss();
                                    store.openLink(redirectUrl);
                                } else if (msgArray == null) {
                                    // no result yet: submit again after 5 seconds
                                    new Handler(Looper.getMainLooper()).postDelayed(() -> resubmitOnUiThread(url, choice), 5000);
                                } else {
                                    // Here message is an array: element 0 is the toast text and
                                    // element 1 is an int style passed to ToastHelper.
                                    progressDialog.dismiss();
                                    dialog.dismiss();
                                    ToastHelper.make(activity, msgArray.getString(0), Toast.LENGTH_SHORT, msgArray.getInt(1)).show();
                                }
                            } else {
                                // When success is false, message is read as a plain string, not an
                                // array. The sheet stays open so the user can pick again.
                                if (progressDialog == null) return;
                                progressDialog.dismiss();
                                msg = json.getString("message");
                                ToastHelper.make(activity, msg, Toast.LENGTH_SHORT, ToastHelper.STYLE_INFO).show();
                            }
                        } catch (JSONException e) {
                            // Catches missing or mistyped keys in either branch, including a
                            // message array with fewer than two elements.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                ToastHelper.make(activity, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.STYLE_INFO).show();
                            }
                        }
                    }

                    @Override
                    public void onError(String error) {
                        // Transport errors close only the progress dialog; the sheet and its
                        // selection stay.
                        progressDialog.dismiss();
                        ToastHelper.make(activity, error, Toast.LENGTH_SHORT, ToastHelper.STYLE_INFO).show();
                    }

                    // postDelayed already targets the main looper, so runOnUiThread runs the
                    // resubmit at once on that same thread.
                    private void resubmitOnUiThread(String url, ProductChoicesAdapter.ProductChoice choice) {
                        activity.runOnUiThread(() -> resubmit(url, choice));
                    }

                    private void resubmit(String url, ProductChoicesAdapter.ProductChoice choice) {
                        // Calls back into submitTransaction, so each reply with no result
                        // schedules the next poll 5 seconds later. Polling repeats until a reply
                        // has a transaction id, a redirect or a message, the reply fails, or
                        // hideProgress runs first.
                        ProductChoicesDialog.this.submitTransaction(url, choice);
                    }
                });
    }

    /**
     * Returns button.show_list, or the fixed fallback text when either key is missing.
     */
    public String getShowListLabel() {
        try {
            return productJson.getJSONObject("button").getString("show_list");
        } catch (JSONException e) {
        }
        return "TAMPILKAN DAFTAR";
    }

    /**
     * True while a submit, including its repeated polls, is in progress.
     */
    public boolean isLoading() {
        return this.progressDialog != null && this.progressDialog.isShowing();
    }

    public ProductChoicesDialog(Activity activity, int transactionId, JSONObject productJson) {
        this.activity = activity;
        this.transactionId = transactionId;
        this.productJson = productJson;
    }

    /**
     * Throws JSONException before the sheet is created if items, any item field, title or the
     * button labels are missing, so nothing is shown in that case.
     */
    public ProductChoicesDialog show() throws JSONException {
        View content = View.inflate(activity, R.layout.product_choices_dialog, null);
        RecyclerView recyclerView = content.findViewById(R.id.recyclerView);
        ProductChoicesAdapter adapter = new ProductChoicesAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // Taps go straight back into the adapter's own selectChoice, so selection state lives only
        // in the adapter.
        adapter.setItemClickListener(adapter::selectChoice);
        JSONArray items = productJson.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            ProductChoicesAdapter.ProductChoice choice = new ProductChoicesAdapter.ProductChoice();
            choice.setId(item.getString("id"));
            choice.setName(item.getString("name"));
            choice.setDescription(item.getString("description"));
            choice.setPrice(item.getString("price"));
            adapter.addChoice(choice);
        }
        ((TextView) content.findViewById(R.id.title)).setText(productJson.getString("title"));
        // message is optional. When it is absent or empty, the message view keeps the visibility
        // set in its layout.
        if (productJson.has("message") && !productJson.getString("message").isEmpty()) {
            TextView textView = content.findViewById(R.id.message);
            // API 24 and later use the overload with flags; older versions use the one-argument
            // form.
            textView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    Html.fromHtml(productJson.getString("message"), Html.FROM_HTML_MODE_LEGACY) :
                    Html.fromHtml(productJson.getString("message"))
            );
            textView.setVisibility(View.VISIBLE);
        }
        MaterialButton cancelButton = content.findViewById(R.id.sButton2);
        cancelButton.setText(productJson.getJSONObject("button").getString("order_negative"));
        MaterialButton orderButton = content.findViewById(R.id.sButton1);
        orderButton.setText(productJson.getJSONObject("button").getString("order_positive"));
        dialog = new BottomSheetDialog(activity);

        dialog.setContentView(content);
        // The buttons and peek height are set on show, not here, so the content has a measured
        // height.
        dialog.setOnShowListener((dialogInterface) -> setupButtons(content, cancelButton, orderButton, adapter, dialogInterface));
        dialog.show();
        return this;
    }

    /**
     * Setting the field to null makes any later success reply return early. The next submit then
     * builds a new progress dialog.
     */
    public void hideProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * Holds the parsed choices, with at most one selected flag set through selectChoice. Binding
     * colours each row by that flag.
     */
    static class ProductChoicesAdapter extends RecyclerView.Adapter {
        ItemClickListener listener;
        ArrayList<ProductChoice> choices = new ArrayList<>();

        static class ChoiceViewHolder extends RecyclerView.ViewHolder {
            private final View dividerView;
            private final ImageView iconView;
            private final TextView nameView;
            private final TextView priceView;
            private final TextView descriptionView;
            private final LinearLayout bodyLayout;

            ChoiceViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.name);
                priceView = itemView.findViewById(R.id.price);
                iconView = itemView.findViewById(R.id.icon);
                bodyLayout = itemView.findViewById(R.id.body);
                dividerView = itemView.findViewById(R.id.divider);
                descriptionView = itemView.findViewById(R.id.description);
            }
        }

        interface ItemClickListener {
            void onItemSelected(int position);
        }

        public void setItemClickListener(ItemClickListener itemClickListener) {
            this.listener = itemClickListener;
        }

        private void handleItemClick(int position, View view) {
            this.listener.onItemSelected(position);
        }

        /**
         * Works as a toggle: every selected row is cleared and redrawn, then position is selected
         * unless it is the row just cleared. For example, with row 1 selected, tapping 3 clears 1
         * and selects 3; tapping 3 again clears it and leaves none selected. MAX_VALUE only marks
         * that nothing was selected, since it never equals a valid position.
         */
        public void selectChoice(int position) {
            int prevSelectedIndex = Integer.MAX_VALUE;

            for (int i = 0; i < this.choices.size(); i++) {
                ProductChoice choice = this.choices.get(i);
                if (choice.isSelected()) {
                    choice.setSelected(false);
                    this.choices.set(i, choice);
                    // Rebinds the row so its stroke and body show the new state.
                    this.notifyItemChanged(i);
                    prevSelectedIndex = i;
                }
            }

            if (prevSelectedIndex != position) {
                ProductChoice choice = this.choices.get(position);
                choice.setSelected(true);
                this.choices.set(position, choice);
                this.notifyItemChanged(position);
            }
        }

        @Override
        public int getItemCount() {
            return this.choices.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindChoice((ChoiceViewHolder) viewHolder, position);
        }

        /**
         * Selected rows get the primary colour and, if a description exists, show it as HTML in
         * the body. Other rows get gray and a hidden body.
         */
        public void bindChoice(ChoiceViewHolder holder, int position) {
            ProductChoice choice = this.choices.get(position);
            holder.nameView.setText(choice.getName());
            holder.priceView.setText(choice.getPrice());
            MaterialCardView cardView = (MaterialCardView) holder.itemView;
            int strokeColor = holder.itemView.getContext().getResources().getColor(R.color.gray);
            if (choice.isSelected()) {
                strokeColor = holder.itemView.getContext().getResources().getColor(R.color.colorPrimary);
                cardView.setStrokeColor(strokeColor);
                if (choice.getDescription() != null && !choice.getDescription().isEmpty()) {
                    holder.descriptionView.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                            Html.fromHtml(choice.getDescription(), Html.FROM_HTML_MODE_LEGACY) :
                            Html.fromHtml(choice.getDescription())
                    );
                    holder.bodyLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.descriptionView.setText("");
                    holder.bodyLayout.setVisibility(View.GONE);
                }
            } else {
                cardView.setStrokeColor(strokeColor);
                holder.descriptionView.setText("");
                holder.bodyLayout.setVisibility(View.GONE);
            }
            // strokeColor holds the primary colour only when the row is selected, so the icon tint
            // and divider match the card border.
            holder.iconView.setImageTintList(ColorStateList.valueOf(strokeColor));
            holder.dividerView.setBackgroundColor(strokeColor);
            // The listener must be set before rows bind; show() sets it before any choice is
            // added.
            if (this.listener != null) {
                // The lambda keeps the position from this bind; notifyItemChanged rebinds the row
                // and refreshes it.
                holder.itemView.setOnClickListener((v) -> this.handleItemClick(position, v));
            }
        }

        @Override
        public ChoiceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflated with attachToRoot false. bindChoice casts the root to MaterialCardView, so
            // the item layout's root must be one.
            return new ChoiceViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.product_choices_list_item, viewGroup, false));
        }

        public void addChoice(ProductChoice choice) {
            this.choices.add(choice);
            // Notifies only the new last index, so existing rows are not rebound.
            this.notifyItemInserted(this.choices.size() - 1);
        }

        /**
         * Returns the first selected choice, or null if none; confirmSelection treats null as no
         * pick.
         */
        public ProductChoice getSelectedChoice() {
            for (int i = 0; i < this.choices.size(); i++) {
                ProductChoice choice = this.choices.get(i);
                if (choice.isSelected()) {
                    return choice;
                }
            }
            return null;
        }

        /**
         * The fields keep the JSON strings as given, and price is displayed as-is, not parsed as a
         * number. selected starts false.
         */
        static class ProductChoice {
            private String description;
            private String id;
            private String name;
            private String price;
            private boolean selected;

            public String getDescription() {
                return this.description;
            }

            public String getId() {
                return this.id;
            }

            public String getName() {
                return this.name;
            }

            public String getPrice() {
                return this.price;
            }

            public boolean isSelected() {
                return this.selected;
            }

            public void setDescription(String description) {
                this.description = description;
            }

            public void setId(String id) {
                this.id = id;
            }

            public void setName(String name) {
                this.name = name;
            }

            public void setPrice(String price) {
                this.price = price;
            }

            public void setSelected(boolean selected) {
                this.selected = selected;
            }
        }
    }
}
