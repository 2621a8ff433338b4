package app.home.dialogs;

import android.app.Activity;

import app.config.AppStore;

public class PrivacyPolicyDialog extends TermsBottomSheetDialog {

    public PrivacyPolicyDialog(Activity context, boolean loadOnline) {
        super(context, loadOnline);
        if (loadOnline) {
            this.webView.loadUrl(AppStore.getInstance(context).resolveUrl("privacy-policy"));
        }
    }

    public PrivacyPolicyDialog setListener(PrivacyPolicyListener privacyPolicyListener) {
        super.setListener(privacyPolicyListener);
        return this;
    }

    public interface PrivacyPolicyListener extends TermsListener {
    }
}
