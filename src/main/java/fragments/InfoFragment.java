package fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.rpulsaonline.app.R;

import org.json.JSONObject;

import java.util.Iterator;

import app.config.AppStore;

public class InfoFragment extends Fragment {

    private final AppStore store;
    private JSONObject banks, operationalTime, tos;
    private long minAmount, maxAmount, fee;
    private String amountLimit, accountLimit;
    private View rootView;

    public InfoFragment(Activity activity) {
        this.store = AppStore.getInstance(activity);
    }

    public void setBanks(JSONObject banks) {
        this.banks = banks;
    }

    public void setMinAmount(long minAmount) {
        this.minAmount = minAmount;
    }

    public void setMaxAmount(long maxAmount) {
        this.maxAmount = maxAmount;
    }

    public void setFee(long fee) {
        this.fee = fee;
    }

    public void setAmountLimit(String amountLimit) {
        this.amountLimit = amountLimit;
    }

    public void setAccountLimit(String accountLimit) {
        this.accountLimit = accountLimit;
    }

    public void setOperationalTime(JSONObject operationalTime) {
        this.operationalTime = operationalTime;
    }

    public void setTos(JSONObject tos) {
        this.tos = tos;
    }

    public void refreshView() {
        if (rootView == null || banks == null) {
            return;
        }
        StringBuilder text = new StringBuilder()
                .append("Minimal transfer: ").append(store.formatCurrency(minAmount))
                .append("\nMaksimal transfer: ").append(store.formatCurrency(maxAmount))
                .append("\nBiaya layanan: ").append(store.formatCurrency(fee))
                .append("\nBatas nominal: ").append(amountLimit)
                .append("\nBatas rekening: ").append(accountLimit)
                .append("\n\nJam operasional:");
        for (Iterator<String> keys = operationalTime.keys(); keys.hasNext(); ) {
            String key = keys.next();
            text.append('\n').append(key).append(": ").append(operationalTime.opt(key));
        }
        text.append("\n\nBank:");
        for (Iterator<String> keys = banks.keys(); keys.hasNext(); ) {
            JSONObject bank = banks.optJSONObject(keys.next());
            if (bank != null) {
                text.append('\n').append(bank.optString("name"))
                        .append(": ").append(store.formatCurrency(bank.optLong("fee") + fee))
                        .append(" (").append(bank.optString("status")).append(')');
            }
        }
        ((TextView) rootView.findViewById(R.id.info)).setText(text);
        ((TextView) rootView.findViewById(R.id.title)).setText(tos.optString("title"));
        ((TextView) rootView.findViewById(R.id.content)).setText(
                HtmlCompat.fromHtml(tos.optString("content"), HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.info_fragment, container, false);
        refreshView();
        return rootView;
    }
}
