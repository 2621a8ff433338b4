/*
 * A non-cancelable bottom sheet that shows terms in a WebView and reports the user's agree or
 * disagree choice to a TermsListener. The constructor inflates the layout and, when loadOnline is
 * set, loads the page resolved for tos. The agree button stays disabled until a page finishes
 * loading. The show listener wires the button handlers, removes background dimming and sets the
 * peek height. Each handler dismisses the sheet before calling the listener.
 */
package app.home.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.rpulsaonline.app.R;

import app.config.AppStore;

public class TermsBottomSheetDialog extends BottomSheetDialog {
    WebView webView;
    Activity activity;
    TermsListener listener;
    boolean loadOnline;
    View dialogView;

    public TermsBottomSheetDialog(Activity context, boolean loadOnline) {
        super(context);
        this.activity = context;
        this.loadOnline = loadOnline;
        setupViews();
    }

    private void setupViews() {
        this.dialogView = View.inflate(this.activity, R.layout.tos_bottomsheetdialog, null);
        // Disabled so the user cannot agree before the terms page has loaded.
        this.dialogView.findViewById(R.id.agree).setEnabled(false);
        this.webView = this.dialogView.findViewById(R.id.webView);
        this.webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView webView, String url) {
                dialogView.findViewById(R.id.agree).setEnabled(true);
            }

            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                // Only a failure of the page itself hides the WebView; errors for sub-resources
                // such as images are ignored.
                if (webResourceRequest.isForMainFrame()) {
                    TermsBottomSheetDialog.this.webView.setVisibility(View.GONE);
                }
            }

            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning true stops the WebView from navigating to links tapped inside the
                // terms.
                return true;
            }
        });

        AppStore.getInstance(activity).configureWebView(activity, webView);
        // Without loadOnline, nothing is loaded here and the progress layout stays as inflated.
        if (this.loadOnline) {
            this.dialogView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
            this.webView.setPadding(0, 0, 0, 0);
            this.webView.loadUrl(AppStore.getInstance(this.activity).resolveUrl("tos"));
        }
        super.setContentView(this.dialogView);
        // Not cancelable, so back presses and outside taps do not close it; only the two buttons
        // do.
        super.setCancelable(false);
        super.setOnShowListener(this::onDialogShown);
    }

    private void onDisagreeClick(DialogInterface dialogInterface, View view) {
        dialogInterface.dismiss();
        // listener is called without a null check, so setListener must be called before either
        // button is tapped.
        this.listener.onDisagree();
    }

    private void onAgreeClick(DialogInterface dialogInterface, View view) {
        dialogInterface.dismiss();
        this.listener.onAgree();
    }

    private void onDialogShown(DialogInterface dialogInterface) {
        dialogView.findViewById(R.id.disagree).setOnClickListener(
            (btn) -> onDisagreeClick(dialogInterface, btn));
        dialogView.findViewById(R.id.agree).setOnClickListener(
            (btn) -> onAgreeClick(dialogInterface, btn));

        // no dimming behind the sheet
        BottomSheetDialog appCompatDialog = (BottomSheetDialog) dialogInterface;
        if (appCompatDialog.getWindow() != null) {
            appCompatDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        FrameLayout frameLayout = appCompatDialog.findViewById(R.id.design_bottom_sheet);
        if (frameLayout != null) {
            // The peek height equals the content height, so the sheet opens showing the content at
            // full height.
            BottomSheetBehavior.from(frameLayout).setPeekHeight(dialogView.getHeight());
        }
    }

    public View getDialogView() {
        return this.dialogView;
    }

    public TermsBottomSheetDialog setListener(TermsListener termsListener) {
        this.listener = termsListener;
        return this;
    }

    public interface TermsListener {
        void onAgree();

        void onDisagree();
    }
}
