package app.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

public class ProviderPagerAdapter extends FragmentStateAdapter {

    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<String> providerIds = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();

    public ProviderPagerAdapter(FragmentActivity activity) {
        super(activity);
    }

    public void addFragment(Fragment fragment, String providerId, String title) {
        fragments.add(fragment);
        providerIds.add(providerId);
        titles.add(title);
        notifyItemInserted(fragments.size() - 1);
    }

    public String getPageTitle(int position) {
        return titles.get(position);
    }

    public String getProviderId(int position) {
        return providerIds.get(position);
    }

    @Override
    public Fragment createFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }
}
