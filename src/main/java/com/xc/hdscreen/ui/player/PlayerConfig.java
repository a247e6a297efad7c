/*
 * Holds what is needed to open one player: device identity, login details, channel, stream choice
 * and playback state. It is Serializable and also round-trips through JSON. createJSONStr writes
 * one entry tagged with its mapKey, parse reads a single entry back, and parase rebuilds a
 * mapKey-to-config map from a playerlist array. Only fields under the JSON keys survive that trip;
 * the rest keep their defaults. setStreamNum and getStartStream turn the HD, BD and fluency flags
 * into a stream index of 0, 1 or 2.
 */
package com.xc.hdscreen.ui.player;

import android.text.TextUtils;

import com.xc.hdscreen.utils.JniRequestUtils;
import com.xc.hdscreen.utils.LogUtil;
import com.xc.hdscreen.utils.StringCache;
import com.xc.p2pVideo.NativeMediaPlayer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建播放器需要的一些配置
 */

public class PlayerConfig implements Serializable{

    private static final long serialVersionUID = 3620323167943438881L;
    private String deviceName;//设备名称
    /**
     * mode, deviceId and maxChannel are final, so parse and parase must pass them through the
     * constructor rather than through setters.
     */
    private final int mode;//模式
    private String url;
    private final String deviceId;
    /**
     * Defaults to 1, the same fallback index the flag mappings use; parse overwrites it with
     * optInt, which gives 0 when the key is absent.
     */
    private int stream = 1;//码流
    private int channel;//通道
    private final int maxChannel;//最大通道数
    /**
     * Stays -1 until setWidth or setHeight is called; parse and parase do not read width or
     * height, so both are -1 on a rebuilt config.
     */
    private  int width = -1;
    private  int height = -1;
    private final String userName;//动态IP用户名
    private final String privateName;//私有用户名
    private final String privatePWD;//私有密码
    private String privateServer;//对应动态IP中server,私有域名
    private int privatePort;//私有端口
    private String localName;//登录设备用户名
    private String localPwd;//登录设备密码
    /**
     * Only changed through setConnType and not written to JSON.
     */
    private String connType = "";
    private boolean isCanRunThread = true;
    private int tMode;//判断从哪里进入播放
    private boolean isDirect = false;
    private String typeString = "";
    private boolean isPlayback = false;
    private long startTime;//开始生成时间
    private long endTime;//结束生成时间
    private long currentBuffStream = 0;
    private boolean isLocalePlayer = false;
    private String localeDeviceIp;
    private int localeDevicePost;
    private int lastfileType = 4;
    private String sysVersion;//固件版本号
    private String channelName;

    // 设置对应的播放流
    private int fluency = 0;
    /**
     * Flags, each tested against 0 and 1, that setStreamNum stores and getStartStream maps to a
     * stream index.
     */
    private int bd = 0;
    private int hd = 0;
    
    private boolean remotePlay = false;
    
    public int getFluency() {
        return fluency;
    }

    public void setFluency(int fluency) {
        this.fluency = fluency;
    }

    /**
     * Takes thirteen values in a fixed order; localUser and localPwd are stored as localName and
     * localPwd, which the JSON calls local_user and local_pwd.
     */
    public PlayerConfig(int tMode,int mode, String deviceId, int maxChannel, String userName, String privateName, String privatePWD, String privateServer,
                        int privatePort, String deviceName, String localUser, String localPwd,String sysVersion) {
        this.tMode = tMode;
        this.mode = mode;
        this.deviceId = deviceId;
        this.maxChannel = maxChannel;
        this.userName = userName;
        this.privateName = privateName;
        this.privatePWD = privatePWD;
        this.privateServer = privateServer;
        this.privatePort = privatePort;
        this.deviceName = deviceName;
        this.localName = localUser;
        this.localPwd = localPwd;
        this.sysVersion = sysVersion;
    }

    public String getSysVersion() {
        return sysVersion;
    }

    public void setSysVersion(String sysVersion) {
        this.sysVersion = sysVersion;
    }

    public void setLastFileType(int fileType){
        lastfileType = fileType;
    }

    public int getLastFileType(){
        return lastfileType;
    }

    public boolean isRemotePlay() {
        return remotePlay;
    }

    public void setRemotePlay(boolean remotePlay) {
        this.remotePlay = remotePlay;
    }

    public String getConnType() {
        return connType;
    }

    public void setConnType(String connType) {
        this.connType = connType;
    }

    public int getBd() {
        return bd;
    }

    public void setBd(int bd) {
        this.bd = bd;
    }

    public int getHd() {
        return hd;
    }

    public void setHd(int hd) {
        this.hd = hd;
    }
    
    //通道名称
    public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	//动态IP局域网设备IP
    public String getLocaleDeviceIp() {
        return localeDeviceIp;
    }

    public void setLocaleDeviceIp(String localeDeviceIp) {
        this.localeDeviceIp = localeDeviceIp;
    }

    //动态IP局域网设备端口
    public int getLocaleDevicePost() {
        return localeDevicePost;
    }

    public void setLocaleDevicePost(int localeDevicePost) {
        this.localeDevicePost = localeDevicePost;
    }

    //判断是否走的是动态IP局域网
    public boolean isLocalePlayer() {
        return isLocalePlayer;
    }

    public void setLocalePlayer(boolean localePlayer) {
        isLocalePlayer = localePlayer;
    }

    //获取当前回放的现实的流量
    public long getCurrentBuffStream() {
        return currentBuffStream;
    }

    public void setCurrentBuffStream(long currentBuffStream) {
        this.currentBuffStream = currentBuffStream;
    }

    //录像回放传递开始时间
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    //录像回放传递结束时间
    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    //判断是否在回放界面存在录像回放
    public boolean isPlayback() {
        return isPlayback;
    }

    public void setPlayback(boolean playback) {
        isPlayback = playback;
    }

    public void setPrivatePort(int privatePort) {
        this.privatePort = privatePort;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTypeString() {
        return typeString;
    }

    public void setPrivateServer(String privateServer) {
        this.privateServer = privateServer;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public boolean isDirect() {
        return isDirect;
    }

    public void setDirect(boolean direct) {
        isDirect = direct;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public void setLocalPwd(String localPwd) {
        this.localPwd = localPwd;
    }

    public int gettMode() {
        return tMode;
    }

    public void settMode(int tMode) {
        this.tMode = tMode;
    }

    /**
     * Sends a cmd_get_stream_info request for deviceId with the local login through
     * NativeMediaPlayer.JniGetDeviceStreamStates, passing mode as channel_id. The native status is
     * only logged, no field changes, and false is returned in every case; playerId appears only in
     * the log line.
     */
    public boolean setDefaultStream(int playerId){
        LogUtil.debugLog("PlayerConfig##setdefaultStream playerId = %d,mode = %d ,deviceId = %s",playerId,mode,deviceId);
        Map<String,Object> param = new HashMap<>();
        param.put("cmd","cmd_get_stream_info");
        param.put("device_id",deviceId);
        param.put("dev_username",localName);
        param.put("dev_passwd",localPwd);
        param.put("channel_id",mode);

        int temp = NativeMediaPlayer.JniGetDeviceStreamStates(deviceId, JniRequestUtils.getRequestToJni(param));
        LogUtil.debugLog("PlayerConfig##setdefaultStream faild temp = %d",temp);
        return false;
    }

    /**
     * Maps the stored flags to a stream index: hd=1, bd=0, fluency=0 gives 0; hd=1, bd=1,
     * fluency=0 gives 1; hd=1, bd=1, fluency=1 gives 2; any other mix, such as hd=0, gives 1. No
     * two tests can match together, so their order does not matter.
     */
    public int getStartStream(){
        if(hd == 1 && bd == 0 && fluency == 0){
            return 0;
        }

        if(hd == 1 && bd == 1 && fluency == 0){
            return 1;
        }

        if(hd == 1 && bd == 1 && fluency == 1){
            return 2;
        }
        return 1;
    }

    /**
     * Stores the three flags and writes the same mapping as getStartStream into stream; the local
     * starts at 1, so unmatched combinations fall back to index 1. Example: setStreamNum(1, 1, 1)
     * leaves stream = 2.
     */
    public void setStreamNum(int hd,int bd, int fl){
        int stream = 1;
        this.fluency = fl;
        this.bd = bd;
        this.hd = hd;
        if(hd == 1 && bd == 0 && fl == 0){
            stream = 0;
        }

        if(hd == 1 && bd == 1 && fl == 0){
            stream =  1;
        }

        if(hd == 1 && bd == 1 && fl == 1){
            stream =  2;
        }

        setStream(stream);
    }

    /**
     * Reads HD, BD and Fluent from a JSON object whose values are numeric strings, then applies
     * the same mapping. A missing key, bad JSON or a non-numeric value is caught, and 1 is
     * returned, since stream only changes after all three values have parsed.
     */
    private int streamNum(String data){
        int stream = 1;
        int hd = 0;
        int fl = 0;
        int bd = 0;
        try {
            JSONObject object = new JSONObject(data);
            hd = Integer.parseInt(object.getString("HD"));
            bd = Integer.parseInt(object.getString("BD"));
            fl = Integer.parseInt(object.getString("Fluent"));
            if(hd == 1 && bd == 0 && fl == 0){
                stream = 0;
            }else if(hd == 1 && bd == 1 && fl == 0){
                stream =  1;
            }else if(hd == 1 && bd == 1 && fl == 1){
                stream =  2;
            }else {
                stream = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stream;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getLocalName() {
        return localName;
    }

    public String getLocalPwd() {
        return localPwd;
    }

    public int getPrivatePort() {
        return privatePort;
    }

    public int getStream() {
        return stream;
    }

    public void setStream(int stream) {
        this.stream = stream;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getMode() {
        return mode;
    }

    public String getUrl() {
        return url;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getMaxChannel() {
        return 0;
    }

    /**
     * Ignores the userName field and returns the value cached under user_name, or an empty string
     * when nothing is cached; createJSONStr and toString still use the field.
     */
    public String getUserName() {
        String temp = StringCache.getInstance().queryCache("user_name","");
        return temp;
    }

    public String getPrivateName() {
        return privateName;
    }

    public String getPrivatePWD() {
        return privatePWD;
    }

    public String getPrivateServer() {
        return privateServer;
    }

    /**
     * Two configs match when mode, deviceId, stream, channel, maxChannel, privateServer,
     * privatePort and tMode agree; deviceName, credentials, URL and playback state are not
     * compared. deviceId and privateServer are dereferenced on this object, so both must be
     * non-null here.
     */
    @Override
    public boolean equals(Object o) {
        if(o == null){
            return false;
        }
        if(this == o) {
            return true;
        }
        if(o instanceof PlayerConfig){
            PlayerConfig config = (PlayerConfig) o;
            if(this.mode == config.getMode() && this.deviceId.equals(config.getDeviceId()) &&
                    this.stream == config.getStream() && this.channel == config.getChannel() &&
                    this.maxChannel == config.getMaxChannel() &&
                    this.privateServer.equals(config.getPrivateServer()) &&
                    this.privatePort == config.getPrivatePort() && tMode == config.gettMode()){
                return true;
            }
            return false;
        }
        return false;
    }

    // 下面是转换成json字符串的方法
    public String createJSONStr(int mapKey) {
        String retStr = "";
        try {
            JSONObject json = new JSONObject();
            json.put("mapKey", mapKey);
            json.put("tMode", tMode);
            json.put("deviceName", deviceName);
            json.put("mode", mode);
            json.put("url", url);
            json.put("deviceId", deviceId);
            json.put("stream", stream);
            json.put("channel", channel);
            json.put("maxChannel", maxChannel);
            json.put("width", width);
            json.put("height", height);
            json.put("userName", userName);
            json.put("privateName", privateName);
            json.put("privatePWD", privatePWD);
            json.put("privateServer", privateServer);
            json.put("privatePort", privatePort);
            json.put("local_user", localName);
            json.put("local_pwd", localPwd);
            json.put("isdirect", isDirect);
            json.put("typestring", typeString);
            json.put("channelName", channelName);
            json.put("sys_version",sysVersion);

            retStr = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retStr;
    }

    // 解析json字符串的方法
    public static PlayerConfig parse(String str) {
        // Returns null for null or empty input and for text that is not valid JSON; otherwise
        // builds a config from the keys createJSONStr writes. Missing keys take the org.json
        // defaults 0, empty string and false, so an entry without stream gets stream 0, not the
        // field default 1.
        PlayerConfig retConfig = null;
        if (TextUtils.isEmpty(str)) return retConfig;

        try {
            JSONObject json = new JSONObject(str);
            if (null != json) {
                // 获取数据
                retConfig = new PlayerConfig(json.optInt("tMode"), json.optInt("mode"), json.optString("deviceId"),
                        json.optInt("maxChannel"), json.optString("userName"), json.optString("privateName"),
                        json.optString("privatePWD"), json.optString("privateServer"), json.optInt("privatePort"),
                        json.optString("deviceName"), json.optString("local_user"), json.optString("local_pwd"),json.optString("sys_version"));
                retConfig.setDirect(json.optBoolean("isdirect"));
                retConfig.setTypeString(json.optString("typestring"));
                retConfig.setUrl(json.optString("url"));
                retConfig.setStream(json.optInt("stream"));
                retConfig.setChannel(json.optInt("channel"));
                retConfig.setChannelName(json.optString("channelName"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retConfig;
    }

    // 解析json字符串的方法
    public static Map<Integer, PlayerConfig> parase(String str) {
        // The result depends on how input fails: null or empty input gives null, and valid JSON
        // without a playerlist array also gives null. Text that is not valid JSON gives an empty
        // map, because retMap already exists when the exception is caught.
        Map<Integer, PlayerConfig> retMap = null;
        if (TextUtils.isEmpty(str)) return retMap;

        LogUtil.debugLog("PlayerConfig##parase str = %s",str);
        retMap = new HashMap<>();
        try {
            JSONObject json = new JSONObject(str);
            if (null != json) {
                // 下面开始解析数据
                JSONArray arr = json.optJSONArray("playerlist");
                if(arr == null) return null;
                // config and mapKey live outside the loop, so an element that is not an object
                // leaves both at the previous entry's values, and the put below only repeats that
                // entry; a non-object first element adds nothing.
                PlayerConfig config = null;
                int mapKey = 0;
                int arrLength = arr.length();
                LogUtil.debugLog("PlayerConfig##parase arrLength = %d",arrLength);
                for (int i = 0; i < arrLength; i++) {
                    JSONObject tempJson = arr.optJSONObject(i);
                    if(tempJson != null){
                        // Entries sharing a mapKey overwrite each other, so the last one in the
                        // array wins; a missing mapKey reads as 0.
                        mapKey = tempJson.optInt("mapKey");
                        config = new PlayerConfig(tempJson.optInt("tMode"), tempJson.optInt("mode"), tempJson.optString("deviceId"),
                                tempJson.optInt("maxChannel"), tempJson.optString("userName"), tempJson.optString("privateName"),
                                tempJson.optString("privatePWD"), tempJson.optString("privateServer"), tempJson.optInt("privatePort"),
                                tempJson.optString("deviceName"), tempJson.optString("local_user"), tempJson.optString("local_pwd"),tempJson.optString("sys_version"));
                        config.setDirect(tempJson.optBoolean("isdirect"));
                        config.setTypeString(tempJson.optString("typestring"));
                        config.setUrl(tempJson.optString("url"));
                        config.setStream(tempJson.optInt("stream"));
                        config.setChannel(tempJson.optInt("channel"));
                        config.setChannelName(tempJson.optString("channelName"));
                    }
                    if (config != null)
                        retMap.put(mapKey, config);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return retMap;
    }

    @Override
    public String toString() {
        return "PlayerConfig{" +
                "deviceName='" + deviceName + '\'' +
                ", mode=" + mode +
                ", url='" + url + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", stream=" + stream +
                ", channel=" + channel +
                ", maxChannel=" + maxChannel +
                ", width=" + width +
                ", height=" + height +
                ", userName='" + userName + '\'' +
                ", privateName='" + privateName + '\'' +
                ", privatePWD='" + privatePWD + '\'' +
                ", privateServer='" + privateServer + '\'' +
                ", privatePort=" + privatePort +
                ", localName='" + localName + '\'' +
                ", localPwd='" + localPwd + '\'' +
                ", connType='" + connType + '\'' +
                ", isCanRunThread=" + isCanRunThread +
                ", tMode=" + tMode +
                ", isDirect=" + isDirect +
                ", typeString='" + typeString + '\'' +
                ", isPlayback=" + isPlayback +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", currentBuffStream=" + currentBuffStream +
                ", isLocalePlayer=" + isLocalePlayer +
                ", localeDeviceIp='" + localeDeviceIp + '\'' +
                ", localeDevicePost=" + localeDevicePost +
                ", lastfileType=" + lastfileType +
                ", channelName='" + channelName + '\'' +
                ", fluency=" + fluency +
                ", bd=" + bd +
                ", hd=" + hd +
                ", remotePlay=" + remotePlay +
                '}';
    }
}
