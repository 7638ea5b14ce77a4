/*
 * Shows Configure entries as key/value rows, putting a group heading and a legend line above the
 * first row of each run of equal group names. Each row compares its group name only with the row
 * before it, so entries of one group must be adjacent in the list. getView caches the four text
 * views in a ViewHolder and rebinds text and visibility on every call.
 */
package com.quarevan.cheshishangcheng.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quarevan.cheshishangcheng.R;
import com.quarevan.cheshishangcheng.entity.Configure;

import java.util.List;

public class ConfigAdapter extends BaseAdapter {
    /**
     * May be null. getCount and getView both treat a null or empty list as zero rows.
     */
    private List<Configure> list = null;
    private Context context;

    public ConfigAdapter(List<Configure> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (list != null && !list.isEmpty()) {
            count = list.size();
        } else {
            count = 0;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Always null, so callers must read entries from their own list.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_configure, null);
            holder.txt_key = (TextView) convertView.findViewById(R.id.txt_configure_key);
            holder.txt_value = (TextView) convertView.findViewById(R.id.txt_configure_value);
            holder.txt_name = (TextView) convertView.findViewById(R.id.catalog);
            holder.txt_nameRight = (TextView) convertView.findViewById(R.id.catalogRight);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (list != null && !list.isEmpty()) {
            Configure configure = list.get(position);

            // Show the group header only on the first item of each group
            if (position == 0) {
                holder.txt_name.setVisibility(View.VISIBLE);
                holder.txt_name.setText(configure.getGroupName());
                holder.txt_nameRight.setVisibility(View.VISIBLE);
                // This legend text is duplicated in the branch below, so a change to one must be
                // made to both.
                holder.txt_nameRight.setText( "\u25CF" + "标配" + "  " + "\u25CB" + "选配" + "  " + "-" + "无");
            } else {
                // For group names A, A, B the heading shows at positions 0 and 2 and is hidden at
                // 1. equals is called on the current entry's name, so a null name there throws.
                String groupName = list.get(position - 1).getGroupName();
                if (configure.getGroupName().equals(groupName)) {
                    // Visibility is set in both branches because a recycled row may still carry
                    // the other state.
                    holder.txt_name.setVisibility(View.GONE);
                    holder.txt_nameRight.setVisibility(View.GONE);
                } else {
                    holder.txt_name.setVisibility(View.VISIBLE);
                    holder.txt_name.setText(configure.getGroupName());
                    holder.txt_nameRight.setVisibility(View.VISIBLE);
                    holder.txt_nameRight.setText( "\u25CF" + "标配" + "  " + "\u25CB" + "选配" + "  " + "-" + "无");
                }
            }

            holder.txt_key.setText(list.get(position).getConfig_key());
            holder.txt_value.setText(list.get(position).getConfig_value());
        }
        return convertView;
    }

    class ViewHolder {
        TextView txt_key;
        TextView txt_value;
        TextView txt_name;
        TextView txt_nameRight;
    }

}
