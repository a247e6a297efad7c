/*
 * Adapter listing Wi-Fi scan results, each row showing the SSID and a signal-strength icon. With
 * startMode 1 the row shows a device icon; any other mode shows a lock icon for networks whose
 * capabilities mention WPA2, WPA or WEP.
 */
package com.xc.hdscreen.ui.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;

import java.util.List;

public class WifiChooseAdapter extends BaseAdapter
{
    private Context ctx;

    private List<ScanResult> data;
    private int startMode = 1;

    public WifiChooseAdapter(Context ctx, List<ScanResult> composeDatas,int startMode)
    {
        this.ctx = ctx;
        this.data = composeDatas;
        this.startMode = startMode;
    }

    @Override
    public int getCount()
    {
        // A null list is shown as empty.
        return data==null?0:data.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the position, not the ScanResult.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent)
    {
        // The row is inflated only when there is no recycled view; child views are looked up on
        // every bind.
        if (view == null)
        {
            view = View.inflate(ctx,R.layout.choose_wifi_item, null);
        }
        TextView wifiName = (TextView) view.findViewById(R.id.wifi_name);
        ImageView wifiStrong = (ImageView) view.findViewById(R.id.wifistrong);
        ImageView isLock = (ImageView) view.findViewById(R.id.isLock);
        ImageView localImg = (ImageView) view.findViewById(R.id.deviceImg);
        wifiName.setText(data.get(position).SSID);
        setStrongImg(wifiStrong,data.get(position).level);
        if (startMode == 1){//模式1显示设备图标，隐藏加锁图标
            localImg.setVisibility(View.VISIBLE);
            isLock.setVisibility(View.GONE);
        }else {
            localImg.setVisibility(View.GONE);
            if (isLock(data.get(position).capabilities).equals("OPEN")){
                isLock.setVisibility(View.GONE);
            }else {
                isLock.setVisibility(View.VISIBLE);
            }
        }
        System.out.print("wifi level is "+data.get(position).level);
        return view;
    }

    private void setStrongImg(ImageView img,int lever){
        // Level is compared in dBm: above -55 is strong, above -85 is medium (for example -70),
        // and anything lower is weak.
        if (lever > -55){
            img.setImageResource(R.drawable.icon_wifi_power);
        }else if(lever > -85){
            img.setImageResource(R.drawable.icon_wifi_medium);
        }else {
            img.setImageResource(R.drawable.icon_wifi_weak);
        }
    }

    /**
     * Returns the label of the first match; WPA2 is checked before WPA because "WPA2" also
     * contains "WPA", and a string with none of the three gives "OPEN".
     */
    private String isLock(String wifiType)
    {
        String type = "";
        if (wifiType.contains("WPA2"))
        {
            type = "WPA2-PSK";
        }
        else if (wifiType.contains("WPA"))
        {
            type = "WPA-PSK";
        }
        else if (wifiType.contains("WEP"))
        {
            type = "WEP";
        }
        else
        {
            type = "OPEN";
        }
        return type;
    }
}
