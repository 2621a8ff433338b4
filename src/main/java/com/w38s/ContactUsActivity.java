/*
 * Lets the user send a complaint or feedback message, with an optional header describing a
 * transaction passed in the launch intent. When the `trx_help_wa` config value is set, the text
 * opens as a WhatsApp chat link. Otherwise it is posted to the `send-feedback` API. After a
 * successful API send, the time is saved in the session and the send button is locked for
 * `countdownSeconds`. On the next `onCreate`, the lock resumes from that saved time, so the
 * cooldown outlives the screen.
 */
package com.w38s;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.rpulsaonline.app.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.Transaction;
import dialogs.AlertHelper;
import dialogs.LoadingDialog;
import utils.ApiClient;
import utils.ToastHelper;

public class ContactUsActivity extends BaseActivity {

    /**
     * Set by `startCountdown`, nulled in `onFinish`, and cancelled in `onDestroy` if still
     * running.
     */
    CountDownTimer countDownTimer;
    /**
     * Cooldown length in seconds, used both to start the timer after a send and to work out the
     * time left on reopening.
     */
    int countdownSeconds = 120;

    MaterialButton sendButton;

    /**
     * Stays null when the intent has no `transaction` extra; then the message gets no header and
     * the transaction card is never made visible.
     */
    Transaction transaction;

    ApiClient apiClient;
    private void onNavigationClick(View view) {
        onBackPressed();
    }
    private void onTransactionClick(View view) {
        onBackPressed();
    }
    /**
     * Text of one character or less, or null text, is ignored with no feedback, e.g. "a" sends
     * nothing while "ok" is sent.
     */
    private void onSendClick(TextInputEditText message, View view) {
        if (message.getText() != null && message.getText().toString().length() > 1) {
            sendFeedback(message.getText().toString());
        }
    }

    /**
     * With a transaction, prepends a header block of transaction fields between dashed lines, then
     * the user's text. Without one, the result is just the user's text.
     */
    private StringBuilder buildComplaintMessage(String userMessage) {
        StringBuilder finalMessage = new StringBuilder();

        if (transaction != null) {
            finalMessage.append("*Komplain Trx*\n\n")
                    .append("---------------------\n")
                    .append("ID Trx: ").append(transaction.getTransactionId()).append("\n")
                    .append("Jenis Produk: ").append(transaction.getProductName()).append("\n")
                    .append("Kategori: ").append(transaction.getProviderName()).append("\n")
                    .append("Nominal: ").append(transaction.getVoucherName()).append("\n")
                    .append("No Tujuan: ").append(transaction.getPhone()).append("\n");

            // The customer ID line is skipped for null, empty or the literal string "null".
            if (transaction.getCustomerId() != null && !transaction.getCustomerId().isEmpty() && !transaction.getCustomerId().equals("null")) {
                finalMessage.append("ID Pelanggan: ").append(transaction.getCustomerId()).append("\n");
            }

            finalMessage.append("---------------------\n\n");
        }

        finalMessage.append(userMessage);

        return finalMessage;
    }



    /**
     * Chooses the delivery path from config. An empty `trx_help_wa` value falls through to the API
     * request.
     */
    private void sendFeedback(String message) {
        StringBuilder finalMessage = buildComplaintMessage(message);

        String waNumber = (String) session.getConfigValue("trx_help_wa","");
        if(!waNumber.isEmpty()) {
            try {
                // `URLEncoder` turns spaces into '+' and newlines into %0A, so the multi-line
                // header survives as one query parameter.
                String url = "https://wa.me/"+waNumber +"?text="+ URLEncoder.encode(finalMessage.toString(), "UTF-8");
                session.openLink(url);
            } catch (UnsupportedEncodingException e) {
            }
            // The screen closes right after the link is handed off, with no cooldown recorded on
            // this path.
            onBackPressed();
        }else{
            LoadingDialog loadingDialog = new LoadingDialog.
                    LoadingDialogBuilder(appContext).
                    setMessage(getString(R.string.processing)).
                    setCancelable(false).
                    build();
            loadingDialog.show();
            // Session-built base parameters plus the full composed message, header included.
            Map<String, String> params = session.buildRequestParams();
            params.put("message", finalMessage.toString());
            apiClient.request(session.getApiUrl("send-feedback"),params,new ApiClient.ApiCallback() {
                @Override
                public void onError(String message) {
                    loadingDialog.dismiss();
                    AlertHelper.show(appContext, message, false);
                }

                @Override
                public void onSuccess(String response)  {
                    loadingDialog.dismiss();
                    try {
                        JSONObject root = new JSONObject(response);
                        if (root.getBoolean("success")) {
                            // Stores seconds, matching the seconds arithmetic in `onCreate`.
                            // Leaving the screen cancels the timer, so this timestamp is what
                            // restores the lock next time.
                            session.setLastSendFeedback(System.currentTimeMillis() / 1000);
                            startCountdown(countdownSeconds);
                            ToastHelper.make(appContext, root.getString("message"), Toast.LENGTH_LONG, ToastHelper.STYLE_SUCCESS).show();
                            onBackPressed();
                        }else{
                            // On a server-side failure, the screen stays open so the user can
                            // retry.
                            AlertHelper.show(appContext,root.getString("message"),false);
                        }
                    } catch (JSONException e) {
                        AlertHelper.show(appContext,Objects.requireNonNull(e.getMessage()),false);
                    }
                }

            });
        }
    }

    /**
     * Disables the button and counts down once per second, showing the seconds left in its label
     * until `onFinish` restores it.
     */
    private void startCountdown(int seconds) {
        sendButton.setEnabled(false);

        countDownTimer = new CountDownTimer(seconds * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, e.g. 119400 ms left shows as 119.
                long remaining = millisUntilFinished / 1000;
                String buttonText = getString(R.string.send) + " (" + remaining + ")";
                sendButton.setText(buttonText);
            }

            @Override
            public void onFinish() {
                sendButton.setText(R.string.send);
                sendButton.setEnabled(true);
                // Cleared so `onDestroy` does not cancel a timer that has already finished.
                countDownTimer = null;
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Stops pending ticks from updating the button after the activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_us_activity);

        androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        if(getIntent().getSerializableExtra("transaction") != null){
            transaction = (Transaction) getIntent().getSerializableExtra("transaction");
        }

        apiClient = new ApiClient(this);

        if(transaction != null) {
            ImageView imageView = findViewById(R.id.image);
            // The image shows only when the session allows product images and the URL is
            // non-empty; `absoluteUrl` resolves the stored path.
            if (session.shouldShowProductImage() && !transaction.getImageUrl().isEmpty()) {
                Glide.with(appContext).load(session.absoluteUrl(transaction.getImageUrl())).
                        placeholder(R.drawable.image_default).error(R.drawable.image_broken).into(imageView);
                imageView.setVisibility(View.VISIBLE);
            }
            TextView product = findViewById(R.id.product);
            product.setText(transaction.getProductName());

            TextView provider = findViewById(R.id.provider);
            provider.setText(transaction.getProviderName());

            TextView voucher = findViewById(R.id.voucher);
            voucher.setText(transaction.getVoucherName());

            String transactionId = getString(R.string.transaction_id_);
            TextView trxId = findViewById(R.id.transactionId);
            // Fills the `{ID}` placeholder of the string resource; `{STATUS}` below works the same
            // way.
            trxId.setText(transactionId.replace("{ID}", String.valueOf(transaction.getTransactionId())));

            String statusText = getString(R.string.status_);
            TextView status = findViewById(R.id.status);
            status.setText(statusText.replace("{STATUS}", transaction.getStatus()));


            MaterialCardView card = findViewById(R.id.transaction);
            // Tapping the card just goes back, like the toolbar navigation.
            card.setOnClickListener(this::onTransactionClick);
            card.setVisibility(View.VISIBLE);
        }


        TextInputEditText message = findViewById(R.id.message);

        sendButton = findViewById(R.id.button);

        long currentTime = System.currentTimeMillis() / 1000;
        // Resumes a cooldown still running from an earlier send. Example: last send 1000, now
        // 1050, cooldown 120 gives 1000 > 930, so the timer restarts with 1000 - 930 = 70 seconds.
        if (session.getLastSendFeedback() > (currentTime - countdownSeconds)) {
            long remainingTime = session.getLastSendFeedback() - (currentTime - countdownSeconds);
            startCountdown((int) remainingTime);
        }
        // The click lambda captures the message field so `onSendClick` can read its current text.
        sendButton.setOnClickListener(v -> onSendClick(message,v));


    }
}
