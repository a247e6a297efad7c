/*
 * Stores and reads local SQLite records for playback slots, S/N devices, RTSP devices and
 * downloaded images through a single writable connection opened when the object is built. Each
 * insert passes its values in the order of the table's declared columns. Each read maps columns by
 * name into the app's bean classes. Lookups by key build a fresh bean, and existence checks only
 * test whether the query returned a row. The connection stays open until closeDB is called, so
 * callers create a DAO, use it, then close it.
 */
package com.xc.hdscreen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.xc.hdscreen.bean.ChooseItem;
import com.xc.hdscreen.bean.EqupInfo;
import com.xc.hdscreen.bean.ImageInfo;
import com.xc.hdscreen.bean.RtspDeviceInfo;
import com.xc.hdscreen.bean.SnDevice;

import java.util.ArrayList;
import java.util.List;

public class DAO {

	private DBHelper helper;
	/**
	 * Opened in the constructor and shared by every method; after closeDB a new DAO is needed.
	 */
	private SQLiteDatabase db;
	
	public DAO(Context context) {
		helper = new DBHelper(context);
		db = helper.getWritableDatabase();
	}

	// 添加播放列表设备
	public void addDeviceToPre(ChooseItem item) {
		// With no column list, the values bind by the table's declared column order: sn, playerId,
		// deviceStreams, mode, deviceName, deviceModle, which are the names getPreDevice reads
		// back.
		String sql = "insert into preview values(?,?,?,?,?,?)";
		db.execSQL(
				sql,
				new Object[] { item.info.getEqupId(), item.playerId,
						item.getDeviceStreams(), item.mode,
						item.info.getDeviceName(), item.info.getEquoModle() });
	}

	// 判断播放是否存在
	public boolean ifExistPreDevice(int playerId) {
		String sql = "select * from preview where playerId=?";
		Cursor cursor = db.rawQuery(sql, new String[] { playerId + "" });
		// moveToFirst is true when at least one row matched, so duplicates still count as
		// existing.
		return cursor.moveToFirst();
	}

	// 获取播放列表设备
	public ChooseItem getPreDevice(int playerId) {
		// When no row matches, the returned item keeps its defaults and its info is never set.
		ChooseItem item = new ChooseItem();
		EqupInfo info = new EqupInfo();
		Cursor cursor = db.rawQuery("select * from preview where playerId=?",
				new String[] { playerId + "" });
		// If several rows share the playerId, each pass overwrites the same item and EqupInfo, so
		// the last row wins.
		while (cursor.moveToNext()) {
			item.setPlayerId(playerId);
			item.setDeviceStreams(cursor.getInt(cursor
					.getColumnIndex("deviceStreams")));
			item.setMode(cursor.getInt(cursor.getColumnIndex("mode")));
			info.setDeviceName(cursor.getString(cursor
					.getColumnIndex("deviceName")));
			info.setEqupId(cursor.getString(cursor.getColumnIndex("sn")));
			info.setEquoModle(cursor.getString(cursor
					.getColumnIndex("deviceModle")));
			item.setInfo(info);
		}
		return item;
	}

	// 添加S/N设备
	public void addSnDevice(SnDevice snDevice) {
		String sql = "insert into sntable values(?,?,?)";
		db.execSQL(
				sql,
				new Object[] { snDevice.getSnString(),
						snDevice.getDeviceOwner(), snDevice.getPassword() });
	}
	
	// 判断S/N设备是否存在
	public boolean ifExistSnDevice(String deviceId) {
		String sql = "select * from sntable where sn=?";
		Cursor cursor = db
				.rawQuery(sql, new String[] { deviceId });
		return cursor.moveToFirst();
	}

	// 获取S/N设备
	public SnDevice getSnDevice(String deviceId) {
		// When no row matches, the SnDevice is returned with all fields unset. When several rows
		// match, the last one wins.
		Cursor cursor = db.rawQuery(
				"select * from sntable where sn=?",
				new String[] { deviceId });
		SnDevice device = new SnDevice();
		while (cursor.moveToNext()) {
			device.setDeviceOwner(cursor.getString(cursor
					.getColumnIndex("deviceUser")));
			device.setPassword(cursor.getString(cursor
					.getColumnIndex("devicePwd")));
			device.setSnString(cursor.getString(cursor.getColumnIndex("sn")));
		}
		return device;
	}
	
	// 更新S/N设备
	public void updateSnDevice(String deviceSn,String userName,String password){
		// Only the user and password columns change. The sn is the key, and an unknown sn updates
		// zero rows without an error.
		ContentValues values=new ContentValues();
		values.put("deviceUser", userName);
		values.put("devicePwd", password);
		String whereClause="sn=?";
		String[] whereArgs={deviceSn};
		db.update("sntable", values, whereClause, whereArgs);
	}
	
	// 添加RTSP设备
	public void addDevice(RtspDeviceInfo info) {
		// The first value, the uuid, lands in the _id column, which getRtspDevices reads back and
		// updateDevice and deleteDevice use as the key.
		String sql = "insert into device values(?,?,?,?,?,?,?,?)";
		db.execSQL(sql, new Object[] { info.getUuid(), info.getDeviceName(),
				info.getDeviceType(), info.getDeviceIp(),
				info.getDevicePort(), info.getUserName(), info.getUserPwd(),
				info.getDeviceChannels() });
	}

	// 更新RTSP设备
	public void updateDevice(RtspDeviceInfo info) {
		ContentValues values = new ContentValues();
		values.put("deviceName", info.getDeviceName());
		values.put("deviceType", info.getDeviceType());
		values.put("deviceIp", info.getDeviceIp());
		values.put("devicePort", info.getDevicePort());
		values.put("userName", info.getUserName());
		values.put("userPwd", info.getUserPwd());
		values.put("deviceChannels", info.getDeviceChannels());
		String whereClause = "_id=?";
		// The uuid is turned into a string because update takes its where arguments as strings.
		String[] uuid = { String.valueOf(info.getUuid()) };
		db.update("device", values, whereClause, uuid);
	}

	// 添加下载图片
	public void addImage(ImageInfo info) {
		// Bound in column order: tag, currUser, dId, time, dName.
		String sql = "insert into image values(?,?,?,?,?)";
		db.execSQL(
				sql,
				new Object[] { info.getTag(), info.getCurrUser(),
						info.getdId(), info.getTime(), info.getdName() });

	}

	// 删除下载图片
	public void deleteImage(String time) {
		// time acts as the image key: every row with that exact time string is removed.
		db.delete("image", " time=? ", new String[] { time });
	}

	// 获取所有下载图片
	public List<ImageInfo> selectAllImage() {
		List<ImageInfo> imags = new ArrayList<ImageInfo>();
		Cursor cursor = db.rawQuery("select * from image", null);
		while (cursor.moveToNext()) {
			ImageInfo info = new ImageInfo();
			info.setTag(cursor.getString(cursor.getColumnIndex("tag")));
			info.setCurrUser(cursor.getString(cursor.getColumnIndex("currUser")));
			info.setdId(cursor.getString(cursor.getColumnIndex("dId")));
			info.setTime(cursor.getString(cursor.getColumnIndex("time")));
			info.setdName(cursor.getString(cursor.getColumnIndex("dName")));
			imags.add(info);
		}
		return imags;
	}

	// 获取下载图片
	public List<ImageInfo> selectVideoImage(String user, String dId) {
		List<ImageInfo> videos = new ArrayList<ImageInfo>();
		String sql = "select * from image where currUser=? and dId=? and tag=? ";
		// Only rows tagged "thum" for this user and device are returned, possibly as an empty
		// list.
		Cursor cursor = db.rawQuery(sql, new String[] { user, dId, "thum" });
		while (cursor.moveToNext()) {
			ImageInfo info = new ImageInfo();
			info.setCurrUser(cursor.getString(cursor.getColumnIndex("currUser")));
			info.setdId(cursor.getString(cursor.getColumnIndex("dId")));
			info.setdName(cursor.getString(cursor.getColumnIndex("dName")));
			info.setTag(cursor.getString(cursor.getColumnIndex("tag")));
			info.setTime(cursor.getString(cursor.getColumnIndex("time")));
			videos.add(info);
		}
		return videos;
	}

	// 删除设备
	public void deleteDevice(String uuid) {
		db.delete("device", "_id=?", new String[] { uuid });
	}

	// 获取所有设备
	public List<RtspDeviceInfo> getRtspDevices() {
		List<RtspDeviceInfo> devices = new ArrayList<RtspDeviceInfo>();
		Cursor cursor = db.rawQuery("select * from device", null);
		while (cursor.moveToNext()) {
			RtspDeviceInfo info = new RtspDeviceInfo();
			info.setUuid(cursor.getString(cursor.getColumnIndex("_id")));
			info.setDeviceChannels(cursor.getInt(cursor
					.getColumnIndex("deviceChannels")));
			info.setDeviceIp(cursor.getString(cursor.getColumnIndex("deviceIp")));
			info.setDeviceName(cursor
					.getString(cursor.getColumnIndex("deviceName")));
			info.setDevicePort(cursor.getInt(cursor.getColumnIndex("devicePort")));
			info.setDeviceType(cursor.getString(cursor
					.getColumnIndex("deviceType")));
			info.setUserName(cursor.getString(cursor.getColumnIndex("userName")));
			info.setUserPwd(cursor.getString(cursor.getColumnIndex("userPwd")));
			devices.add(info);
		}
		return devices;
	}

	// 判断设备是否存在
	public boolean ifDeviceExist(String ip, int port) {
		String sql = "select * from device where deviceIp = ? and devicePort = ? ";
		// The port is passed as text because rawQuery only accepts string arguments.
		Cursor cursor = db.rawQuery(sql, new String[] { ip, port + "" });
		return cursor.moveToFirst();
	}

	public void closeDB() {
		db.close();
	}
}
