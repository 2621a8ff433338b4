package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rpulsaonline.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

import app.config.AppStore;
import app.config.Login;
import utils.ApiClient;

public class TransactionPage extends Fragment {

    private final String type;
    private final Login dateFilter;
    private final ResponseListener listener;
    private final ArrayList<JSONObject> items = new ArrayList<>();
    private final RowAdapter adapter = new RowAdapter();
    private View rootView;
    private int page = 1, pages;
    private boolean loading;

    public TransactionPage(String type, Login dateFilter, ResponseListener listener) {
        this.type = type;
        this.dateFilter = dateFilter;
        this.listener = listener;
    }

    private void load() {
        loading = true;
        rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        AppStore store = AppStore.getInstance(requireContext());
        Map<String, String> params = store.buildRequestParams();
        if (!type.equals("all")) {
            params.put("requests[balance_history][type]", type);
        }
        if (!dateFilter.getFromDate().isEmpty()) {
            params.put("requests[balance_history][dari_tanggal]", dateFilter.getFromDate());
        }
        if (!dateFilter.getToDate().isEmpty()) {
            params.put("requests[balance_history][ke_tanggal]", dateFilter.getToDate());
        }
        params.put("requests[balance_history][page]", String.valueOf(page));
        new ApiClient(requireActivity()).request(store.getApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        JSONObject history = json.getJSONObject("balance_history");
                        pages = history.getInt("pages");
                        JSONArray results = history.getJSONArray("results");
                        for (int i = 0; i < results.length(); i++) {
                            items.add(results.getJSONObject(i));
                            adapter.notifyItemInserted(items.size() - 1);
                        }
                    } else {
                        if (page > 1) {
                            page--;
                        }
                        showError(json.getString("message"));
                    }
                } catch (JSONException e) {
                    showError(e.getMessage());
                }
                done();
            }

            @Override
            public void onError(String error) {
                if (page > 1) {
                    page--;
                }
                showError(error);
                done();
            }
        });
    }

    private void done() {
        loading = false;
        if (rootView != null) {
            rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
            rootView.findViewById(R.id.layoutInfo).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private void showError(String message) {
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.transaction_page, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (!loading && page < pages && !view.canScrollVertically(1)) {
                    page++;
                    load();
                }
            }
        });
        if (!loading) {
            if (items.isEmpty()) {
                load();
            } else {
                done();
            }
        }
        return rootView;
    }

    public interface ResponseListener {
        void onResponse(String response);
    }

    private class RowAdapter extends RecyclerView.Adapter<RowHolder> {

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_page_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            JSONObject item = items.get(position);
            holder.description.setText(item.optString("description"));
            holder.date.setText(item.optString("date"));
            holder.amount.setText(item.optString("amount_str"));
            holder.amount.setTextColor(holder.amount.getContext().getResources().getColor(
                    item.optString("type").equals("debet") ? android.R.color.holo_red_dark : android.R.color.holo_green_dark));
            holder.balance.setText(item.optString("balance_str"));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView description, date, amount, balance;

        RowHolder(View view) {
            super(view);
            description = view.findViewById(R.id.description);
            date = view.findViewById(R.id.date);
            amount = view.findViewById(R.id.amount);
            balance = view.findViewById(R.id.balance);
        }
    }
}
