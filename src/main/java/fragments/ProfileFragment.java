package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rpulsaonline.app.R;

import app.config.Account;

public class ProfileFragment extends Fragment {

    private Account account;
    private View rootView;

    public void showAccount(Account account) {
        this.account = account;
        if (rootView == null) {
            return;
        }
        ((TextView) rootView.findViewById(R.id.username)).setText(account.getUsername());
        ((TextView) rootView.findViewById(R.id.name)).setText(account.getName());
        ((TextView) rootView.findViewById(R.id.email)).setText(account.getEmail());
        ((TextView) rootView.findViewById(R.id.phoneNumber)).setText(account.getPhone());
        ((TextView) rootView.findViewById(R.id.address)).setText(account.getAddress());
        ((TextView) rootView.findViewById(R.id.date)).setText(account.getRegDate());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.profile_fragment, container, false);
        if (account != null) {
            showAccount(account);
        }
        return rootView;
    }
}
