package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.util.ArrayList;

import app.config.Product;

public class FaqListAdapter extends BaseExpandableListAdapter {

    private final ArrayList<Product> items;

    public FaqListAdapter(ArrayList<Product> items) {
        this.items = items;
    }

    private static TextView inflate(View convertView, ViewGroup parent, int layout) {
        return (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Product getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return items.get(groupPosition).getContent();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView view = inflate(convertView, parent, android.R.layout.simple_expandable_list_item_1);
        view.setText(getGroup(groupPosition).getName());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView view = inflate(convertView, parent, android.R.layout.simple_list_item_1);
        view.setText(HtmlCompat.fromHtml(getChild(groupPosition, childPosition), HtmlCompat.FROM_HTML_MODE_LEGACY));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
