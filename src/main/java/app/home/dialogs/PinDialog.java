package app.home.dialogs;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.mukesh.OtpView;
import com.rpulsaonline.app.R;

import app.config.AppStore;

public class PinDialog extends BottomSheetDialog {
    private PinListener listener;

    public PinDialog(Activity activity) {
        super(activity);
        View view = View.inflate(activity, R.layout.pin_view, null);
        view.findViewById(R.id.pinLayout).setVisibility(View.VISIBLE);
        view.findViewById(R.id.footer).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.pin);
        OtpView otpView = view.findViewById(R.id.otp_view);
        otpView.setItemCount(AppStore.getInstance(activity).getMaxPinLength());
        otpView.requestFocus();
        otpView.setOtpCompletionListener(pin -> listener.onConfirm(this, pin));
        MaterialButton maskButton = view.findViewById(R.id.maskButton);
        maskButton.setOnClickListener(v -> {
            boolean show = maskButton.getText().toString().equalsIgnoreCase(activity.getString(R.string.show));
            otpView.setMaskingChar(show ? null : "\u25CF");
            maskButton.setText(show ? R.string.hide : R.string.show);
        });
        View cancel = view.findViewById(R.id.cancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(v -> listener.onCancel(this));
        setCancelable(false);
        setContentView(view);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public PinDialog setListener(PinListener listener) {
        this.listener = listener;
        return this;
    }

    public interface PinListener {
        void onConfirm(PinDialog dialog, String pin);

        void onCancel(PinDialog dialog);
    }
}
