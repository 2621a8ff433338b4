/*
 * Loads the FAQ list from the API when the screen opens and shows it in an expandable list.
 * loadFaqs sends one get request for faqs behind a non-cancelable loading dialog. It maps each
 * result into a Product holding the id, the title as its name and the content, then hands the list
 * to FaqListAdapter. Network, server and parse failures all go through showMessage to an alert.
 */
package com.w38s;

import android.os.Bundle;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;

import app.adapters.FaqListAdapter;
import dialogs.AlertHelper;
import app.config.Product;

import com.rpulsaonline.app.R;

import dialogs.LoadingDialog;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;

public class FaqActivity extends BaseActivity
{
    private void loadFaqs() {
        // The user cannot dismiss this dialog; each callback path closes it before doing anything
        // else.
        final LoadingDialog loadingDialog = new LoadingDialog.LoadingDialogBuilder(this.appContext).setMessage(this.getString(R.string.loading)).setCancelable(false).build();
        loadingDialog.show();
        final Map requestParams = this.session.buildRequestParams();
        requestParams.put("requests[0]", "faqs");
        new ApiClient(this).request(this.session.getApiUrl("get"), requestParams, new ApiClient.ApiCallback() {
            public void onError(final String s) {
                loadingDialog.dismiss();
                FaqActivity.this.showMessage(s, false);
            }

            public void onSuccess(final String s) {
                loadingDialog.dismiss();
                try {
                    final JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.getBoolean("success")) {
                        final ArrayList list = new ArrayList();
                        // The results sit under the faqs key because that is the name sent in
                        // requests[0]; an empty array gives an empty list.
                        final JSONArray jsonArray = jsonObject.getJSONObject("faqs").getJSONArray("results");
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            final JSONObject faq = jsonArray.getJSONObject(i);
                            // Product serves here as a plain holder, with the FAQ title stored as
                            // its name.
                            final Product product = new Product();
                            product.setId(faq.getInt("id"));
                            product.setName(faq.getString("title"));
                            product.setContent(faq.getString("content"));
                            list.add(product);
                        }
                        ((ExpandableListView)FaqActivity.this.findViewById(R.id.expandableListView)).setAdapter(new FaqListAdapter(list));
                    }
                    else {
                        // A server-side failure passes true to the alert, while network and parse
                        // errors pass false.
                        FaqActivity.this.showMessage(jsonObject.getString("message"), true);
                    }
                }
                catch (JSONException ex) {
                    FaqActivity.this.showMessage(ex.getMessage(), false);
                }
            }
        });
    }
    
    private void showMessage(final String s, final boolean b) {
        AlertHelper.show(this.appContext, s, b);
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.faq_activity);
        this.setSupportActionBar((Toolbar)this.findViewById(R.id.toolbar));
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Loading starts only after the layout is set, since the success path looks up the list
        // view.
        this.loadFaqs();
    }
}
