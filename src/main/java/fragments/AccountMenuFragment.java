package fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rpulsaonline.app.R;
import com.w38s.SettingsActivity;

import org.json.JSONArray;

import adapters.MenuAdapter;
import app.config.Account;
import app.config.AppStore;
import app.config.MenuItem2;

public class AccountMenuFragment extends Fragment {

    private final Context context;
    private Account account;
    private String settings;
    private String balanceText;
    private int totalTrx;
    private int unreadCount;
    private JSONArray menuItems;
    private View rootView;

    public AccountMenuFragment(Context context) {
        this.context = context;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    public void setBalanceText(String balanceText) {
        this.balanceText = balanceText;
        bind();
    }

    public void setTotalTrx(int totalTrx) {
        this.totalTrx = totalTrx;
        bind();
    }

    public void setMenuItems(JSONArray menuItems) {
        this.menuItems = menuItems;
        bind();
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
        bind();
    }

    private void openSettings(View view) {
        context.startActivity(new Intent(context, SettingsActivity.class)
                .putExtra("account", account)
                .putExtra("settings", settings));
    }

    private void bind() {
        if (rootView == null || menuItems == null) {
            return;
        }
        ((TextView) rootView.findViewById(R.id.balance)).setText(balanceText);
        ((TextView) rootView.findViewById(R.id.transaction)).setText(totalTrx + " Transaksi");
        ((TextView) rootView.findViewById(R.id.notification)).setText(unreadCount + " Notifikasi belum dibaca");
        MenuAdapter adapter = new MenuAdapter(requireActivity());
        adapter.setItemClickListener(position -> AppStore.getInstance(context).openLink(adapter.getItem(position).getLink()));
        for (Object item : MenuItem2.fromJsonArray(menuItems)) {
            adapter.addItem((MenuItem2) item);
        }
        ((RecyclerView) rootView.findViewById(R.id.recyclerView)).setAdapter(adapter);
        rootView.findViewById(R.id.button).setOnClickListener(this::openSettings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.account_menu_fragment, container, false);
        ((RecyclerView) rootView.findViewById(R.id.recyclerView)).setLayoutManager(new LinearLayoutManager(context));
        bind();
        return rootView;
    }
}
