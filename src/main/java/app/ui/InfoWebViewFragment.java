/*
 * Shows one configured info page in an embedded WebView and switches between a loading view, the
 * page and an error panel. onCreateView inflates the layout once, finds the views and calls
 * setupWebView, which installs InfoWebViewClient, enables JavaScript and starts the load. The
 * client callbacks share the hasError flag: onPageStarted clears it, main-frame errors set it, and
 * onPageFinished reads it to decide whether the page or the error panel stays visible. Links whose
 * path is outside /autologin and /info are passed to AppStore.openLink instead of loading in the
 * view.
 */
package app.ui;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.rpulsaonline.app.R;

import app.config.AppStore;

public class InfoWebViewFragment extends Fragment {

    LinearLayout loadingLayout, errorLayout;
    /**
     * Set by main-frame errors and cleared at each page start, so onPageFinished knows whether the
     * load that just ended failed.
     */
    boolean hasError = false;

    private final AppStore api = AppStore.getInstance(getContext());
    /**
     * Falls back to the URL resolved for "info" when there is no "info_url" config value;
     * onReceivedHttpError also compares the view's current URL against it.
     */
    String infoUrl = (String) api.getConfigValue("info_url", api.resolveUrl("info"));

    private View rootView;
    private WebView webView;
    BottomSheetDialog bottomSheet;

    private void setupWebView(String url) {
        webView.setWebViewClient(new InfoWebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString("WebView");
        webView.loadUrl(url);
        // Retry hides the error panel and shows loading before reloading; onPageStarted then
        // clears hasError for the new attempt.
        rootView.findViewById(R.id.buttonRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                webView.reload();
            }
        });
    }

    private class InfoWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // An error reported during this load hides the WebView so that only the error panel
            // shows.
            if (hasError) {
                view.setVisibility(View.GONE);
            }
            hideLoading();
            if (!hasError) {
                errorLayout.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            hasError = false;
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failures of sub-resources such as images or scripts are ignored; only the main
            // document switches the view into the error state.
            if (!request.isForMainFrame()) {
                return;
            }
            hasError = true;
            String errorMessage;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                errorMessage = error.getDescription().toString();
            } else {
                errorMessage = getString(R.string.webview_error_message);
            }
            ((TextView)rootView.findViewById(R.id.message)).setText(errorMessage);
            errorLayout.setVisibility(View.VISIBLE);
            hideLoading();
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

            // Main-frame HTTP errors are shown only while the view's current URL differs from
            // infoUrl, but the loading view is hidden in every case.
            if (request.isForMainFrame() && !view.getUrl().equals(infoUrl)) {
                hasError = true;
                ((TextView)rootView.findViewById(R.id.message)).setText(getString(R.string.webview_error_message));
                errorLayout.setVisibility(View.VISIBLE);
            }
            hideLoading();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Loading is shown and the bottom sheet closed first, whichever way the link is then
            // handled.
            loadingLayout.setVisibility(View.VISIBLE);
            if (bottomSheet != null) {
                bottomSheet.dismiss();
            }
            // Only autologin and info pages stay inside the WebView; other links are opened elsewhere
            String path = request.getUrl().getPath();
            // A null path counts as external. For example a link to /info/help stays in the
            // WebView (returns false), while /promo goes to openLink and returns true so the
            // WebView does not navigate.
            if (path == null || (!path.startsWith("/autologin") && !path.startsWith("/info"))) {
                api.openLink(request.getUrl().toString());
                hideLoading();
                return true;
            }
            return false;
        }
    };

    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built once and reused, so coming back to the fragment keeps the loaded page
        // instead of loading it again.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.info_fragment_webview, container, false);
        webView = rootView.findViewById(R.id.webView);
        // The loading layout is taken as the parent of the progress bar rather than looked up by
        // an id of its own.
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.progressBar).getParent();
        errorLayout = (LinearLayout) rootView.findViewById(R.id.errorLayout);
        setupWebView(infoUrl);
        return rootView;
    }

}
