/*
 * Runs the app's launch sequence: an optional PIN gate, one bulk startup request that refreshes
 * the cached session data, an optional home background download, an optional timed splash image,
 * and then a jump to the home screen or to a target named in the launch intent. Control flows from
 * onCreate through routeToScreen to setupPinScreen, which sends the user to login, shows a PIN
 * entry checked locally or by the server, or goes straight to fetchWhenLaidOut; a passed PIN also
 * leads there. fetchWhenLaidOut waits for a measured layout so that fetchStartupData can send the
 * screen size, and its success path runs loadBackgroundThenStart and then launchNext. State shared
 * across these steps is the action and data fields set in onCreate and the navigated flag set in
 * launchNext.
 */
package com.w38s;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mukesh.OtpView;
import com.rpulsaonline.app.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.w38s.services.W38sService;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import app.home.dialogs.AppAlertDialogBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.ToolbarConfig;

import dialogs.LoadingDialog;

import utils.ApiClient;
import utils.ToastHelper;

public class StartupActivity extends BaseActivity {
    /**
     * Deep-link target and its payload, read from the launch intent in onCreate; launchNext uses
     * the switch only when both are non-null.
     */
    String action,data;
    ProgressBar progressBar;
    RelativeLayout splashLayout,pinLayout;
    ImageView imageView;
    LinearLayout linearLayout;
    /**
     * Set by launchNext; the background-image callbacks and the 10-second fallback check it so
     * that whichever of them finishes first is the only one to launch the next screen.
     */
    boolean navigated = false;
    /**
     * Kept in a field so the loader, and through it the Picasso target, stays reachable while the
     * splash image downloads.
     */
    SplashLoader splashLoader;

    /**
     * Splash settings parsed from the startup response: an absolute image URL, how many seconds to
     * show it, and an expiry as epoch seconds, where 0 means it never expires.
     */
    private static class SplashInfo {
        private String imageUrl;

        private int timeoutSeconds;

        private long expiredTime;

        long getExpiredTime() {
            return expiredTime;
        }

        String getImageUrl() {
            return imageUrl;
        }

        int getTimeoutSeconds() {
            return timeoutSeconds;
        }

        void setExpiredTime(long expiredTime) {
            this.expiredTime = expiredTime;
        }

        void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        void setTimeoutSeconds(int timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
        }
    }

    /**
     * Downloads the splash image and reports through the callback: onLoaded with the bitmap and
     * timing, or onSkip when there is nothing to show or the download fails. setCallback must be
     * called before load, since load uses the callback unconditionally.
     */
    static class SplashLoader {
        private final SplashInfo info;
        private SplashCallback callback;
        // Picasso keeps its target only weakly
        private Target target;

        SplashLoader(SplashInfo info) {this.info = info;}
        SplashLoader setCallback(SplashCallback callback) {
            this.callback = callback;
            return this;
        }

        void load() {
            // Skip rule: an empty URL skips, and a non-zero expiry earlier than the current time
            // in seconds skips. For example, an expiry of 1700000000 is skipped once the clock
            // passes that second, while an expiry of 0 is never skipped.
            if (info.getImageUrl().isEmpty() || (info.getExpiredTime() != 0 && info.getExpiredTime() < System.currentTimeMillis() / 1000)) {
                callback.onSkip();
                return;
            }

            // The target is stored in the field as it is created; only the bitmap outcome matters,
            // so the prepare hook is empty.
            Picasso.get()
                .load(info.getImageUrl())
                .into(target = new Target() {
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }

                    @Override
                    public void onBitmapFailed(Exception exception, Drawable errorDrawable) {
                        callback.onSkip();
                    }

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        callback.onLoaded(bitmap, info.getTimeoutSeconds(), info.getExpiredTime());
                    }
                });
        }
    }

    /**
     * Shows a static splash when one is bundled, records any deep-link target, resets a few
     * per-launch preferences, and makes sure a messaging token is cached before routing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startup_activity);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        progressBar = findViewById(R.id.progressBar);
        splashLayout = findViewById(R.id.splashLayout);
        pinLayout = findViewById(R.id.pinLayout);
        imageView = findViewById(R.id.imageView);
        linearLayout = findViewById(R.id.linear);

        // getIdentifier returns 0 when no drawable named splash exists, in which case the progress
        // bar stays visible instead.
        int id = getResources().getIdentifier("splash", "drawable", getPackageName());
        if (id != 0) {
            Drawable splash = ContextCompat.getDrawable(appContext, id);
            imageView.setImageDrawable(splash);
            progressBar.setVisibility(View.GONE);
            splashLayout.setVisibility(View.VISIBLE);
        }

        action = getIntent().getStringExtra("action");
        data = getIntent().getStringExtra("data");

        // These flags and cached lists are reset on every cold start, so nothing stored in them
        // carries over from the last run.
        session.getPrefs().edit()
            .putBoolean("share_location_rejected", true)
            .putBoolean("pin_locked", false)
            .remove("disabled_restart")
            .remove("testimonial_alert")
            .remove("contact_list")
            .apply();

        // Notification payloads may carry the target under their own key instead of action and
        // data; the first matching key wins, checked in this order, and data becomes that key's
        // value.
        if (action == null && getIntent().getExtras() != null)
            if (getIntent().hasExtra("transaction_id")) {
                action = "transaction_details";
                data = getIntent().getStringExtra("transaction_id");
            } else if (getIntent().hasExtra("deposit_id")) {
                action = "deposit_details";
                data = getIntent().getStringExtra("deposit_id");
            } else if (getIntent().hasExtra("webview")) {
                action = "webview";
                data = getIntent().getStringExtra("webview");
            } else if (getIntent().hasExtra("popup_webview")) {
                action = "popup_webview";
                data = getIntent().getStringExtra("popup_webview");
            } else if (getIntent().hasExtra("popup")) {
                action = "popup";
                data = getIntent().getStringExtra("popup");
            }

        // The token is fetched only when none is cached; both success and failure continue to
        // routeToScreen, so a failed token request does not block startup.
        if (session.getFcmToken().isEmpty()) {
            FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(s -> {
                    saveTokenAndRoute(s);
                })
                .addOnFailureListener(e -> {
                    onTokenError(e);
                });
        } else {
            routeToScreen();
        }
    }

    /**
     * Caches the new token first, so the later request parameters can include it.
     */
    private void saveTokenAndRoute(String s) {
        session.setFcmToken(s);
        routeToScreen();
    }

    private void onTokenError(Exception ignored) {
        routeToScreen();
    }

    /**
     * Single entry point after the token step; everything after it starts at the PIN check.
     */
    private void routeToScreen() {
        setupPinScreen();
    }

    /**
     * Sends one request that bundles several data sections, named by the requests[n] keys, plus
     * the screen size used for the splash image, then stores each section in the session. Success
     * hands over to loadBackgroundThenStart; failures show a dialog or redirect to verification or
     * login.
     */
    private void fetchStartupData(int screenWidth,int screenHeight) {
        Map<String, String> params = session.buildRequestParams();

        params.put("requests[0]", "products");
        params.put("requests[1]", "main_page");

        // Regional data is requested only when none is cached; the success path stores it only
        // when the response includes it.
        if (session.getRegional().isEmpty()) {
            params.put("requests[2]", "regional");
        }

        params.put("requests[3]", "product_layout");
        params.put("requests[4]", "payments");
        params.put("requests[6]", "max_cart_item");
        params.put("requests[7]", "config");
        params.put("requests[18]", "account");
        // Width and height come from the measured layout, which is why callers go through
        // fetchWhenLaidOut.
        params.put("requests[splash_screen][screen_width]", String.valueOf(screenWidth));
        params.put("requests[splash_screen][screen_height]", String.valueOf(screenHeight));

        new ApiClient(this).request(session.getApiUrl("get"), params, new ApiClient.ApiCallback() {

            @Override
            public void onError(String message) {
                // Network failure: the user can always exit. Continuing is offered only when
                // regional data is already cached, and it skips the splash image.
                AppAlertDialogBuilder builder = new AppAlertDialogBuilder(appContext);
                builder.withTitleRes(R.string.error);
                builder.setMessage(message);
                builder.setNegativeButton(R.string.exit, (d,w) -> {
                    ExitActivity.exit(appContext);
                });
                if (!session.getRegional().isEmpty()) {
                    builder.setPositiveButton(R.string.keep_logged_in,(d,w) -> {
                        loadBackgroundThenStart(null);
                    });
                }
                builder.setCancelable(false);
                builder.create().show();
            }

            @Override
            public void onSuccess(String response) {
                // Cached validators, vouchers and products are cleared before parsing, so a
                // malformed or unsuccessful response leaves them empty.
                session.clearValidators();
                session.clearVouchers();
                session.clearProducts();
                session.clearVouchersDescription();
                try {
                    JSONObject json = new JSONObject(response);

                    if (json.getBoolean("success")) {
                        JSONObject account = json.getJSONObject("account").getJSONObject("results");

                        // Account fields are required: a missing key throws JSONException, which
                        // jumps to the catch and continues without a splash.
                        session.getPrefs().edit()
                            .putString("balance_str", account.getString("balance_str"))
                            .putString("user_name", account.getString("name"))
                            .putString("user_email", account.getString("email"))
                            .putString("user_phone", account.getString("phone"))
                            .apply();

                        SplashInfo splashInfo = null;

                        session.setMainPage(json.getJSONObject("main_page").getJSONArray("results"));
                        session.setProducts(json.getJSONObject("products").getJSONArray("results"));

                        if (json.has("regional")) {
                            session.setRegional(json.getJSONObject("regional").getJSONArray("results"));
                        }

                        if (json.has("other_menu")) {
                            session.getPrefs().edit()
                                .putString("other_menu", json.getJSONObject("other_menu").getJSONArray("results").toString())
                                .apply();
                        }

                        // Every stored custom menu key is dropped on each successful fetch.
                        session.getPrefs().edit().remove("custom_top_menu_v4").apply();
                        session.getPrefs().edit().remove("custom_top_menu_v4").apply();
                        session.getPrefs().edit().remove("custom_top_menu_v3").apply();
                        session.getPrefs().edit().remove("custom_top_menu_v2").apply();
                        session.getPrefs().edit().remove("custom_top_menu").apply();
                        session.getPrefs().edit().remove("custom_bottom_menu").apply();
                        session.saveConfig(json);

                        // Unbraced nesting: each else binds to the nearest if. Below API 24 the
                        // layout is always list; from API 24 on it is the server value when
                        // product_layout is present, otherwise list.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            if (json.has("product_layout"))
                                session.setProductLayout(json.getJSONObject("product_layout").getString("result"));
                            else session.setProductLayout("list");
                        else session.setProductLayout("list");

                        // Toolbar configuration is saved as two empty objects on every startup.
                        ToolbarConfig.save(
                            appContext,
                            new JSONObject(),
                            new JSONObject()
                        );

                        // A splash is prepared only when the section exists and reports its own
                        // success; otherwise splashInfo stays null and launchNext goes straight
                        // home.
                        if (json.has("splash_screen") && json.getJSONObject("splash_screen").getBoolean("success")) {
                            JSONObject screen = json.getJSONObject("splash_screen").getJSONObject("results");

                            splashInfo = new SplashInfo();
                            splashInfo.setImageUrl(session.absoluteUrl(screen.getString("image_url")));
                            splashInfo.setTimeoutSeconds(screen.getInt("timeout"));
                            // The expiry is read as an int and widened to long; SplashLoader
                            // compares it with the current time in seconds.
                            splashInfo.setExpiredTime(screen.getInt("expired"));
                        }

                        session.setPayments(json.getJSONObject("payments").getJSONArray("results"));

                        if (json.has("payment_group")) {
                            session.setPaymentGroup(json.getJSONObject("payment_group").getJSONObject("results"));
                        }

                        loadBackgroundThenStart(splashInfo);
                    } else {
                        // Server-side failure is split three ways: unverified accounts go to
                        // verification, a message starting with the invalid-token text clears the
                        // token and goes to login, and anything else shows a dialog offering exit
                        // or re-login.
                        if (json.has("error_code") && json.getString("error_code").equals("unverified")) {
                            ToastHelper
                                .make(appContext, json.getString("message"), Toast.LENGTH_SHORT, ToastHelper.STYLE_WARNING)
                                .show();

                            // This branch starts verification without finishing this activity, so
                            // it stays on the back stack.
                            startActivity(new Intent(appContext, VerificationsActivity.class));
                        } else if (json.getString("message").startsWith("Token tidak benar")) {
                            session.setToken("");
                            goToLogin();
                        } else {
                            new AppAlertDialogBuilder(appContext)
                                .setMessage(json.getString("message"))
                                .setCancelable(false)
                                .setNegativeButton(R.string.exit, (d, w) -> {
                                    ExitActivity.exit(appContext);
                                })
                                .setPositiveButton(R.string.re_login, (d, w) -> {
                                    goToLogin();
                                })
                                .withTitleRes(R.string.error)
                                .show();
                        }
                    }
                } catch (JSONException e) {
                    // Any parse error still continues the launch, without a splash.
                    loadBackgroundThenStart(null);
                }
            }
        });
    }

    /**
     * Refreshes the cached home background, then calls launchNext. When a background URL is
     * configured, the first of three events triggers launchNext: the download succeeds, the
     * download fails, or 10 seconds pass.
     */
    private void loadBackgroundThenStart(SplashInfo splashInfo) {
        // The old image is removed first, so a failed or slow download leaves no stale background
        // behind.
        session.getPrefs().edit().remove("home_bg_image").apply();

        String url = (String) session.getConfigValue("home_bg_image_url", "");

        // An empty URL means no download, and launchNext runs at once.
        if (!url.isEmpty()) {
            ((RequestBuilder) Glide
                .with(appContext)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.DATA))
                .load(session.resolveUrl(url))
                .into(new CustomTarget() {
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        session.getPrefs().edit().remove("home_bg_image").apply();

                        if (!navigated) {
                            launchNext(splashInfo);
                        }
                    }

                    @Override
                    public void onResourceReady(Object obj, Transition b) {
                        // Glide's target is untyped here, so the resource is cast to Bitmap before
                        // saving.
                        saveBitmap((Bitmap) obj, b);
                    }

                    // Stores the image as Base64 text in preferences, so later screens can read it
                    // without a file, and then continues the launch.
                    public void saveBitmap(Bitmap bitmap, Transition glideAnimation) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // JPEG at quality 100 keeps the most detail; the Base64 string grows with
                        // the image size.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                        String base64 = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);

                        session.getPrefs().edit()
                            .putString("home_bg_image", base64)
                            .apply();

                        if (!navigated) {
                            launchNext(splashInfo);
                        }
                    }
                });

            // Continue anyway if the background image has not arrived after 10 seconds
            new Handler().postDelayed(() -> startIfNotNavigated(splashInfo), 10000);
        } else {
            // Without a background URL nothing is pending, so the guard on navigated is not needed
            // here.
            launchNext(splashInfo);
        }
    }

    /**
     * Fallback for the 10-second timer; it does nothing if a download callback has already
     * launched.
     */
    private void startIfNotNavigated(SplashInfo splashInfo) {
        if (!navigated)
            launchNext(splashInfo);
    }

    /**
     * Final step: it optionally starts the background service, then opens home (after an optional
     * splash) or the deep-link target.
     */
    private void launchNext(SplashInfo splashInfo) {
        // Set before anything else, so background callbacks that arrive later see it and do not
        // launch a second time.
        navigated = true;


        // The service starts only when the server configuration enables custom_contact_list; the
        // default is false.
        if ((boolean) session.getConfigValue("custom_contact_list", false)) {
            startService(new Intent(appContext, W38sService.class));
        }

        // Without a complete action and data pair the normal home path is taken.
        if (action == null || data == null) {
            if (splashInfo != null) {
                splashLoader = new SplashLoader(splashInfo)
                    .setCallback(new SplashCallback() {
                        @Override
                        public void onLoaded(Bitmap bitmap, int timeoutSeconds, long expiredTime) {
                            imageView.setImageBitmap(bitmap);
                            splashLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                            splashLayout.setVisibility(View.VISIBLE);
                            imageView.animate().setDuration(300).alpha(1).start();
                            progressBar.setVisibility(View.GONE);
                            pinLayout.setVisibility(View.GONE);

                            // The splash stays on screen for the configured seconds, for example a
                            // timeout of 3 waits 3000 ms before going home.
                            new Handler().postDelayed(this::goHome, timeoutSeconds * 1000L);
                        }

                        @Override
                        public void onSkip() {
                            goHome();
                        }

                        // Clearing the task removes this activity and anything below it, so back
                        // from home exits the app.
                        private void goHome() {
                            finish();
                            startActivity(new Intent(appContext, HomeActivity.class).putExtra("startup", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        }
                    });
                splashLoader.load();
            } else {
                finish();

                startActivity(
                    new Intent(appContext, HomeActivity.class)
                        .putExtra("startup", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                );
            }
        } else {
            Intent intent;

            // Unknown actions fall through to a plain home launch.
            switch (action) {
                case "transaction_details":
                    finish();
                    // data must be a decimal integer string; any other text makes Integer.parseInt
                    // throw NumberFormatException.
                    intent = new Intent(appContext, TransactionDetailsActivity.class).putExtra("id", Integer.parseInt(data));
                    break;
                case "deposit_details":
                    finish();
                    intent = new Intent(appContext, DepositDetailsActivity.class).putExtra("id", Integer.parseInt(data));
                    break;
                // The three HomeActivity variants start first and finish second, and return early
                // so the shared startActivity below does not fire a second time.
                case "webview":
                    intent = new Intent(appContext, HomeActivity.class).putExtra("startup", true).putExtra("webview", data);
                    startActivity(intent);
                    finish();
                    return;
                case "popup_webview":
                    intent = new Intent(appContext, HomeActivity.class).putExtra("startup", true).putExtra("popup_webview", data);
                    startActivity(intent);
                    finish();
                    return;
                case "popup":
                    intent = new Intent(appContext, HomeActivity.class).putExtra("startup", true).putExtra("popup", data);
                    startActivity(intent);
                    finish();
                    return;
                default:
                    finish();
                    intent = new Intent(appContext, HomeActivity.class).putExtra("startup", true);
                    break;
            }

            startActivity(intent);
        }
    }

    /**
     * Used when no session exists or the token was rejected; this activity is finished so back
     * does not return here.
     */
    private void goToLogin() {
        finish();
        startActivity(new Intent(this, LoginActivity.class));
    }

    /**
     * Outcome of a splash load: either skip straight home or show the bitmap for timeoutSeconds;
     * expiredTime is passed along but the callback here does not read it.
     */
    interface SplashCallback {
        void onSkip();

        void onLoaded(Bitmap bitmap, int timeoutSeconds, long expiredTime);
    }

    /**
     * Restores the neutral PIN look after a wrong entry: the input is cleared and the default
     * colour and background are put back.
     */
    private void resetOtpView(OtpView otpView) {
        otpView.setText("");
        otpView.setTextColor(getResources().getColor(R.color.colorPrimary));
        otpView.setItemBackground(ContextCompat.getDrawable(appContext, R.drawable.otp_view));
    }

    /**
     * Stops the shake animation before hiding, so the view does not keep animating while it is
     * gone.
     */
    private static void hideErrorView(TextView errorView) {
        errorView.clearAnimation();
        errorView.setVisibility(View.GONE);
    }

    /**
     * Forgot-PIN recovery for the local PIN mode: it finishes this screen and opens login.
     */
    private void onForgotPinRelogin(DialogInterface dialogInterface, int i) {
        finish();
        startActivity(new Intent(appContext, LoginActivity.class));
    }

    /**
     * Listener for the cancel button; the dialog dismisses itself and nothing else happens.
     */
    private static void noOpDialog(DialogInterface dialogInterface, int i) {}

    /**
     * Close button for the local PIN mode: the app exits instead of continuing without a PIN.
     */
    private void exitOnClose(View view) {
        ExitActivity.exit(appContext);
    }

    /**
     * The button's current label drives the toggle: while it reads show, masking is turned off and
     * the label becomes hide, and the reverse.
     */
    private void toggleMaskVisibility(MaterialButton maskButton, OtpView otpView, View view) {
        if (maskButton.getText().toString().equalsIgnoreCase(getString(R.string.show))) {
            otpView.setMaskingChar(null);
            maskButton.setText(R.string.hide);
        } else {
            otpView.setMaskingChar("●");
            maskButton.setText(R.string.show);
        }
    }

    /**
     * Local PIN check used when the PIN comes from the session instead of the server. A match
     * hides the keyboard and starts the startup fetch. A mismatch flashes the error styling for
     * 500 ms and the shaking message for 1500 ms.
     */
    private void checkOtpInput(String validPin, OtpView otpView, TextView errorView, String pin) {
        if (pin.equals(validPin)) {
            int flags = 0;

            // getSystemService may return null, hence the guard before hiding the keyboard.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.hideSoftInputFromWindow(otpView.getWindowToken(), flags);
            }

            // The 200 ms delay gives the keyboard time to close before the layout is switched.
            new Handler().postDelayed(this::retryFetch, 200);
            return;
        }

        otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        otpView.setItemBackground(ContextCompat.getDrawable(appContext, R.drawable.otp_view_error));

        new Handler().postDelayed(() -> resetOtpView(otpView), 500);

        errorView.setVisibility(View.VISIBLE);
        errorView.startAnimation(AnimationUtils.loadAnimation(appContext, R.anim.shake));

        new Handler().postDelayed(() -> hideErrorView(errorView), 1500);
    }

    /**
     * fetchStartupData needs real dimensions, and a width of 0 means the first layout pass has not
     * happened yet. In that case the fetch waits for the first layout with a non-zero width.
     */
    private void fetchWhenLaidOut() {
        if (linearLayout.getWidth() != 0) {
            fetchStartupData(
                linearLayout.getWidth(),
                linearLayout.getHeight()
            );
        } else {
            linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (linearLayout.getWidth() != 0) {
                        // The listener removes itself on its first useful callback, so the fetch
                        // runs once even though global layout fires repeatedly.
                        linearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        fetchStartupData(
                            linearLayout.getWidth(),
                            linearLayout.getHeight()
                        );
                    }
                }
            });
        }
    }

    /**
     * Switches from the PIN screen back to the progress state before fetching.
     */
    private void retryFetch() {
        progressBar.setVisibility(View.VISIBLE);
        splashLayout.setVisibility(View.GONE);
        pinLayout.setVisibility(View.GONE);
        fetchWhenLaidOut();
    }

    /**
     * Same dialog as showForgotPinDialog, built from the named helper listeners.
     */
    private void showForgotPin(View view) {
        new AppAlertDialogBuilder(appContext)
            .withTitleRes(R.string.forgot_pin)
            .setMessage(getString(R.string.reset_pin_message))
            .setPositiveButton(R.string.re_login, (d, w) -> onForgotPinRelogin(d, w))
            .setNegativeButton(R.string.cancel, (d, w) -> noOpDialog(d, w))
            .show();
    }

    /**
     * Completion handler for the server-checked PIN mode; the server decides whether the PIN is
     * correct.
     */
    private void submitPin(OtpView otpView, String pin) {
        validatePin(otpView, pin);
    }

    /**
     * Lets the keyboard's done key submit once at least 4 digits are entered. Returning false
     * keeps the default editor handling.
     */
    private boolean onPinEditorAction(OtpView otpView, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE && otpView.getText() != null && otpView.getText().length() >= 4) {
            validatePin(otpView, otpView.getText().toString());
        }
        return false;
    }

    /**
     * Decides how the launch proceeds. Without a stored username or token the user goes to login.
     * The pref_use_pin_app setting gives a PIN checked by the server, a non-empty session PIN
     * gives a local check, and otherwise the startup fetch runs at once.
     */
    private void setupPinScreen() {
        String apiPin = session.getPinApp();

        // The login check runs before either PIN mode, so a missing session never shows a PIN
        // screen.
        if (session.getUsername().isEmpty() || session.getToken().isEmpty()) {
            goToLogin();
            return;
        }

        // The server-checked mode takes priority over a locally stored PIN when both are present.
        if (session.getPrefs().getBoolean("pref_use_pin_app", false)) {
            progressBar.setVisibility(View.GONE);
            splashLayout.setVisibility(View.GONE);
            pinLayout.setVisibility(View.VISIBLE);

            TextView title = findViewById(R.id.title);
            title.setText(R.string.pin);

            TextView helper = findViewById(R.id.message);
            helper.setText((String) session.getConfigValue("pin_helper", getString(R.string.please_verify_pin)));
            helper.setVisibility(View.VISIBLE);

            OtpView otpView = findViewById(R.id.otp_view);
            // Box count comes from the session's maximum PIN length; the completion listener fires
            // once every box is filled.
            otpView.setItemCount(session.getMaxPinLength());
            otpView.requestFocus();
            otpView.setOtpCompletionListener(pin -> submitPin(otpView, pin));
            otpView.setOnEditorActionListener((v, actionId, event) -> onPinEditorAction(otpView, v, actionId, event));

            MaterialButton maskButton = findViewById(R.id.maskButton);
            maskButton.setOnClickListener(v -> toggleMaskVisibilityListener(maskButton, otpView, v));

            // Keeps the keyboard open and resizes the window, so the PIN boxes stay above it.
            getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            );

            findViewById(R.id.close).setOnClickListener(v -> exitOnCloseListener(v));
            findViewById(R.id.forgot_pin).setOnClickListener(v -> showForgotPinDialog(v));
        } else if (!apiPin.isEmpty()) {
            progressBar.setVisibility(View.GONE);
            splashLayout.setVisibility(View.GONE);
            pinLayout.setVisibility(View.VISIBLE);

            TextView errorView = findViewById(R.id.error);

            OtpView otpView = findViewById(R.id.otp_view);
            otpView.setItemCount(apiPin.length());
            otpView.requestFocus();
            otpView.setOtpCompletionListener(pin -> checkOtpInput(apiPin, otpView, errorView, pin));

            MaterialButton maskButton = findViewById(R.id.maskButton);
            maskButton.setOnClickListener(v -> toggleMaskVisibility(maskButton, otpView, v));

            getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            );

            findViewById(R.id.close).setOnClickListener(v -> exitOnClose(v));
            findViewById(R.id.forgot_pin).setOnClickListener(v -> showForgotPin(v));
        } else {
            // No PIN required, so the fetch starts straight away.
            fetchWhenLaidOut();
        }
    }

    /**
     * Same toggle as toggleMaskVisibility, wired to the server-checked PIN mode.
     */
    private void toggleMaskVisibilityListener(MaterialButton maskButton, OtpView otpView, View v) {
        if (maskButton.getText().toString().equalsIgnoreCase(getString(R.string.show))) {
            otpView.setMaskingChar(null);
            maskButton.setText(R.string.hide);
        } else {
            otpView.setMaskingChar("●");
            maskButton.setText(R.string.show);
        }
    }

    /**
     * Close button for the server-checked mode; it exits like exitOnClose.
     */
    private void exitOnCloseListener(View v) {
        ExitActivity.exit(appContext);
    }

    /**
     * Forgot-PIN dialog for the server-checked mode: re-login finishes this screen and opens
     * login, and cancel only dismisses.
     */
    private void showForgotPinDialog(View v) {
        new AppAlertDialogBuilder(appContext)
            .withTitleRes(R.string.forgot_pin)
            .setMessage(getString(R.string.reset_pin_message))
            .setPositiveButton(R.string.re_login, (d, w) -> {
                finish();
                startActivity(new Intent(appContext, LoginActivity.class));
            })
            .setNegativeButton(R.string.cancel, (d, w) -> {
            })
            .show();
    }

    /**
     * Sends the entered PIN to the validate-pin endpoint behind a blocking progress dialog. On
     * success it continues to the startup fetch; on rejection it shows the server's message with
     * the same timed error styling as the local check.
     */
    private void validatePin(OtpView otpView, String pin) {
        // Not cancelable, so the user cannot type or submit again while a validation is in flight.
        LoadingDialog dialog = new LoadingDialog.LoadingDialogBuilder(appContext)
            .setMessage(getString(R.string.please_wait_))
            .setCancelable(false)
            .build();

        dialog.show();

        Map<String, String> params = session.buildRequestParams();

        params.put("pin", pin);

        new ApiClient(this).request(session.getApiUrl("validate-pin"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                // Transport errors clear the entry so the user can retype the whole PIN.
                dialog.dismiss();
                otpView.setText("");
                ToastHelper
                    .make(appContext, message, Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR)
                    .show();
            }

            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                try {
                    JSONObject obj = new JSONObject(response);

                    // Only an explicit success value continues; a false value falls through to the
                    // error display below.
                    if (obj.getBoolean("success")) {
                        progressBar.setVisibility(View.VISIBLE);
                        splashLayout.setVisibility(View.GONE);
                        pinLayout.setVisibility(View.GONE);
                        fetchWhenLaidOut();
                        return;
                    }

                    // Error view, message text and OTP styling are looked up and shown only on
                    // rejection.
                    TextView errorView = findViewById(R.id.error);

                    otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                    otpView.setItemBackground(ContextCompat.getDrawable(StartupActivity.this, R.drawable.otp_view_error));

                    // After 500 ms the input is cleared and restored to the neutral style, so the
                    // next attempt starts empty.
                    new Handler().postDelayed(() -> clearOtpInput(otpView), 500);

                    errorView.setText(obj.getString("message"));
                    errorView.setVisibility(View.VISIBLE);
                    errorView.startAnimation(AnimationUtils.loadAnimation(StartupActivity.this, R.anim.shake));

                    new Handler().postDelayed(() -> hideErrorText(errorView), 1500);
                } catch (JSONException e) {
                    // An unparsable reply is treated like a transport error: the entry is cleared
                    // and the parser message is shown.
                    otpView.setText("");
                    ToastHelper
                        .make(appContext, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.STYLE_ERROR)
                        .show();
                }
            }

            // Mirrors resetOtpView inside the callback, so the delayed reset does not depend on
            // outer helpers.
            private void clearOtpInput(OtpView otpView) {
                otpView.setText("");
                otpView.setTextColor(getResources().getColor(R.color.colorPrimary));
                otpView.setItemBackground(ContextCompat.getDrawable(StartupActivity.this, R.drawable.otp_view));
            }

            // Mirrors hideErrorView: the animation is cleared before hiding, for use by the
            // delayed callback above.
            private void hideErrorText(TextView errorView) {
                errorView.clearAnimation();
                errorView.setVisibility(View.GONE);
            }
        });
    }
}
