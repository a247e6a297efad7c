/*
 * Shows demo devices as cards with a name, play count and type. Each card's picture is a JPEG
 * named after the device in /p2p/demoimg/ on external storage, falling back to a default drawable
 * when that file is missing. VR devices show the picture in a circular view, and other devices
 * show it as a rounded background. Tapping a card starts the demonstration screen with the device
 * name and its VR flag.
 */
package com.xc.hdscreen.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.bean.DemoInfo;
import com.xc.hdscreen.ui.views.CircleImageView;
import com.xc.hdscreen.utils.ImageUtil;

import java.io.File;
import java.util.List;

public class DemoAdapter extends BaseAdapter {
    private Context ctx;
    private List<DemoInfo> datas;

    public DemoAdapter(Context ctx, List<DemoInfo> datas) {
        this.ctx = ctx;
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        // Unlike the other adapters, this returns the DemoInfo itself.
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(ctx, R.layout.demo_adapter_item_layout, null);
            viewHolder.bgImage = (ImageView) convertView.findViewById(R.id.background_img);
            viewHolder.deviceName = (TextView) convertView.findViewById(R.id.demodevice_name);
            viewHolder.itemParent = (RelativeLayout) convertView.findViewById(R.id.item_parent);
            viewHolder.playNum = (TextView) convertView.findViewById(R.id.play_num);
            viewHolder.deviceType = (TextView) convertView.findViewById(R.id.device_type);
            viewHolder.vrLin = (RelativeLayout) convertView.findViewById(R.id.vrLin);
            viewHolder.cirImg = (CircleImageView) convertView.findViewById(R.id.vrdeviceBg);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The click handler reads the position from this tag, so it is refreshed on every bind of
        // a recycled row.
        viewHolder.itemParent.setTag(position);
        // For example, a device named "Lobby" maps to <external storage>/p2p/demoimg/Lobby.jpeg.
        String path = Environment.getExternalStorageDirectory()
                + "/p2p/demoimg/"
                + datas.get(position).getDevice_name()
                + ".jpeg";
        File mFile = new File(path);
        Bitmap bitmap = null;
        // The file is decoded on the calling thread at full size on every bind; a missing file
        // leaves bitmap null so the default image is used.
        if (mFile.exists()) {
            bitmap = BitmapFactory.decodeFile(path);
        }
        // VR and non-VR rows share one layout. Each branch hides the other's view, so a recycled
        // row never shows both.
        if (datas.get(position).isVr()) {
            viewHolder.bgImage.setVisibility(View.GONE);
            viewHolder.vrLin.setVisibility(View.VISIBLE);
            if (bitmap != null) {
                viewHolder.cirImg.setImageBitmap(bitmap);
            } else {
                viewHolder.cirImg.setImageResource(R.drawable.demo_bg_default);
            }
        } else {
            viewHolder.vrLin.setVisibility(View.GONE);
            viewHolder.bgImage.setVisibility(View.VISIBLE);
            if (bitmap != null) {
                // A 30-pixel corner radius is applied. The rounded bitmap is set as the
                // background, while the fallback uses setImageResource. Each branch clears the
                // other so a recycled view does not show both an old background and a new image.
                viewHolder.bgImage.setImageDrawable(null);
                viewHolder.bgImage.setBackgroundDrawable(ImageUtil.getRounddedCornerBitmap(bitmap, 30));
            } else {
                viewHolder.bgImage.setBackgroundDrawable(null);
                viewHolder.bgImage.setImageResource(R.drawable.demo_bg_default);
            }
        }

        viewHolder.deviceName.setText(datas.get(position).getDevice_name());
        // getNum is passed straight to setText. If it returns an int, Android treats it as a
        // string resource id rather than as text.
        viewHolder.playNum.setText(datas.get(position).getNum());
        viewHolder.deviceType.setText(datas.get(position).getDeviceType());
        viewHolder.itemParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int p = (int) v.getTag();
                // Checks the tag against the current list size before looking up the device.
                if (p >= 0 && p < datas.size()) {
                    Action.startDemostrationActivity(ctx, datas.get(p).getDevice_name(), datas.get(p).isVr());
                }
            }
        });

        return convertView;
    }

    private class ViewHolder {
        ImageView bgImage;
        TextView deviceName;
        RelativeLayout itemParent;
        TextView deviceType;
        TextView playNum;
        RelativeLayout vrLin;
        CircleImageView cirImg;
    }
}
