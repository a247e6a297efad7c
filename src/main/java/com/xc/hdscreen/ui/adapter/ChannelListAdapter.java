/*
 * Renders one row per channel and switches the rows between an alarm view and a rename view. Three
 * flags set through refresh methods pick what each row shows: mIsChangeName selects rename mode,
 * mInitStatue shows the edit icon on every row, and mGetDeviceSuccess reveals the alarm switch. A
 * tap on a row's status icon either asks ChannelNameOKListener to flip that channel's alarm or
 * opens the row's name editor. The confirm icon sends the typed name to the same listener, which
 * must be set with initChannelOK before any tap.
 */
package com.xc.hdscreen.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.bean.ChannelInfoEntity;
import com.xc.hdscreen.utils.LogUtil;

import java.util.List;

/**
 * 通道列表适配器
 */

public class ChannelListAdapter extends BaseAdapter {

    private Context ctx;
    private List<ChannelInfoEntity> data;
    private boolean mIsChangeName = false;
    private boolean mInitStatue = false;
    private boolean mGetDeviceSuccess = false;
    private ChannelNameOKListener mChannelNameOKListener;
    /**
     * Row whose name editor is open in rename mode. It starts at 0, so entering rename mode while
     * mInitStatue is false opens the first row.
     */
    private int editPosition;


    public ChannelListAdapter(Context ctx, List<ChannelInfoEntity> data) {
        this.ctx = ctx;
        this.data = data;
    }


    public void changeChannelName(boolean isChangeName) {
        this.mIsChangeName = isChangeName;
        notifyDataSetChanged();
    }

    public void changeChannelNameSuccess(boolean initStatue) {
        this.mInitStatue = initStatue;
        notifyDataSetChanged();
    }

    public void getDeviceInfoSuccess(boolean getDeviceInfo){
        this.mGetDeviceSuccess=getDeviceInfo;
        notifyDataSetChanged();
    }
    public void initChannelOK(ChannelNameOKListener channelNameOKListener) {
        this.mChannelNameOKListener = channelNameOKListener;
    }


    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the ChannelInfoEntity.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(ctx, R.layout.channel_list_adapter_layout, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        final ViewHolder finalHolder = holder;
        // Positions are stored on the views so the click listeners act on the row bound now, not
        // the one first inflated.
        holder.deviceChannelStatus.setTag(position);
        holder.completeChannelName.setTag(position);

        holder.channelName.setText(data.get(position).getChannel_name());
        if (!mIsChangeName) {
            holder.changeChannelName.setVisibility(View.GONE);
            holder.changeMoveChannel.setVisibility(View.VISIBLE);
            // The alarm switch shows only after device info has loaded; its icon follows
            // alarm_open.
            if(mGetDeviceSuccess){
                holder.alarmTip.setVisibility(View.VISIBLE);
                holder.deviceChannelStatus.setVisibility(View.VISIBLE);
                holder.deviceChannelStatus.setImageResource(data.get(position).getAlarm_open() ? R.drawable.icon_you_nor : R.drawable.icon_zuo_nor);
            }else{
                holder.alarmTip.setVisibility(View.GONE);
                holder.deviceChannelStatus.setVisibility(View.GONE);
            }
        } else {

            holder.deviceChannelStatus.setVisibility(View.VISIBLE);

            // When mInitStatue is true, every row shows the edit icon and no editor is open.
            if (mInitStatue) {
                holder.alarmTip.setVisibility(View.GONE);
                holder.changeChannelName.setVisibility(View.GONE);
                holder.changeMoveChannel.setVisibility(View.VISIBLE);
                holder.deviceChannelStatus.setImageResource(R.drawable.icon_edit_3x);
            } else {
                if (editPosition == position) {
                    holder.changeMoveChannel.setVisibility(View.GONE);
                    holder.changeChannelName.setVisibility(View.VISIBLE);
                    // The editor starts out filled with the current name.
                    holder.inputChannelName.setText(data.get(position).getChannel_name());

                } else {
                    holder.alarmTip.setVisibility(View.GONE);
                    holder.changeChannelName.setVisibility(View.GONE);
                    holder.changeMoveChannel.setVisibility(View.VISIBLE);
                    holder.deviceChannelStatus.setImageResource(R.drawable.icon_edit_3x);
                }
            }
        }

        holder.deviceChannelStatus.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // editPosition is updated before the mode check, so a tap in rename mode selects
                // the row whose editor opens.
                editPosition = (int) v.getTag();
                if (!mIsChangeName) {
                    LogUtil.e("ChannelListAdapter", String.valueOf(editPosition));
                    // Sends the inverted alarm flag with the channel number; for example,
                    // alarm_open true sends false. The row changes only after the caller updates
                    // the data and refreshes.
                    mChannelNameOKListener.channelAlarm(data.get(editPosition).getAlarm_open() == true ? false : true, data.get(editPosition).getChannel());
                } else {
                    // Clearing mInitStatue and refreshing makes the row at editPosition show its
                    // editor while the other rows show their edit icons.
                    changeChannelNameSuccess(false);
                }

            }
        });

        holder.completeChannelName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int p = (int) v.getTag();
                // Reads from this row's own holder. The text is trimmed, so a blank entry arrives
                // as an empty string.
                String editChannelName = finalHolder.inputChannelName.getText().toString().trim();
                mChannelNameOKListener.setChannelName(data.get(p), editChannelName);
            }
        });

        return convertView;
    }

    public static class ViewHolder {
        View rootView;
        TextView channelName;
        TextView alarmTip;
        ImageView deviceChannelStatus;
        ImageView completeChannelName;
        LinearLayout changeMoveChannel;
        EditText inputChannelName;
        LinearLayout changeChannelName;

        public ViewHolder(View rootView) {

            this.rootView = rootView;
            this.channelName = (TextView) rootView.findViewById(R.id.channel_name);
            this.alarmTip = (TextView) rootView.findViewById(R.id.alarm_tip);
            this.deviceChannelStatus = (ImageView) rootView.findViewById(R.id.device_channel_status);
            this.completeChannelName = (ImageView) rootView.findViewById(R.id.complete_channel_name);
            this.changeMoveChannel = (LinearLayout) rootView.findViewById(R.id.change_move_channel);
            this.inputChannelName = (EditText) rootView.findViewById(R.id.input_channel_name);
            this.changeChannelName = (LinearLayout) rootView.findViewById(R.id.change_channel_name);
        }

    }

    public interface ChannelNameOKListener {
        void setChannelName(ChannelInfoEntity channel, String channelName);

        void channelAlarm(boolean alarmOpen, int channel);
    }

}
