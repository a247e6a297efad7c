/*
 * Lists purchased cloud-storage devices. Each row shows an icon chosen from the device model, the
 * device name and the formatted end time. A tap on the service label opens the service screen with
 * an EqupInfo built from the row's model and id, and a tap on the row opens cloud video for that
 * device id. Rows are recycled through ViewHolder, and the row position travels in view tags.
 */
package com.xc.hdscreen.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.bean.CloudDevcieBean;
import com.xc.hdscreen.bean.EqupInfo;
import com.xc.hdscreen.utils.FileUtil;
import com.xc.hdscreen.utils.LogUtil;

import java.util.List;

/**
 * 已购买的设备列表
 */

public class CloudDeviceAdapter extends BaseAdapter {

    private Context context;
    private List<CloudDevcieBean> datas;


    public CloudDeviceAdapter(Context context, List<CloudDevcieBean> data) {
        this.context = context;
        this.datas = data;
        LogUtil.e("CloudVideoAdapter==datas", String.valueOf(datas));


    }


    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the CloudDevcieBean.
        return position;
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_cloud_device, null);
            holder.deviceItem = (LinearLayout) convertView.findViewById(R.id.device_item);
            holder.deviceImg = (ImageView) convertView.findViewById(R.id.device_img);
            holder.deviceName = (TextView) convertView.findViewById(R.id.device_name);
            holder.deviceTime = (TextView) convertView.findViewById(R.id.device_time);
            holder.toService = (TextView) convertView.findViewById(R.id.to_service);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // bind on every call so recycled rows show the current device
        if (datas.get(position).getDevice_model() != null) {
            // Checking the first three characters with startsWith also works for a model of fewer
            // than 3 characters.
            LogUtil.e("CloudDeviceAdapter==ipc==", datas.get(position).getDevice_model());
            // IPC_5 gets the fish icon, any other model starting with IPC gets the IPC icon, and
            // every other non-null model gets the NVR icon; a null model leaves the icon
            // unchanged.
            if (datas.get(position).getDevice_model().startsWith("IPC")) {
                if ("IPC_5".equals(datas.get(position).getDevice_model())) {
                    holder.deviceImg.setImageResource(R.drawable.fish_detail);
                } else {
                    holder.deviceImg.setImageResource(R.drawable.ipc_detail);
                }
            } else {
                holder.deviceImg.setImageResource(R.drawable.nvr_detail);
            }
        }

        holder.deviceName.setText(datas.get(position).getDevice_name());
        // The end time is passed through FileUtil.timedate for display.
        holder.deviceTime.setText(FileUtil.timedate(datas.get(position).getEnd_time()));
        holder.toService.setTag(position);
        holder.deviceItem.setTag(position);
        holder.toService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the position bound last, so a recycled row opens the device it
                // shows now.
                int p = (int) v.getTag();
                EqupInfo equpInfo = new EqupInfo();
                equpInfo.setEquoModle(datas.get(p).device_model);
                // Sets cloud storage use to the string 1 before the service screen starts.
                equpInfo.setUseCloudStorage("1");
                equpInfo.setEqupId(datas.get(p).getDevice_id());
                Action.startServiceActivity(context, equpInfo);
            }
        });

        holder.deviceItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int p= (int) v.getTag();
                Action.startCloudVideoActivity(context, datas.get(p).getDevice_id());
            }
        });

        return convertView;
    }

    class ViewHolder {
        LinearLayout deviceItem;
        TextView deviceName, deviceTime, toService;
        ImageView deviceImg;
    }

}
