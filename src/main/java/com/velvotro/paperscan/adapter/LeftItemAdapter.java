/*
 * Supplies rows for the settings screen's left menu list. Each row shows an ItemBean title and,
 * when isSelected is set, a highlighted background, a highlighted text color and a visible
 * divider. The four colors are resolved once in the constructor, and rows are recycled through a
 * ViewHolder stored in the view tag.
 */
package com.velvotro.paperscan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvotro.paperscan.R;
import com.velvotro.paperscan.utils.Validators;
import com.velvotro.paperscan.view.activity.SystemSettingActivity;

import java.util.List;

public class LeftItemAdapter extends BaseAdapter {

    private final Context context;
    private final List<SystemSettingActivity.ItemBean> data;
    private final LayoutInflater mLayoutInflater;
    private final int selectBgColor;
    private final int selectTextColor;
    private final int unselectBgColor;
    private final int unselectTextColor;

    public LeftItemAdapter(Context context, List<SystemSettingActivity.ItemBean> data) {
        this.context = context;
        this.data = data;
        mLayoutInflater = LayoutInflater.from(context);
        selectBgColor = context.getResources().getColor(R.color.color_e5f1ff);
        selectTextColor = context.getResources().getColor(R.color.color_ff0078ff);
        unselectBgColor = context.getResources().getColor(R.color.white);
        unselectTextColor = context.getResources().getColor(R.color.color_222222);
    }

    @Override
    public int getCount() {
        // A null or empty list gives zero rows, so getView is never asked for a position.
        return !Validators.isEmpty(this.data) ? this.data.size() : 0;
    }

    @Override
    public SystemSettingActivity.ItemBean getItem(int position) {
        // Returns null only when the list is null; a position outside the list still throws.
        return this.data != null ? this.data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its views are looked up once; a recycled row reuses the holder
        // from its tag.
        if (null == convertView) {
            convertView = mLayoutInflater.inflate(R.layout.system_setting_left_item, null);
            holder = new ViewHolder();
            holder.itemRl = convertView.findViewById(R.id.itemRl);
            holder.titleTv = convertView.findViewById(R.id.titleTv);
            holder.dividerView = convertView.findViewById(R.id.dividerView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        SystemSettingActivity.ItemBean itemBean = this.data.get(position);

        // Both branches set all three properties because a recycled row still carries the state of
        // the row it showed before.
        if (itemBean.isSelected) {
            holder.itemRl.setBackgroundColor(selectBgColor);
            holder.dividerView.setVisibility(View.VISIBLE);
            holder.titleTv.setTextColor(selectTextColor);
        } else {
            holder.itemRl.setBackgroundColor(unselectBgColor);
            holder.dividerView.setVisibility(View.GONE);
            holder.titleTv.setTextColor(unselectTextColor);
        }

        holder.titleTv.setText(itemBean.title);

        return convertView;
    }


    /**
     * Caches the row's views so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        RelativeLayout itemRl;
        TextView titleTv;
        View dividerView;
    }

}
