/*
 * Lists sales packages. Each row shows the package title, the duration and the price, all taken
 * from the first CouldTypeBean of either the CNY or the USD list, chosen by mIsZH. When mIsActive
 * is "0" and that entry's canBeGift is "1", the price and currency icon are replaced by a free
 * label. Pay taps are forwarded with the row position to the listener set through
 * setOnItemPayClickListener.
 */
package com.xc.hdscreen.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.bean.CouldTypeBean;
import com.xc.hdscreen.bean.OrderItem;

import java.util.List;

public class OrderListAdapter extends BaseAdapter {

    private Context ctx;
    private List<OrderItem> datas;
    public boolean mIsZH;
    private String mIsActive;
    /**
     * A scratch field, overwritten on each bind, that holds the price list of the row bound last.
     */
    private List<CouldTypeBean> couldTypeBeanList;
    private OnItemPayClickListener onItemPayClickListener;

    public OrderListAdapter(Context ctx, List<OrderItem> datas, boolean isZH, String isActive) {
        this.ctx = ctx;
        this.datas = datas;
        this.mIsZH = isZH;
        this.mIsActive = isActive;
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(ctx, R.layout.order_adapter_item_layout, null);
            viewHolder.orderDay = (TextView) convertView.findViewById(R.id.order_day);
            viewHolder.orderPay = (TextView) convertView.findViewById(R.id.order_pay);
            viewHolder.orderPrice = (TextView) convertView.findViewById(R.id.order_price);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.orderDay.setTag(position);
        viewHolder.orderPay.setTag(position);
        viewHolder.orderPrice.setTag(position);

        // The currency icon is set here and may be cleared again by the gift check below.
        if (mIsZH) {
            couldTypeBeanList = datas.get(position).getCouldTypeCNYList();
            viewHolder.orderPay.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.moneyicon3x), null, null, null);
        } else {
            couldTypeBeanList = datas.get(position).getCouldTypeUSDList();
            viewHolder.orderPay.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.dollar), null, null, null);
        }
        viewHolder.orderDay.setText(datas.get(position).getSalesPackageTitle());
        // Only index 0 is read, so every item needs at least one entry in the chosen currency
        // list.
        viewHolder.orderPrice.setText(String.format(ctx.getString(R.string.service_day), couldTypeBeanList.get(0).getDuration()));
        // mIsActive must not be null, since equals is called on it.
        if (mIsActive.equals("0") && couldTypeBeanList.get(0).getCanBeGift().equals("1")) {
            viewHolder.orderPay.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            viewHolder.orderPay.setText(R.string.send_free);
        } else {
            viewHolder.orderPay.setText(couldTypeBeanList.get(0).getPrice());
        }
        // The position comes from the tag written on this bind. Taps are ignored until a listener
        // is registered.
        viewHolder.orderPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                if (onItemPayClickListener != null) {
                    onItemPayClickListener.onItemPayClick(v, position);
                }
            }
        });
        return convertView;
    }

    public void setOnItemPayClickListener(OnItemPayClickListener onItemPayClickListener) {
        this.onItemPayClickListener = onItemPayClickListener;
    }

    /**
     * Receives the tapped pay view and its row position, which indexes the list passed to the
     * constructor.
     */
    public interface OnItemPayClickListener {
        void onItemPayClick(View view, int position);
    }

    private class ViewHolder {
        TextView orderDay;
        TextView orderPay;
        TextView orderPrice;
    }
}
