/*
 * Fetches device groups and devices over HTTP, merges in direct devices stored in the local
 * database, and flattens them into one list of group, device and channel nodes that it caches and
 * announces by broadcast. A caller starts a round with getGroupDevice, getVrGroupDevice or
 * getGroupDeviceFreeIp: a new thread posts two requests, and their callbacks hand the parsed lists
 * to the handler as messages whose arg1 is 1 for groups or 2 for devices. The handler stores each
 * list in a shared field and calls getResult, which goes on only once both fields are filled and
 * then builds the tree on an AsyncTask. getDaodata builds the same tree from direct devices alone,
 * and the update methods post order changes. init must supply the Context before any of these run.
 */
package com.xc.hdscreen.manage;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.bean.CateItem;
import com.xc.hdscreen.bean.DeviceNode;
import com.xc.hdscreen.bean.EqupInfo;
import com.xc.hdscreen.bean.RtspDeviceInfo;
import com.xc.hdscreen.db.DAO;
import com.xc.hdscreen.net.HttpInferaceFactory;
import com.xc.hdscreen.utils.HTTPClient;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.StringCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * class desc:  管理业务类
 * 
 */
public class GroupManager {
	
	/**
	 * Singleton instance, created on first use by getInstance under the class lock.
	 */
	private static GroupManager manager;
	private Context ctx ;
	private String TAG = "GroupManager";
	private int requestType = -1;
	/**
	 * Group list of the current round; the handler replaces it with a new list on every groups
	 * message, and getResult passes it to its task and sets the field back to null.
	 */
	private List<CateItem> Catelist;
	/**
	 * Device list, filled and passed on the same way as Catelist; a round's tree is built only
	 * once both fields are non-null.
	 */
	private List<EqupInfo> Devicelist;
	/** The thread of the latest round; the handler drops the responses of older rounds. */
	private volatile Thread round;
	/**
	 * Message what code used for both list responses; it is the only code the handler acts on.
	 */
	private static final int GET_GROUP_DEVICE_TYPE = 0;
	private static final int GET_SING_GROUP_TYPE = 1;
	private static final int GET_SING_DEVICE_TYPE = 2;
	/**
	 * Caller's mode for the current build, one of the tags below; PLAYBACK_TAG skips the local
	 * direct devices, and only PLAYBACK_TAG or COMMON_TAG produce channel nodes.
	 */
	private int fromType = -1;
	/**
	 * Values for the hasChannel argument, carried in a message's arg2; any value other than
	 * NO_SHOULD_CHANNEL makes getResult build channel nodes.
	 */
	public static final int SHOULD_CHANNEL = 1;
	public static final int NO_SHOULD_CHANNEL = 2;
	public static final int DEFAULT_TAG = -1;
	public static final int COMMON_TAG = 0;
	public static final int PLAYBACK_TAG = 1;

	private GroupManager() {
	}

	/**
	 * The handler field is created with the no-arg Handler constructor while the instance is
	 * built, so the first call must come from a thread with a Looper, and every handleMessage then
	 * runs on that thread.
	 */
	public static GroupManager getInstance() {
		synchronized (GroupManager.class) {
			if(manager==null)
				manager = new GroupManager();
			return manager;
		}
	}
	
	
	/**
	 * Must run before any request or build, because the callbacks, the DAO and the string lookups
	 * all use ctx.
	 */
	public void init(Context ctx){
		this.ctx = ctx;
	}
	
	/**
	 * Runs on the Looper thread of the first getInstance call, so writes to the list fields from
	 * here run one at a time and overlap only with the background tasks.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GET_GROUP_DEVICE_TYPE:
				// obj holds the thread that sent the message; if it is not the thread now in
				// round, the whole message is ignored, hasChannel included.
				if (msg.obj != round) {
					break;
				}
				Bundle b = msg.getData();
				// arg1 says which list arrived: 1 for groups, 2 for devices. Each arrival puts a
				// new list in the field, so a second response of the same kind replaces the first
				// rather than adding to it.
				if (msg.arg1==1) {
					Catelist = new CopyOnWriteArrayList<CateItem>();
					// A missing bundle or list still leaves an empty, non-null list, so the round
					// can complete with an empty tree.
					if (b!=null) {
						List<CateItem> l=  (List<CateItem>) b.getSerializable("responseDatakey");
						if (l!=null) {
							synchronized (Catelist) {
								Catelist.addAll(l);
							}
						}
					}
					
				}else if (msg.arg1==2) {
					Devicelist = new CopyOnWriteArrayList<EqupInfo>();
					if (b!=null) {
						List<EqupInfo> l=  (List<EqupInfo>) b.getSerializable("responseDatakey");
						if (l!=null) {
							synchronized (Devicelist) {
								Devicelist.addAll(l);
							}
						}
					}
					
				}
				// Both messages of a round carry the same hasChannel, so the one that arrives
				// second decides; arg2 1 or any value except 2 builds channel nodes.
				int hasChannel = msg.arg2;
				if (hasChannel==NO_SHOULD_CHANNEL) {
					// Called after each message; the first of a pair finds the other field null
					// and does nothing.
					getResult(false);
				}else{
					getResult(true);
				}
				
				break;

			default:
				break;
			}
		};
	};
	
	
	/**
	 * Maps a numeric model code to a channel count by range, e.g. "2150" gives 8, "4350" gives 25,
	 * and "4950" or "1000" fall through to the default 4. A non-numeric code makes parseInt throw
	 * NumberFormatException to the caller.
	 */
	private int createTotalChannel(String deviceModle){
		int modle = Integer.parseInt(deviceModle);
		int chann = 4;
		// Bounds are exclusive, so 2001 to 2100 and 4001 to 4100 are the 4-channel ranges.
		if (modle>2000&&modle<2101||modle>4000&&modle<4101) {//4路
			chann = 4;
		}else if (modle>2100&&modle<2201||modle>4100&&modle<4201) {//8路
			chann = 8;
		}else if (modle>2200&&modle<2301||modle>4200&&modle<4301) {//16路
			chann = 16;
		}else if (modle>2300&&modle<2401) {//24路
			chann = 24;
		}else if (modle>2400&&modle<2501||modle>4400&&modle<4501) {//32路
			chann = 32;
		}else if (modle>4500&&modle<4601||modle>4300&&modle<4401)  {//25路
			chann = 25;
		}else if (modle>4600&&modle<4701)  {//9路
			chann = 9;
		}else if (modle>4700&&modle<4801)  {//36路
			chann = 36;
		}else if (modle>4800&&modle<4901)  {//64路
			chann = 64;
		}
		return chann;
	}
	
	
	/**
	 * Builds the group/device/channel tree on a background task and publishes it under the
	 * getdevicegroup key. It does nothing until both lists exist. The task takes both lists and the
	 * fields are set to null at once, so the next round again waits for two fresh responses.
	 */
	private void getResult(final boolean hasChannel){
		if(Catelist!=null&&Devicelist!=null){
			new AsyncTask<Void, Void, Void>() {
				// This round builds from its own lists; later responses fill new ones.
				private List<CateItem> Catelist = GroupManager.this.Catelist;
				private List<EqupInfo> Devicelist = GroupManager.this.Devicelist;
				{
					GroupManager.this.Catelist = null;
					GroupManager.this.Devicelist = null;
				}
				
				@Override
				protected Void doInBackground(Void... params) {
					if(Devicelist!=null){
				synchronized (Devicelist) {
					List<DeviceNode> result = new ArrayList<DeviceNode>();
					// Direct devices are merged in only outside playback; they get their own group
					// with id "-1" and order "-1", so the integer sort below puts that group
					// before any group with a larger order number.
					if (fromType!=PLAYBACK_TAG) {
						
					DAO dao = new DAO(ctx);
					List<RtspDeviceInfo> deviceList = dao.getRtspDevices();
					dao.closeDB();
					LogUtil.e("直连设备==", String.valueOf(deviceList));
					// With no stored direct devices no extra group is added, and the server lists
					// are used alone.
					if (deviceList.size()!=0) {
					CateItem cate = new CateItem();
					cate.setCateId("-1");
					cate.setCateName(ctx.getString(R.string.direct_devices));
					cate.setOrder_num("-1");
					synchronized (Catelist) {
					Catelist.add(cate);
						
					}
					EqupInfo ei;
					for (int i = 0; i < deviceList.size(); i++) {
						// Each stored device is converted to an EqupInfo and given cateId "-1", so
						// the tree loop attaches it to the direct group.
						ei = deviceList.get(i).toConnetcinfo().toChooseItem().getInfo();
						ei.setCateId("-1");
						ei.setDirect(true);
						synchronized (Devicelist) {
						Devicelist.add(ei);
							
						}
					}
					
				}
					LogUtil.e("直连设备=="+"sss", String.valueOf(Devicelist));
				}

					// With no groups at all the else branch broadcasts 200 without saving a tree,
					// so the cache keeps what it held before.
					if(Catelist!=null&&Catelist.size()!=0){
					
					synchronized (Catelist) {
					// Sorts a copy and refills the list from it, so the tree loop sees the list in
					// order. An order number that does not parse makes the comparator return 0,
					// and since Collections.sort is stable those items keep their relative order.
					ArrayList<CateItem> cates = new ArrayList<CateItem>();
					cates.addAll(Catelist);
					Collections.sort(cates, new Comparator<CateItem>() {

						
						@Override
						public int compare(CateItem o1,
								CateItem o2) {
							try {
								String order1 = o1.getOrder_num();
								String order2 = o2.getOrder_num();
								int or1 = Integer.valueOf(order1);
								int or2 = Integer.valueOf(order2);
								if (or1>or2) {
									return 1;
								}else if (or1<or2) {
									return -1;
								}else {
									return 0;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							return 0;
						}
					});
					Catelist.clear();
					Catelist.addAll(cates);
					}
					
					// Devices are sorted by their own order_num the same way, which fixes the
					// order of device nodes within each group.
					synchronized (Devicelist) {
					ArrayList<EqupInfo> devices = new ArrayList<EqupInfo>();
					devices.addAll(Devicelist);
					Collections.sort(devices, new Comparator<EqupInfo>() {
						@Override
						public int compare(EqupInfo o1,
								EqupInfo o2) {
							try {
								String order1 = o1.getOrder_num();
								String order2 = o2.getOrder_num();
								int or1 = Integer.valueOf(order1);
								int or2 = Integer.valueOf(order2);
								if (or1>or2) {
									return 1;
								}else if (or1<or2) {
									return -1;
								}else {
									return 0;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							return 0;
						}
					});
					Devicelist.clear();
					Devicelist.addAll(devices);
					
					}
					
				int cateLength = Catelist.size();
				int deviceLength = 0;
				if (Devicelist!=null) {
				     deviceLength = Devicelist.size();
				}
				
				// Node ids: groups take 1 to cateLength, devices count up from cateLength + 1,
				// channels from cateLength + deviceLength + 1. E.g. 2 groups and 3 devices give
				// groups 1 and 2, devices 3 to 5 and channels from 6; an 8-channel device with id
				// 3 gets channels 6 to 13, each with pId 3.
				int id = 0;int id_m=0;
				// Last device node added so far; it is not reset between groups, which is why the
				// mark below also needs num > 0.
				DeviceNode nodeDevicebackup = null ;
				id = cateLength;
				id_m = cateLength + deviceLength;
				// Per-group counters, reset after each group node is added.
				int online=0;
				int num = 0;
				for (int i = 0; i < cateLength; i++) {//设备分组
					CateItem item = Catelist.get(i);
					DeviceNode nodeGroup = new DeviceNode();
					nodeGroup.setId(i + 1);
					nodeGroup.setpId(0);//根节点默认是0
					nodeGroup.setLabel(item.getCateName());
					nodeGroup.setType(0);
					
					EqupInfo info = new EqupInfo();
					info.setCateId(item.getCateId());
					info.setCateName(item.getCateName());
					info.setGroupOrderNum(item.getOrder_num());
					nodeGroup.setDeviceInfo(info);
					// Every device is checked against every group, so the cost is groups times
					// devices comparisons; a device whose cateId matches no group gets no node.
					for (int j = 0; j < deviceLength; j++) {//设备
						EqupInfo dev = Devicelist.get(j);
						if (item.getCateId().equals(dev.getCateId())) {
					
							
						num+=1;//分组中设备个数计算
						id = id+1;
						// Only the string "1" counts as online.
						if (dev.getIfOnLine().equals("1")) {
							online+=1;
						}

						DeviceNode nodeDevice = new DeviceNode();
						nodeDevice.setId(id);
						nodeDevice.setpId(i + 1);
						//设置显示属性
						nodeDevice.setLabel(dev.getDeviceName());
						// Overwrites the device's group id and name with this group's, on the same
						// EqupInfo object the node holds.
						dev.setCateId(item.getCateId());
						dev.setCateName(item.getCateName());
						nodeDevice.setDeviceInfo(dev);
							nodeDevice.setIfOnLine(dev.getIfOnLine());
						nodeDevice.setType(1);
						result.add(nodeDevice);
						nodeDevicebackup = nodeDevice;
						
						String deviceType = dev.getEquoModleStr();//判断设备类型
						// IPC models, and every model when channels are off, get only a device
						// node; other models get one child node per channel counted by
						// createTotalChannel.
						if (deviceType.equals("IPC")||!hasChannel) {
							
						}else {//---根据设备的型号获得通道号 ----是否需要获得通道号
							List<DeviceNode> resultChannel = new ArrayList<DeviceNode>();
							int mode = createTotalChannel(dev.getEquoModle());

							// Both tags build the same channel nodes; any other fromType, such as
							// DEFAULT_TAG, adds no channel nodes for this device.
							if(fromType == PLAYBACK_TAG){//回放时获得设备对应的通道
									for (int k = 1; k <= mode; k++) {
										id_m = id_m+1;
										DeviceNode nodeMode = new DeviceNode();
										// The last channel holds its own number as groupPosition,
										// e.g. 8 for channel 8 of an 8-channel device; every other
										// channel holds -1.
										if (k==mode) {
											nodeMode.setGroupPosition(k);//标志设备下的设备通道的最后节点
										}else {
											nodeMode.setGroupPosition(-1);//非最后一个通道节点
										}
									nodeMode.setId(id_m);
									nodeMode.setpId(id);
									nodeMode.setLabel(ctx.getString(R.string.device_mode_name)+k);
									dev.setCateId(item.getCateId());
									dev.setCateName(item.getCateName());
									nodeMode.setDeviceInfo(dev);
									nodeDevice.setIfOnLine(dev.getIfOnLine());
									// mode is the zero-based channel index, while the label shows
									// the one-based number.
									nodeMode.setMode(k-1);
									nodeMode.setType(2);
									resultChannel.add(nodeMode);
										
									}
									//需要按照从小到大的顺序添加到树
									Collections.sort(resultChannel, new Comparator<DeviceNode>() {

										@Override
										public int compare(DeviceNode o1,
												DeviceNode o2) {
											try {
												String order1 = o1.getOrder_num();
												String order2 = o2.getOrder_num();
												int or1 = Integer.valueOf(order1);
												int or2 = Integer.valueOf(order2);
												if (or1>or2) {
													return 1;
												}else if (or1<or2) {
													return -1;
												}else {
													return 0;
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
											
											return 0;
										}
									});
									// Channel nodes come right after their device node in the flat
									// result.
									result.addAll(resultChannel);
							}else if(fromType == COMMON_TAG){
								
								for (int k = 1; k <= mode; k++) {
									
									id_m = id_m+1;
									DeviceNode nodeMode = new DeviceNode();
									if (k==mode) {
										nodeMode.setGroupPosition(k);//标志设备下的设备通道的最后节点
									}else {
										nodeMode.setGroupPosition(-1);//非最后一个通道节点
									}
									nodeMode.setId(id_m);
									nodeMode.setpId(id);
									nodeMode.setLabel(ctx.getString(R.string.device_mode_name)+k);
									dev.setCateId(item.getCateId());
									dev.setCateName(item.getCateName());
									nodeMode.setDeviceInfo(dev);
									nodeDevice.setIfOnLine(dev.getIfOnLine());
									nodeMode.setMode(k-1);
									nodeMode.setType(2);
									resultChannel.add(nodeMode);
								}
							//需要按照从小到大的顺序添加到树
							Collections.sort(resultChannel, new Comparator<DeviceNode>() {

								@Override
								public int compare(DeviceNode o1,
										DeviceNode o2) {
									try {
										String order1 = o1.getOrder_num();
										String order2 = o2.getOrder_num();
										int or1 = Integer.valueOf(order1);
										int or2 = Integer.valueOf(order2);
										if (or1>or2) {
											return 1;
										}else if (or1<or2) {
											return -1;
										}else {
											return 0;
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									
									return 0;
								}
							});
						
							result.addAll(resultChannel);
							}
						}
						}
					}
					// The group node is added after all its devices and channels, so in the result
					// each group's children come before it.
					nodeGroup.setOnlineDeviceNum(online);//分组设置在线个数
					nodeGroup.setDeviceNum(num);//分组中设备个数
					// Marks the group's last device with the group's device count, e.g. 3 when the
					// group has three devices, so a reader of the list can tell where the group
					// ends.
					if (nodeDevicebackup!=null&&num>0) {
					//这个设置GroupPosition为了判断当前的设备是不是分组中的最后一个设备	
					nodeDevicebackup.setGroupPosition(num);
					}
					result.add(nodeGroup);//设备分组添加到列表
					num = 0;
					online = 0;
				}
				// Stores the flat list under the group key, then broadcasts 200 with the same key
				// so receivers can read it from StringCache.
				StringCache.getInstance().saveBusinessDate("com.longse.freeip.getdevicegroup", result);
				Action.actionBroadcast(ctx, 200, "com.longse.freeip.getdevicegroup");
				LogUtil.debugLog("group device data response parse ok");
				synchronized (Catelist) {
					Catelist = null;
					Devicelist = null;
				}
				}else{
					// An empty group list still ends the round with 200, but nothing new is
					// cached.
					Action.actionBroadcast(ctx, 200, "com.longse.freeip.getdevicegroup");
					synchronized (Catelist) {
					Catelist = null;
					Devicelist = null;
					}
				}
				}
					}
					return null;
				}
			}.execute();
		}
					
	}
	

	/**
	 * 获取分组和下面的设备，存储到缓存中
	 * 
	 */
	public void getDaodata(){
		// Builds the tree from local direct devices alone, starting from fresh empty lists instead
		// of server responses; the cached tree is set to null first, so readers find nothing until
		// this task publishes.
		fromType = COMMON_TAG;
	    Catelist = new CopyOnWriteArrayList<CateItem>();
		Devicelist = new CopyOnWriteArrayList<EqupInfo>();
		StringCache.getInstance().saveBusinessDate("com.longse.freeip.getdevicegroup", null);
		if(Catelist!=null&&Devicelist!=null){
			// Unlike getResult, this task works on the shared fields directly and leaves round
			// unchanged.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					if(Devicelist!=null){
				synchronized (Devicelist) {
					List<DeviceNode> result = new ArrayList<DeviceNode>();
					if (fromType!=PLAYBACK_TAG) {
						
					DAO dao = new DAO(ctx);
					List<RtspDeviceInfo> deviceList = dao.getRtspDevices();
					dao.closeDB();
					LogUtil.e("直连设备==", String.valueOf(deviceList));
					// With no direct devices the fields are set to null and 200 is broadcast with
					// nothing cached.
					if (deviceList.size()!=0) {
					
					}else{
						synchronized (Catelist) {
							Catelist = null;
							Devicelist = null;
						}
						LogUtil.e(TAG,"device===null");
						Action.actionBroadcast(ctx, 200, "com.longse.freeip.getdevicegroup");
						return null;
					}
					
					CateItem cate = new CateItem();
					cate.setCateId("-1");
					cate.setCateName(ctx.getString(R.string.direct_devices));
					cate.setOrder_num("-1");
					synchronized (Catelist) {
					Catelist.add(cate);
						
					}
					EqupInfo ei;
					for (int i = 0; i < deviceList.size(); i++) {
						ei = deviceList.get(i).toConnetcinfo().toChooseItem().getInfo();
						ei.setCateId("-1");
						ei.setDirect(true);
						synchronized (Devicelist) {
						Devicelist.add(ei);
							
						}
					}
				}

					if(Catelist!=null&&Catelist.size()!=0){
					
					synchronized (Catelist) {
					ArrayList<CateItem> cates = new ArrayList<CateItem>();
					cates.addAll(Catelist);
					Collections.sort(cates, new Comparator<CateItem>() {

						@Override
						public int compare(CateItem o1,
								CateItem o2) {
							try {
								String order1 = o1.getOrder_num();
								String order2 = o2.getOrder_num();
								int or1 = Integer.valueOf(order1);
								int or2 = Integer.valueOf(order2);
								if (or1>or2) {
									return 1;
								}else if (or1<or2) {
									return -1;
								}else {
									return 0;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							return 0;
						}
					});
					Catelist.clear();
					Catelist.addAll(cates);
					}
					
					synchronized (Devicelist) {
					ArrayList<EqupInfo> devices = new ArrayList<EqupInfo>();
					devices.addAll(Devicelist);
					Collections.sort(devices, new Comparator<EqupInfo>() {
						@Override
						public int compare(EqupInfo o1,
								EqupInfo o2) {
							try {
								String order1 = o1.getOrder_num();
								String order2 = o2.getOrder_num();
								int or1 = Integer.valueOf(order1);
								int or2 = Integer.valueOf(order2);
								if (or1>or2) {
									return 1;
								}else if (or1<or2) {
									return -1;
								}else {
									return 0;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							return 0;
						}
					});
					Devicelist.clear();
					Devicelist.addAll(devices);
					
					}
					
				int cateLength = Catelist.size();
				int deviceLength = 0;
				if (Devicelist!=null) {
				     deviceLength = Devicelist.size();
				}
				
				int id = 0;int id_m=0;
				DeviceNode nodeDevicebackup = null ;
				id = cateLength;
				id_m = cateLength + deviceLength;
				int online=0;
				int num = 0;
				for (int i = 0; i < cateLength; i++) {//设备分组
					CateItem item = Catelist.get(i);
					DeviceNode nodeGroup = new DeviceNode();
					nodeGroup.setId(i + 1);
					nodeGroup.setpId(0);//根节点默认是0
					nodeGroup.setLabel(item.getCateName());
					nodeGroup.setType(0);
					
					EqupInfo info = new EqupInfo();
					info.setCateId(item.getCateId());
					info.setCateName(item.getCateName());
					info.setGroupOrderNum(item.getOrder_num());
					nodeGroup.setDeviceInfo(info);
					for (int j = 0; j < deviceLength; j++) {//设备
						EqupInfo dev = Devicelist.get(j);
						if (item.getCateId().equals(dev.getCateId())) {
					
							
						num+=1;//分组中设备个数计算
						id = id+1;
						if (dev.getIfOnLine().equals("1")) {
							online+=1;
						}

						DeviceNode nodeDevice = new DeviceNode();
						nodeDevice.setId(id);
						nodeDevice.setpId(i + 1);
						//设置显示属性
						nodeDevice.setLabel(dev.getDeviceName());
						dev.setCateId(item.getCateId());
						dev.setCateName(item.getCateName());
						nodeDevice.setDeviceInfo(dev);
							nodeDevice.setIfOnLine(dev.getIfOnLine());
						nodeDevice.setType(1);
						result.add(nodeDevice);
						nodeDevicebackup = nodeDevice;
						
						String deviceType = dev.getEquoModleStr();//判断设备类型
						// Channel nodes here depend only on the model; fromType was set to
						// COMMON_TAG above, so the COMMON_TAG branch runs.
						if (deviceType.equals("IPC")) {
							
						}else {//---根据设备的型号获得通道号 ----是否需要获得通道号
							List<DeviceNode> resultChannel = new ArrayList<DeviceNode>();
							int mode = createTotalChannel(dev.getEquoModle());

							if(fromType == PLAYBACK_TAG){//回放时获得设备对应的通道
									for (int k = 1; k <= mode; k++) {
										id_m = id_m+1;
										DeviceNode nodeMode = new DeviceNode();
										if (k==mode) {
											nodeMode.setGroupPosition(k);//标志设备下的设备通道的最后节点
										}else {
											nodeMode.setGroupPosition(-1);//非最后一个通道节点
										}
									nodeMode.setId(id_m);
									nodeMode.setpId(id);
									nodeMode.setLabel(ctx.getString(R.string.device_mode_name)+k);
									dev.setCateId(item.getCateId());
									dev.setCateName(item.getCateName());
									nodeMode.setDeviceInfo(dev);
									nodeDevice.setIfOnLine(dev.getIfOnLine());
									nodeMode.setMode(k-1);
									nodeMode.setType(2);
									resultChannel.add(nodeMode);
										
									}
									//需要按照从小到大的顺序添加到树
									Collections.sort(resultChannel, new Comparator<DeviceNode>() {

										@Override
										public int compare(DeviceNode o1,
												DeviceNode o2) {
											try {
												String order1 = o1.getOrder_num();
												String order2 = o2.getOrder_num();
												int or1 = Integer.valueOf(order1);
												int or2 = Integer.valueOf(order2);
												if (or1>or2) {
													return 1;
												}else if (or1<or2) {
													return -1;
												}else {
													return 0;
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
											
											return 0;
										}
									});
									result.addAll(resultChannel);
							}else if(fromType == COMMON_TAG){
								
								for (int k = 1; k <= mode; k++) {
									
									id_m = id_m+1;
									DeviceNode nodeMode = new DeviceNode();
									if (k==mode) {
										nodeMode.setGroupPosition(k);//标志设备下的设备通道的最后节点
									}else {
										nodeMode.setGroupPosition(-1);//非最后一个通道节点
									}
									nodeMode.setId(id_m);
									nodeMode.setpId(id);
									nodeMode.setLabel(ctx.getString(R.string.device_mode_name)+k);
									dev.setCateId(item.getCateId());
									dev.setCateName(item.getCateName());
									nodeMode.setDeviceInfo(dev);
									nodeDevice.setIfOnLine(dev.getIfOnLine());
									nodeMode.setMode(k-1);
									nodeMode.setType(2);
									resultChannel.add(nodeMode);
								}
							//需要按照从小到大的顺序添加到树
							Collections.sort(resultChannel, new Comparator<DeviceNode>() {

								@Override
								public int compare(DeviceNode o1,
										DeviceNode o2) {
									try {
										String order1 = o1.getOrder_num();
										String order2 = o2.getOrder_num();
										int or1 = Integer.valueOf(order1);
										int or2 = Integer.valueOf(order2);
										if (or1>or2) {
											return 1;
										}else if (or1<or2) {
											return -1;
										}else {
											return 0;
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									
									return 0;
								}
							});
						
							result.addAll(resultChannel);
							}
						}
						}
					}
					nodeGroup.setOnlineDeviceNum(online);//分组设置在线个数
					nodeGroup.setDeviceNum(num);//分组中设备个数
					if (nodeDevicebackup!=null) {
					//这个设置GroupPosition为了判断当前的设备是不是分组中的最后一个设备	
					nodeDevicebackup.setGroupPosition(num);
					}
					result.add(nodeGroup);//设备分组添加到列表
					num = 0;
					online = 0;
				}
				// Publishes and announces the tree the same way getResult does.
				StringCache.getInstance().saveBusinessDate("com.longse.freeip.getdevicegroup", result);
				Action.actionBroadcast(ctx, 200, "com.longse.freeip.getdevicegroup");
				LogUtil.debugLog("group device data response parse ok");
				synchronized (Catelist) {
					Catelist = null;
					Devicelist = null;
				}
				}else{
					Action.actionBroadcast(ctx, 200, "com.longse.freeip.getdevicegroup");
					synchronized (Catelist) {
					Catelist = null;
					Devicelist = null;
					}
				}
				}
					}
					return null;
				}
			}.execute();
		}
	}	
	/**
	 * Starts a network round: records fromType, clears both fields and runs both requests on a new
	 * thread stored in round, so messages from any earlier round stop being accepted. type only
	 * changes which device list getDeviceLiset asks for.
	 */
	public void getGroupDevice(final int fromPlayBack,final int type,final int hasChannel){
		this.fromType = fromPlayBack;
		System.out.println("3333333333333333type =="+type);
		if(Devicelist!=null){
			synchronized (Devicelist) {
				Devicelist = null;
			}
		}
		if(Catelist!=null){
			synchronized (Catelist) {
				Catelist = null;
			}
		}
		
		// round is assigned before start, so no message sent from this thread can arrive before
		// round refers to it.
		round = new Thread(new Runnable() {
			public void run() {
				if (type == 4) {
					getGroupFromServer("com.longse.freeip.getdevicegroup", GET_GROUP_DEVICE_TYPE,hasChannel);
				}else{
					getGroupFromServer("com.longse.freeip.getdevicegroup", GET_GROUP_DEVICE_TYPE,hasChannel);
				}
				// Groups are requested before devices, but the handler accepts the two responses
				// in either order.
				getDeviceLiset("com.longse.freeip.getdevicegroup", GET_GROUP_DEVICE_TYPE,type, hasChannel);
			}
		});
		round.start();
		
	}	
	
	/**
	 * Same round as getGroupDevice, except that the fields are not cleared first.
	 */
	public void getVrGroupDevice(final int fromPlayBack,final int type,final int hasChannel){
		this.fromType = fromPlayBack;
		round = new Thread(new Runnable() {
			public void run() {
				getGroupFromServer("com.longse.freeip.getdevicegroup", GET_GROUP_DEVICE_TYPE,hasChannel);
				getDeviceLiset("com.longse.freeip.getdevicegroup", GET_GROUP_DEVICE_TYPE,type, hasChannel);
			}
		});
		round.start();
	}	
	
	/**
	 * Always asks for the full device list (deviceType 0); the fields are cleared only when both
	 * are set.
	 */
	public void getGroupDeviceFreeIp(final int fromPlayBack,final int hasChannel){
		
		this.fromType = fromPlayBack;
		if(Devicelist!=null&&Catelist!=null){
			synchronized (Devicelist) {
				Devicelist = null;
			}
			synchronized (Catelist) {
				Catelist.clear();
				Catelist = null;
			}
		}
		round = new Thread(new Runnable() {
			public void run() {
				getGroupFromServer("com.longse.freeip.getdevicegroup", GET_GROUP_DEVICE_TYPE,hasChannel);
				getDeviceLiset("com.longse.freeip.getdevicegroup", GET_GROUP_DEVICE_TYPE,0,hasChannel);
			}
		});
		round.start();
		
	}	
	

	
	/**
	 * Posts an empty parameter map to the group list endpoint; on code 0 each entry goes through
	 * CateItem.parse, nulls are skipped, and the list is sent to the handler with arg1 1. A
	 * non-zero code, a parse error or a request error broadcasts 601 with action instead, and that
	 * round then builds no tree.
	 */
	private void getGroupFromServer(final String action,final int type,final int hasChannel){
		
		String url = "https://api.example/deviceCate/getFenZuList";
		Map<String, String> params = new HashMap<String, String>();
		HttpInferaceFactory.getPostResponse(url, params,
					
					new HttpInferaceFactory.postCallBack() {
						@Override
						public void responseSuccess(String response) {
							try {
								JSONObject jobject = new JSONObject(response);
								int code = jobject.getInt("code");
								if (code==0) {
									JSONArray array = jobject.getJSONArray("data");
									List<CateItem> list = new ArrayList<CateItem>();
									for (int i = 0; i < array.length(); i++) {
										CateItem cate = CateItem.parse(array.getJSONObject(i));
										if (cate!=null) {
											list.add(cate);
										}
									}
									Bundle b = new Bundle();
									b.putSerializable("responseDatakey", (Serializable)list);
									Message msg = Message.obtain();
									msg.what = type;
									msg.arg1 = 1;
									msg.arg2 = hasChannel;
									// The handler compares this thread with round to decide
									// whether the response is current.
									msg.obj = Thread.currentThread();
									msg.setData(b);
									handler.sendMessage(msg);
								
									LogUtil.debugLog(TAG+"##getGroupList response parse ok");
								}else{
									Action.actionBroadcast(ctx, 601,
											action);
								}
								
							} catch (Exception e) {
								Action.actionBroadcast(ctx, 601,
										action);
								e.printStackTrace();
							}
							
						}
						
						@Override
						public void responseError(int errorCode) {
							Action.actionBroadcast(ctx, 601,
									action);
						}
					});
		
	}
	
	/**
	 * deviceType picks the endpoint: 2 and 3 select two other device lists, any other value the
	 * full list. Success sends the list to the handler with arg1 2; failures broadcast 601 as
	 * getGroupFromServer does.
	 */
	private void getDeviceLiset(final String action,final int type,final int deviceType,final int hasChannel){
		
		String url = null;
		if(deviceType == 2){
			url = "https://api.example/device/getVrDevices";
		}else if(deviceType == 3){
			url = "https://api.example/device/getLocaleDevices";
		}else{
			url = "https://api.example/device/getAllDevices";
		}
		Map<String, String> params = new HashMap<String, String>();
		HttpInferaceFactory.getPostResponse(url, params, 
				new HttpInferaceFactory.postCallBack() {
					@Override
					public void responseSuccess(String response) {
						try {
							JSONObject object = new JSONObject(response);
							int code = object.getInt("code");
							if (code==0) {
								JSONArray array = object.getJSONArray("data");
								List<EqupInfo> list  = new ArrayList<EqupInfo>();
								for (int i = 0; i < array.length(); i++) {
									JSONObject arr = array.getJSONObject(i);
									if (arr != null) {
										EqupInfo e = EqupInfo.parse(arr);
										if (e!=null) {
											list.add(e);
										}
									}
								}
								
								Bundle data = new Bundle();
								data.putSerializable("responseDatakey", (Serializable)list);
								Message msg = Message.obtain();
								msg.what = type;
								msg.arg1 = 2;
								msg.arg2 = hasChannel;
								msg.obj = Thread.currentThread();
								msg.setData(data);
								handler.sendMessage(msg);
							
								LogUtil.debugLog(TAG+"##getDeviceList response parse ok");
							}else{
								Action.actionBroadcast(ctx, 601,
										action);
							}
							
							
						} catch (Exception e) {
							e.printStackTrace();
							Action.actionBroadcast(ctx, 601,
									action);
						}
						
					}
					
					@Override
					public void responseError(int errorCode) {
						Action.actionBroadcast(ctx, 601,
								action);
					}
				});
		
	}
	
	
		/**
		 * @des edit group order
		 * @param position
		 * @param cateId
		 */
		public void updateGroupOrder(String position,String cateId){
			// Null arguments are sent as empty strings; the request is given to HTTPClient
			// together with the action key for its result.
			Map<String, String> params = new HashMap<String, String>();
			params.put("new_order",position==null?"":position);
			params.put("cate_id",cateId==null?"":cateId);
			new HTTPClient(ctx, "https://api.example/deviceCate/changeCateOrder", params, "com.longse.freeip.updategrouporder");
			
		}
		
		/**
		 * @des edit group device order
		 * @param device_id
		 * @param cate_id
		 * @param order_num
		 */
		public void updateDeviceOrder(String device_id, String cate_id,
				String order_num) {
			// Same pattern as updateGroupOrder, with device id, group id and order number.
			Map<String, String> params = new HashMap<String, String>();
			params.put("device_id", device_id == null ? "" : device_id);
			params.put("cate_id", cate_id == null ? "" : cate_id);
			params.put("order_num", order_num == null ? "" : order_num);
			new HTTPClient(ctx, "https://api.example/device/changeDeviceOrderNumInCate", params,
					"com.longse.freeip.updategroupdeviceorder");
		}
		/**
		 * @des edit group device channel order
		 * @param device_id
		 * @param channel
		 * @param order_num
		 */
		public void updateDeviceChannelOrder(String device_id, String channel,
				String order_num) {
			// Same pattern again, keyed by device id and channel.
			Map<String, String> params = new HashMap<String, String>();
			params.put("device_id",device_id == null ? "" : device_id);
			params.put("channel", channel == null ? "" : channel);
			params.put("order_num", order_num == null ? "" : order_num);
			new HTTPClient(ctx, "https://api.example/device/changeChannelOrder", params,
			"com.longse.freeip.updategroupdevicechannelorder");
		}
		


}
