/*
 * Fetches the terms-of-service HTML from the API and shows it in a WebView. If the request fails,
 * or the content is empty or "null", it opens the "tos" link through session.openLink and closes.
 * After a successful load a WebViewClient slides the loading layout away and reveals the page.
 * Every link tapped inside the page goes to session.openLink instead of the WebView. Pulling to
 * refresh restarts the activity from its own Intent.
 */
package com.w38s;

import android.animation.Animator;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dialogs.AlertHelper;

import com.rpulsaonline.app.R;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;

public class TosActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tos_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onNavigationBack(view));
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(() -> reloadPage());
        RelativeLayout progressLayout = findViewById(R.id.progressLayout);
        WebView webView = findViewById(R.id.webView);
        Map<String, String> postDataParams = session.buildRequestParams();
        // Asks the shared "get" endpoint for the "tos" item, which the success handler reads from
        // the response's "tos" object.
        postDataParams.put("requests[0]", "tos");
        new ApiClient(this).request(session.getApiUrl("get"), postDataParams, new ApiClient.ApiCallback() {
            @Override
            public void onError(String response) {
                // On a request error the terms are opened through the session's link handler and
                // this screen is closed.
                session.openLink(session.resolveUrl("tos"));
                finish();
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getBoolean("success")) {
                        String html = jsonObject.getJSONObject("tos").getString("content");
                        // Both an empty string and the literal text "null" count as no content and
                        // take the link fallback.
                        if (html.isEmpty() || html.equals("null")) {
                            session.openLink(session.resolveUrl("tos"));
                            finish();
                        } else {
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    // Slides the loader down by its own height over 600 ms while
                                    // keeping it fully opaque; only when the animation ends does
                                    // the WebView become visible and the loader get removed.
                                    progressLayout.animate().translationY(progressLayout.getHeight()).alpha(1).setDuration(600).setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            webView.setVisibility(View.VISIBLE);
                                            progressLayout.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    });
                                }

                                @Override
                                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                    // A load error hides the loader and shows a connection error,
                                    // but the screen stays open.
                                    progressLayout.setVisibility(View.GONE);
                                    AlertHelper.show(appContext, getString(R.string.error_connecting), false);
                                }

                                @Override
                                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
                                    progressLayout.setVisibility(View.GONE);
                                    AlertHelper.show(appContext, getString(R.string.error_connecting), false);
                                }


                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Returning true stops the WebView from navigating, so every
                                    // link leaves the page through session.openLink.
                                    session.openLink(url);
                                    return true;
                                }
                            });
                            // The client and user agent are set before loadHtml so they apply to
                            // this load.
                            webView.getSettings().setUserAgentString("WebView");
                            session.loadHtml(TosActivity.this, webView, html);
                        }
                    } else {
                        // If the server reports no success, its message is shown once the loader
                        // is hidden.
                        progressLayout.setVisibility(View.GONE);
                        AlertHelper.show(appContext, jsonObject.getString("message"), true);
                    }
                } catch (JSONException e) {
                    // A malformed response shows the parser's message, and the loader is left as
                    // it was.
                    AlertHelper.show(appContext, Objects.requireNonNull(e.getMessage()), false);
                }
            }
        });
    }

    private void onNavigationBack(View view) {
        onBackPressed();
    }

    /**
     * Reloading restarts the activity from the same Intent, which sends the request again from
     * scratch.
     */
    private void reloadPage() {
        startActivity(getIntent());
        finish();
    }
}
