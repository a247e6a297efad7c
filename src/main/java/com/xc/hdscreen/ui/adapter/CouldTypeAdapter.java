/*
 * Backs a list of CouldTypeBean plans, one row per plan showing its duration through the
 * service_day format and its price. A tap reports the row's position to the single
 * OnItemTypeClickListener, if one is set. Rows are inflated once and then reused, and a null list
 * gives no rows.
 */
package com.xc.hdscreen.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.bean.CouldTypeBean;

import java.util.List;

/**
 * The plans of one cloud-storage package, one row each with its duration and price.
 */
public class CouldTypeAdapter extends BaseAdapter {

    private Context ctx;
    private List<CouldTypeBean> datas;
    private OnItemTypeClickListener onItemTypeClickListener;

    public CouldTypeAdapter(Context ctx, List<CouldTypeBean> datas) {
        this.ctx = ctx;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id changes whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(ctx, R.layout.item_could_type_plan, null);
        }
        CouldTypeBean plan = datas.get(position);
        ((TextView) convertView.findViewById(R.id.could_type_duration))
                .setText(String.format(ctx.getString(R.string.service_day), plan.getDuration()));
        ((TextView) convertView.findViewById(R.id.could_type_price)).setText(plan.getPrice());
        // The row reads its position from the tag, so a recycled row reports the plan it shows.
        convertView.setTag(position);
        // A new listener is set on each bind. It reads the listener field at tap time, so a
        // listener set after the rows are shown still receives taps.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemTypeClickListener != null) {
                    onItemTypeClickListener.onItemTypeClick(v, (Integer) v.getTag());
                }
            }
        });
        return convertView;
    }

    public void setOnItemTypeClickListener(OnItemTypeClickListener onItemTypeClickListener) {
        this.onItemTypeClickListener = onItemTypeClickListener;
    }

    /**
     * The callback receives the tapped row view and the index of its plan in the list.
     */
    public interface OnItemTypeClickListener {
        void onItemTypeClick(View view, int position);
    }
}
