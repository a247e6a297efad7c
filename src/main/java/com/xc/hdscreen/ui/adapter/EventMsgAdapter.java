/*
 * Binds EventMsg records to swipeable rows that show a picture, the device name (or its id) and
 * the creation date. Tapping the row content opens EventDetailActivity for that record. Tapping
 * the delete action opens a confirmation dialog. Confirming passes a one-element list to
 * DeviceControllerManager.delEventMsg. Because rows are recycled, getView writes the row's current
 * position into the tags of the name and delete views on every bind, and the click listeners,
 * which are attached once per inflated row, read the position back from those tags. The single
 * dialog field is shared by all rows.
 */
package com.xc.hdscreen.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.bean.EventMsg;
import com.xc.hdscreen.manage.DeviceControllerManager;
import com.xc.hdscreen.ui.activity.EventDetailActivity;
import com.xc.hdscreen.ui.dialog.LogoutDialog;
import com.xc.hdscreen.view.SwipeMenuLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventMsgAdapter extends BaseAdapter {
    private Context context;
    private List<EventMsg> datas;
    private LogoutDialog dialog;

    public EventMsgAdapter(Context context, List<EventMsg> datas) {
        this.context = context;
        this.datas = datas;
    }

    /**
     * Builds a new dialog only when none is showing; if one is already up, that dialog and the
     * position it captured stay in use. Nothing is built when the position is out of range, so the
     * field keeps its previous value, which may be null. The confirm handler checks the bounds
     * again because the list can change between opening the dialog and tapping it.
     */
    private void createDialog(final int position){
        if(datas!=null && datas.size()>position) {
            if (dialog == null || !dialog.isShowing()) {
                dialog = new LogoutDialog(context);
                dialog.setAlertContent(context.getString(R.string.del_tips));
                dialog.setSure(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (datas!=null && datas.size() > position) {
                        EventMsg em = datas.get(position);
                        if (em != null) {
                            List<EventMsg> list = new ArrayList<>();
                            list.add(em);
                            // Deletion is requested only when the host is a BaseActivity, because
                            // the progress dialog comes from it. Any other context, or a null
                            // record, just closes the dialog. The record is not removed from datas
                            // here.
                            if (context instanceof BaseActivity) {
                                dialog.dismiss();
                                ((BaseActivity) context).showProgressDialog();
                                DeviceControllerManager.getInstance().delEventMsg(list);
                                return;
                            }
                        }
                        dialog.dismiss();
                    } else {
                        dialog.dismiss();
                    }
                    }
                });
            }
        }
    }

    @Override
    public int getCount() {
        // A null list yields zero rows.
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder myHolder;
        View view = convertView;
        if (view == null) {
            myHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.event_msg_item, null);
            myHolder.swipemenulayout = (SwipeMenuLayout) view.findViewById(R.id.swipemenulayout);
            myHolder.group_content = (LinearLayout) view.findViewById(R.id.group_content);
            myHolder.img = (ImageView) view.findViewById(R.id.img);
            myHolder.name = (TextView) view.findViewById(R.id.name);
            myHolder.time = (TextView) view.findViewById(R.id.time);
            myHolder.value = (TextView) view.findViewById(R.id.content_text);
            myHolder.del = (TextView) view.findViewById(R.id.del_text);
            view.setTag(myHolder);

            // These listeners are created only for newly inflated rows and outlive the position
            // they were first bound to, so they read the position from tags instead of capturing
            // it.
            myHolder.group_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // v is group_content. findViewById searches its subtree for the name view,
                    // whose tag holds the position written on each bind.
                    View targetView = v.findViewById(R.id.name);
                    if (targetView != null && targetView.getTag() != null){
                        int position = (Integer) targetView.getTag();
                        EventDetailActivity.start(context, datas.get(position));
                    }
                }
            });
            // 为删除按钮设置事件
            myHolder.del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null && v.getTag() instanceof Integer) {
                        int position = (Integer) v.getTag();
                        createDialog(position);
                        // The dialog may be null if the first bounds check failed. The swipe menu
                        // is closed before showing the dialog so the row returns to its resting
                        // state.
                        if (dialog != null){
                            ViewParent vp = v.getParent();
                            if (vp != null){
                                // The menu is closed only when the delete view's direct parent is
                                // the SwipeMenuLayout.
                                if (vp instanceof SwipeMenuLayout){
                                    ((SwipeMenuLayout)vp).smoothClose();
                                }
                                dialog.show();
                            }
                        }
                    }
                }
            });

        } else {
            myHolder = (ViewHolder) view.getTag();
        }

        // Tags are rewritten on every bind, whether the row is new or recycled.
        myHolder.name.setTag(position);
        myHolder.del.setTag(position);
        EventMsg msg = datas.get(position);
        if (msg != null) {
            Glide.with(context).load(msg.getPic()).into(myHolder.img);
            // If both the name and the id are empty, the text is left as set by the row's previous
            // use.
            if (!TextUtils.isEmpty(msg.getDevice_name()))
                myHolder.name.setText(msg.getDevice_name());
            else if (!TextUtils.isEmpty(msg.getDevice_id()))
                myHolder.name.setText(msg.getDevice_id());

            if (!TextUtils.isEmpty(msg.getCreate_time())) {
                try {
                    // create_time is read as epoch milliseconds, e.g. "86400000" is one day after
                    // the epoch. It is formatted as a default-locale date. A non-numeric value is
                    // caught, and the time text is left unchanged.
                    long time = Long.valueOf(msg.getCreate_time());
                    String day = SimpleDateFormat.getDateInstance().format(new Date(time));
                    myHolder.time.setText(day);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return view;
    }

    class ViewHolder {
        SwipeMenuLayout swipemenulayout;
        LinearLayout group_content;
        ImageView img;
        TextView name;
        TextView time;
        TextView value;
        TextView del;
    }
}
