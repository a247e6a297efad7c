/*
 * Represents one node of a device tree, either a group or a device channel, linked to its parent
 * by pId. It has an optional EqupInfo and counts of the devices and online devices under a group.
 * toJson and parseLocaleSharedData use the same keys, so a node can be saved as JSON and rebuilt;
 * groupPosition is not among those keys and comes back as -1. getOrder_num derives a sort value
 * from the device's channel list instead of reading the order_num field.
 */
package com.xc.hdscreen.bean;

import com.xc.hdscreen.annotation.GroupPosition;
import com.xc.hdscreen.annotation.TreeNodeDeviceInfo;
import com.xc.hdscreen.annotation.TreeNodeDeviceNum;
import com.xc.hdscreen.annotation.TreeNodeId;
import com.xc.hdscreen.annotation.TreeNodeLabel;
import com.xc.hdscreen.annotation.TreeNodeMode;
import com.xc.hdscreen.annotation.TreeNodeOnlineNum;
import com.xc.hdscreen.annotation.TreeNodePId;
import com.xc.hdscreen.annotation.TreeNodeType;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceNode implements Serializable {
	private static final long serialVersionUID = 1883875150239478274L;
	@TreeNodeId
	private int id;
	@TreeNodePId
	private int pId;
	@TreeNodeLabel
	private String label;

	@TreeNodeDeviceInfo
	private EqupInfo deviceInfo;

	@TreeNodeMode
	private int mode = 0;

	//分组
	@TreeNodeType
	private int type;
	//分组下的在线设备个数
	@TreeNodeOnlineNum
	private int onlineDeviceNum = 0;
	//分组下的设备个数
	@TreeNodeDeviceNum
	private int deviceNum = 0;

	/**
	 * Defaults to "0", but parseLocaleSharedData replaces it with an empty string when the
	 * ifonline key is missing, since optString falls back to "".
	 */
	private String ifOnLine = "0";

	@GroupPosition
	private int groupPosition = -1;

	private String order_num;

    public DeviceNode() {
    }

	public DeviceNode(int id, int pId, String label) {
		this.id = id;
		this.pId = pId;
		this.label = label;
	}

	public JSONObject toJson(){
		JSONObject json = new JSONObject();
		try {
			json.put("id",id);
			json.put("pid",pId);
			json.put("label",label);
			// A node without device info stores an empty string under device, which optJSONObject
			// reads back as null.
			json.put("device",deviceInfo == null ? "" : deviceInfo.toJson());
			json.put("mode",mode);
			json.put("type",type);
			json.put("onlinenum",onlineDeviceNum);
			json.put("devicenum",deviceNum);
			json.put("ifonline",ifOnLine);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * A null argument yields a node with all default values rather than null; otherwise each
	 * missing key falls back to 0 or an empty string.
	 */
	public static DeviceNode parseLocaleSharedData(JSONObject jsonObject){
		DeviceNode node = new DeviceNode();
		if( jsonObject != null ){
			node.setId(jsonObject.optInt("id"));
			node.setpId(jsonObject.optInt("pid"));
			node.setLabel(jsonObject.optString("label"));
			node.setDeviceInfo(EqupInfo.parseLocaleSharedData(jsonObject.optJSONObject("device")));
			node.setMode(jsonObject.optInt("mode"));
			node.setType(jsonObject.optInt("type"));
			node.setOnlineDeviceNum(jsonObject.optInt("onlinenum"));
			node.setDeviceNum(jsonObject.optInt("devicenum"));
			node.setIfOnLine(jsonObject.optString("ifonline"));
		}
		return node;
	}

   /**
    * Looks for the channel entry whose channel number equals mode + 1, so mode 0 matches channel
    * 1, and returns its order number as text. With no device info, no channel list or no match, it
    * returns "0".
    */
   public String getOrder_num(){
        if( deviceInfo != null ){
			List<ChannelInfoEntity> list =  deviceInfo.getInfoEntitys();
			if( list != null ){
				Iterator<ChannelInfoEntity> iterator = list.iterator();
				while( iterator.hasNext() ){
					ChannelInfoEntity entity = iterator.next();
                	if( entity.getChannel() == mode + 1 ){
                		return String.valueOf(entity.getOrder_num());
					}
				}
			}
		}
		return "0";
	}

	public int getGroupPosition() {
		return groupPosition;
	}

	public void setGroupPosition(int groupPosition) {
		this.groupPosition = groupPosition;
	}

	public int getOnlineDeviceNum() {
		return onlineDeviceNum;
	}

	public void setOnlineDeviceNum(int onlineDeviceNum) {
		this.onlineDeviceNum = onlineDeviceNum;
	}

	public int getDeviceNum() {
		return deviceNum;
	}

	public void setDeviceNum(int deviceNum) {
		this.deviceNum = deviceNum;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getIfOnLine() {
		return ifOnLine;
	}

	public void setIfOnLine(String ifOnLine) {
		this.ifOnLine = ifOnLine;
	}

	public EqupInfo getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(EqupInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getpId() {
		return pId;
	}

	public void setpId(int pId) {
		this.pId = pId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return "DeviceNode{" +
				"id=" + id +
				", pId=" + pId +
				", label='" + label + '\'' +
				", deviceInfo=" + deviceInfo +
				", mode=" + mode +
				", type=" + type +
				", onlineDeviceNum=" + onlineDeviceNum +
				", deviceNum=" + deviceNum +
				", ifOnLine='" + ifOnLine + '\'' +
				", groupPosition=" + groupPosition +
				", order_num='" + order_num + '\'' +
				'}';
	}

}
