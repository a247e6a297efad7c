/*
 * Expandable list of RTSP devices for VideoDeviceListActivity, where group rows are devices and
 * child rows are the channels of types "3", "2", "DVR" and "NVR". Selection lives in chooseList,
 * which maps a group index to its chosen child indices, with -1 standing for the device itself.
 * clickPosition toggles entries, refusing a stream already listed in playings and any pick beyond
 * sixteen in total. getChooseDeviceList turns the selection into RtspDeviceInfo objects, one per
 * chosen channel. Group and child rows share one layout built by getView, which also shows edit
 * and delete buttons on the long-pressed group.
 */
package com.xc.hdscreen.ui.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.bean.ConnctInfo;
import com.xc.hdscreen.bean.RtspDeviceInfo;
import com.xc.hdscreen.ui.activity.VideoDeviceListActivity;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoDeviceExListAdapter extends BaseExpandableListAdapter {

    private VideoDeviceListActivity mContext;
    private List<RtspDeviceInfo> deviceList = new ArrayList<RtspDeviceInfo>();
    /**
     * Group whose status icon shows the alternate image, or -1 for none; toggled by
     * setExpanPosition.
     */
    private int expanTag = -1;
    private String selectUrl = "";
    private RtspDeviceInfo chooseItem;
    /**
     * Group row currently showing edit and delete buttons, or -1 for none.
     */
    private int LongPOS = -1;
    private static final int MAX_NUMBER = 16;
    /**
     * Key is the group index, value is the chosen child indices (or -1 for a device without
     * channels); the total count over all lists is capped at MAX_NUMBER.
     */
    private Map<Integer,List<Integer>> chooseList = new HashMap<>(MAX_NUMBER);
    /**
     * URLs already being played; null is replaced by an empty list so the contains check in
     * clickPosition needs no null test.
     */
    private List<String> playings;

    public VideoDeviceExListAdapter(VideoDeviceListActivity context,
                                    List<RtspDeviceInfo> list,List<String> playings) {
        super();
        this.mContext = context;
        this.deviceList = list;
        if(playings == null)
            this.playings = new ArrayList<>();
        else
            this.playings = playings;
    }

    /**
     * 是否被选中
     * @param group
     * @param child
     * @return
     */
    private boolean isChoose(int group,int child){
        // True only when the group has a non-null list holding the child; group rows ask with
        // child -1.
        if(chooseList.containsKey(group)){
            List<Integer> childs = chooseList.get(group);
            if(childs != null){
                if(childs.contains(child)){
                    return true;
                }else
                    return false;
            }else
                return false;
        }else{
            return false;
        }
    }

    /**
     * 获取选择设备数
     * @return
     */
    private int getChooseSize(){
        // Counts chosen entries, not groups: a device with three chosen channels adds 3.
        int result = 0;
        for(Map.Entry<Integer,List<Integer>> m:chooseList.entrySet()){
            result += m.getValue().size();
        }
        return result;
    }

    /**
     * 点击按钮
     * @param group
     * @param child
     */
    private void clickPosition(int group,int child){
        if(child == -1 && getChildrenCount(group) > 0)//有通道的设备只能点击通道，不能点击设备本身
            return;
        // playChannel is written on the shared list item so that toConnetcinfo builds the URL for
        // this channel; the value stays on the item afterwards.
        RtspDeviceInfo info = deviceList.get(group);
        if(info != null){//判断是否被使用
            info.playChannel = child;
            ConnctInfo info1 = info.toConnetcinfo();
            // A stream whose URL is already playing is refused with a toast before the selection
            // changes.
            if(info1 != null && playings.contains(info1.getUrlString())){
                ToastUtils.showToast(mContext,mContext.getResources().getString(R.string.device_isplay),Toast.LENGTH_SHORT);
                return;
            }
        }
        if(chooseList.containsKey(group)){
            List<Integer> childs = chooseList.get(group);
            if(childs != null){
                // A second click deselects: child -1 drops the whole group key, while a channel is
                // removed with Integer.valueOf so that List.remove(Object) runs rather than remove
                // by index.
                if(childs.contains(child)){
                    if(child == -1)
                        chooseList.remove(group);
                    else
                        childs.remove(Integer.valueOf(child));
                }else{
                    // Every add path checks the cap first; with 16 entries chosen, a new pick
                    // returns without redrawing.
                    if(getChooseSize()>=MAX_NUMBER)
                        return;
                    childs.add(child);
                }
            }else{
                if(getChooseSize()>=MAX_NUMBER)
                    return;
                List<Integer> childs1 = new ArrayList<>();
                childs1.add(child);
                chooseList.put(group,childs1);
            }
        }else{
            if(getChooseSize()>=MAX_NUMBER)
                return;
            List<Integer> childs = new ArrayList<>();
            childs.add(child);
            chooseList.put(group,childs);
        }
        notifyDataSetChanged();
    }

    public void setLongPassPos(int position) {
        LongPOS = position;
        notifyDataSetChanged();
    }

    /**
     * Entry point for a row click; childPos -1 means the group row itself.
     */
    public void setChooseItem(int pos,int childPos) {
        System.out.println("groupItem=========set=pos==" + pos);

        clickPosition(pos,childPos);
    }

    public List<RtspDeviceInfo> getChooseDeviceList(){
        List<RtspDeviceInfo> result = new ArrayList<>();
        // Iteration follows HashMap order, not group order; devices without channels are added as
        // the list item itself, and channel devices get one new copy per chosen index, so an NVR
        // with children {0, 2} yields two copies with playChannel 0 and 2.
        for(Map.Entry<Integer,List<Integer>> m:chooseList.entrySet()){
            RtspDeviceInfo info = deviceList.get(m.getKey());
          if(getChildrenCount(m.getKey()) == 0){
              result.add(info);
          }else{
              if(m.getValue() != null){
                  for(Integer i:m.getValue()){
                      RtspDeviceInfo rinfo = new RtspDeviceInfo();
                      rinfo.setDeviceChannels(info.getDeviceChannels());
                      rinfo.setDeviceIp(info.getDeviceIp());
                      rinfo.setDeviceName(info.getDeviceName());
                      rinfo.setDevicePort(info.getDevicePort());
                      rinfo.setDeviceType(info.getDeviceType());
                      rinfo.setUrl(info.getUrl());
                      rinfo.setUserName(info.getUserName());
                      rinfo.setUserPwd(info.getUserPwd());
                      rinfo.setUuid(info.getUuid());
                      if(info.getDeviceType().equals("3") || info.getDeviceType().equals("2") || info.getDeviceType().equals("NVR") || info.getDeviceType().equals("DVR"))
                            rinfo.playChannel = i;
                      else
                          rinfo.playChannel = -1;
                      result.add(rinfo);
                  }
              }
          }
        }
        LogUtil.debugLog("videodeviceexlistadapter##getchooseList result = %s",result.toString());
        return result;
    }

    public void setExpanPosition(int position) {
        // Only groups that have channels toggle; tapping the current group clears it back to -1.
        if(getChildrenCount(position) > 0){
            if (expanTag == position) {
                expanTag = -1;
            } else {
                expanTag = position;
            }
            notifyDataSetChanged();
        }
    }

    public RtspDeviceInfo getChooseDevice() {
        return chooseItem;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child is identified only by its index, returned boxed.
        return childPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        return getView(convertView, groupPosition, childPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Channel count for the multi-channel types, otherwise 0, so other devices appear as
        // groups without children.
        if(deviceList.get(groupPosition).getDeviceType().equals("3")
                                    || deviceList.get(groupPosition).getDeviceType().equals("2")
                                    || deviceList.get(groupPosition).getDeviceType().equals("DVR")
                                    || deviceList.get(groupPosition).getDeviceType().equals("NVR"))
            return deviceList.get(groupPosition).getDeviceChannels();
        else
            return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return deviceList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return deviceList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        return getView(convertView, groupPosition, -1);
    }

    private View getView(View convertView, final int position, final int childPos) {
        ViewHolder viewHolder = null;
        // Child rows hide the status image only when the view is first inflated; group rows set it
        // again below.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.item_direct_device_layout, null);
            viewHolder.statusImg = (ImageView) convertView.findViewById(R.id.ex_tag_img);
            viewHolder.deviceText = (TextView) convertView.findViewById(R.id.device_text);
            viewHolder.deviceTypeImg = (ImageView) convertView.findViewById(R.id.device_type_img);
            viewHolder.checkBoxImg = (ImageView) convertView.findViewById(R.id.checkbox_img);
            viewHolder.editor_button = (ImageView) convertView.findViewById(R.id.editor_button);
            viewHolder.del_button = (ImageView) convertView.findViewById(R.id.del_button);

            if(childPos != -1)
                viewHolder.statusImg.setVisibility(View.INVISIBLE);
            else
                viewHolder.statusImg.setVisibility(View.VISIBLE);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (childPos != -1) {
                // Channels are numbered from 1, so childPos 0 shows "IPCAMERA1".
                viewHolder.deviceText.setText("IPCAMERA" + (childPos + 1));
            if(deviceList.get(position).getDeviceType().equals("3")
                    || deviceList.get(position).getDeviceType().equals("2")
                    || deviceList.get(position).getDeviceType().equals("DVR")
                    || deviceList.get(position).getDeviceType().equals("NVR"))
                   viewHolder.deviceTypeImg.setImageResource(R.drawable.icon_channel_3x);
            else
                    viewHolder.deviceTypeImg.setImageResource(R.drawable.icon_channel_3x);

        } else {
            viewHolder.deviceText.setText(deviceList.get(position)
                    .getDeviceName());

                // A multi-channel device row hides its checkbox, since only its channels can be
                // picked, and shows the status image; a single device shows the checkbox instead.
                if (deviceList.get(position).getDeviceType().equals("3")
                        || deviceList.get(position).getDeviceType().equals("2")
                        || deviceList.get(position).getDeviceType().equals("DVR")
                        || deviceList.get(position).getDeviceType().equals("NVR")) {
                    viewHolder.deviceTypeImg.setImageResource(R.drawable.icon_nvr_3x);
                    viewHolder.checkBoxImg.setVisibility(View.INVISIBLE);
                    viewHolder.statusImg.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.deviceTypeImg.setImageResource(R.drawable.icon_channel_3x);
                    viewHolder.checkBoxImg.setVisibility(View.VISIBLE);
                    viewHolder.statusImg.setVisibility(View.GONE);
                }

        }

        // Compares the group index even on child rows, so the children of the chosen group also
        // get the alternate image.
        if (expanTag == position) {
            viewHolder.statusImg.setImageResource(R.drawable.icon_play2_3x);
        } else {
            viewHolder.statusImg.setImageResource(R.drawable.icon_play1_3x);
        }

        if (isChoose(position,childPos)) {
            viewHolder.checkBoxImg.setImageResource(R.drawable.icon_check_press_3x);
        } else
        {
            viewHolder.checkBoxImg.setImageResource(R.drawable.icon_check_nor_3x);
        }
        // On the long-pressed group row, edit and delete take the place of the checkbox.
        if (LongPOS == position && childPos == -1) {
            viewHolder.checkBoxImg.setVisibility(View.GONE);
            viewHolder.editor_button.setVisibility(View.VISIBLE);
            viewHolder.del_button.setVisibility(View.VISIBLE);
        } else {
            viewHolder.editor_button.setVisibility(View.GONE);
            viewHolder.del_button.setVisibility(View.GONE);
        }
        // Listeners are set on every bind so that they use this row's current position.
        viewHolder.editor_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Long-press mode is cleared before the editor opens for this device.
                setLongPassPos(-1);
                Action.startDirectAddDeviceActivity(mContext, 2, deviceList.get(position));
            }
        });

        viewHolder.del_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLongPassPos(-1);
                // Deletes the device by uuid through the activity's DAO, then asks the activity to
                // reload its data.
                mContext.getDao().deleteDevice(deviceList.get(position).getUuid());
                mContext.initData();
            }
        });
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Holds the row's child views, stored in the row tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView statusImg;
        TextView deviceText;
        ImageView deviceTypeImg;
        ImageView checkBoxImg;
        ImageView editor_button;
        ImageView del_button;
    }
}
