/*
 * Shows saved login history strings, each with a delete icon, and passes taps to a caller-supplied
 * listener. A tap on the delete icon calls delHistory with the row position, and a tap anywhere
 * else on the row calls clickItem. The adapter never changes the list itself; the caller edits it
 * and refreshes the view. Both listeners are attached once per inflated row and read the current
 * position from the delete icon's tag.
 */
package com.xc.hdscreen.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.utils.LogUtil;

import java.util.List;

public class DelLoginHistoryAdapter extends BaseAdapter {

    private List<String> histories;
    private Context ctx;
    private DelHistoryListener listener;
    public DelLoginHistoryAdapter(Context ctx2, List<String> mAutoCompleteList, DelHistoryListener listener2) {
        this.ctx = ctx2;
        this.histories = mAutoCompleteList;
        this.listener = listener2;

    }
    @Override
    public int getCount() {
        LogUtil.debugLog("##DelLoginHistoryAdapter  histories"+(histories == null ? 0 : histories.size()));
        return histories == null ? 0 : histories.size();
    }
    @Override
    public Object getItem(int position) {
        // Returns the boxed position rather than the history string.
        return position;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LogUtil.debugLog("#123DelLoginHistoryAdapter  start....");
        View view;
        final ViewHolder viewHolder;
        if (convertView != null) {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        } else {
            viewHolder = new ViewHolder();
            view = View.inflate(ctx, R.layout.del_history_item, null);
            viewHolder.localeText = (TextView) view.findViewById(R.id.str);
            viewHolder.delImg = (ImageView) view.findViewById(R.id.del);
            // Attached only when the row is inflated. The position comes from the tag that each
            // bind refreshes, so a recycled row reports its current position.
            viewHolder.delImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int p = (Integer) view.getTag();
                    // A null listener makes both taps do nothing.
                    if (listener != null) {
                        listener.delHistory(p);
                    }
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row keeps no tag of its own with the position; it reads the one stored
                    // on its delete icon.
                    int p = (Integer) view.findViewById(R.id.del) .getTag(); 
                    if (listener != null) {
                        listener.clickItem(p);
                    }
                }
            });
            view.setTag(viewHolder);
        }
        // Must run on every bind, because both click handlers depend on this tag.
        viewHolder.delImg.setTag(position);
        viewHolder.localeText.setText(histories.get(position));
        return view;
    }
      
    public interface DelHistoryListener {
        public void delHistory(int position);
        public void clickItem(int position);
    }
    class ViewHolder {
        ImageView delImg;
        TextView localeText;
    }
}
