/*
 * Provides one process-wide helper that reads the latest saved account and saves, loads and
 * deletes per-user playback history in the cache_device table. init must run first with a Context
 * to obtain the DBHelper. Every query wraps its work in OpenDB/closeDB, which share one connection
 * through a counter. The first open fetches the database, and the matching last close shuts it.
 * History is stored as one row per player position, holding a JSON string that PlayerConfig both
 * writes and parses.
 */
package com.xc.hdscreen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.xc.hdscreen.ui.player.PlayerConfig;
import com.xc.hdscreen.utils.StringCache;

import java.util.HashMap;
import java.util.Map;

public class DBUtils {

    private static final String TAG = "DBUtils";

	private static DBUtils dbUtil = null;
	private static DBUtils db = null;

	private DBHelper dbHelper;
	private SQLiteDatabase sqliteDataBase = null;

	/**
	 * Number of open requests not yet matched by closeDB. While it is above zero, sqliteDataBase
	 * is reused instead of reopened.
	 */
	public static int DBBaseSum = 0;

	private Context ctx;

	private DBUtils() {
	}

	public static DBUtils getInstance() {
		synchronized (DBUtils.class) {
			if (db == null) {
				db = new DBUtils();
			}
			return db;
		}
	}

	/**
	 * A null ctx leaves dbHelper unset, and getAccount then returns null.
	 */
	public void init(Context ctx) {
		this.ctx = ctx;
		if (ctx != null) {
			dbHelper = DBHelper.getinstance(ctx);
		}
	}

	/**
	 * Example: two overlapping calls move the count 0→1, which opens the database, then 1→2, which
	 * reuses it. Closing moves 2→1 without closing and 1→0 with closing.
	 */
	private synchronized SQLiteDatabase OpenDB() {
		if (DBBaseSum == 0) {
			sqliteDataBase = dbHelper.getReadableDatabase();
		}
		DBBaseSum++;
		return sqliteDataBase;
	}

	private synchronized void closeDB() {
		if (DBBaseSum == 1) {
			if (sqliteDataBase != null) {
				sqliteDataBase.close();
			}
		}
		DBBaseSum--;
	}
	
	/*************************账号信息****************************/
	public String getAccount(){
		String result = null;
		if(dbHelper != null){
			// Newest rows come first, so the first non-default account found is the most recent
			// real one.
			String sql = "select account from user_Account order by id desc";

			OpenDB();
			Cursor c = sqliteDataBase.rawQuery(sql, null);

			result = "";
			// 查询结果不为空 && 不是默认账号
			if (c != null && c.moveToNext()) {
				result = c.getString(c.getColumnIndex("account"));
				// Entries named "defaultAccount" are skipped. If only such rows remain, the result
				// is "", the same as an empty table.
				while (result.equals("defaultAccount")) {
					if (c.moveToNext()){
						result = c.getString(c.getColumnIndex("account"));
					} else {
						result = "";
						break;
					}
				}
			} 
			c.close();
			closeDB();
			System.out.println("##DBUtil  getCount result=="+ result);
		}
		return result;
	}

    /**
     * @Title insertDeviceCaches
     * @Description 插入历史播放数据
     * @param list
     * @param userId
     */
    public void insertDeviceCaches(Map<Integer, PlayerConfig> list, String userId) {
        if (list == null || TextUtils.isEmpty(userId))
            return;
        //尝试删除老数据
        deleteDeviceCache(userId);
        for (Map.Entry<Integer, PlayerConfig> m : list.entrySet()) {
            // Each entry opens and closes the shared connection on its own.
            insertDeviceCache(m.getKey(), m.getValue(), userId);
        }
    }

    /**
     * @Title insertDeviceCache
     * @Description 插入历史播放数据
     * @param position
     * @param playerConfig
     * @param userId
     */
    private void insertDeviceCache(int position, PlayerConfig playerConfig, String userId) {
        if (playerConfig == null || TextUtils.isEmpty(userId))
            return;

        OpenDB();

        ContentValues values = new ContentValues();
        values.put("userid", userId);
        values.put("position", position);
        values.put("device_id", playerConfig.getDeviceId());
        // The whole config is stored as JSON built for its position. device_id is kept in its own
        // column so deleteDeviceCacheUnbind can match it.
        values.put("player_config", playerConfig.createJSONStr(position));

        if (sqliteDataBase != null)
            sqliteDataBase.insert("cache_device", null, values);
        closeDB();
    }

    /**
     * @return Map<Integer,PlayerConfig>
     * @Title queryDeviceCache
     * @Description 查询最近登录账号下的历史播放设备
     * @param userId
     */
    public Map<Integer, PlayerConfig> queryDeviceCache(String userId) {
        if (TextUtils.isEmpty(userId)) {
            // An empty userId gives null, while a user with no rows gives an empty map.
            return null;
        }

        // Rows are read newest first. put replaces earlier keys, so for a duplicate position the
        // oldest row is what remains.
        String sql = "select * from cache_device where userId = ? order by id desc";
        OpenDB();
        Map<Integer, PlayerConfig> result = new HashMap<Integer, PlayerConfig>();
        if (sqliteDataBase != null) {
            Cursor c = sqliteDataBase.rawQuery(sql, new String[]{userId});
            if (c != null) {
                while (c.moveToNext()) {
                    int position = c.getInt(c.getColumnIndex("position"));
                    String playerConfigStr = c.getString(c.getColumnIndex("player_config"));
                    // Rows with an empty config, or ones PlayerConfig.parse returns null for, are
                    // skipped.
                    if (!TextUtils.isEmpty(playerConfigStr)) {
                        PlayerConfig playerConfig = PlayerConfig.parse(playerConfigStr);
                        if (playerConfig != null) {
                            result.put(position, playerConfig);
                        }
                    }
                }
                if (!c.isClosed()) {
                    c.close();
                }
            }
        }
        closeDB();

        return result;
    }

    /**
     * @Title deleteDeviceCache
     * @Description 删除最近登录账号的历史播放数据
     * @param userId
     */
    public void deleteDeviceCache(String userId) {
        if (TextUtils.isEmpty(userId))
            return;
        OpenDB();
        if (sqliteDataBase != null)
            sqliteDataBase.delete("cache_device", " userId = ? ", new String[]{userId});
        closeDB();
    }

    public void deleteDeviceCacheUnbind(String deviceId) {
        if (TextUtils.isEmpty(deviceId))
            return;
        OpenDB();
        if (sqliteDataBase != null){
            // The user comes from the cached "user_name" value. When it is empty, nothing is
            // deleted.
            String userId  = StringCache.getInstance().queryCache("user_name", "");
            if (!TextUtils.isEmpty(userId)){
                sqliteDataBase.delete("cache_device", " userId = ? and device_id = ?", new String[]{userId, deviceId});
            }
        }
        closeDB();
    }

}
