/*
 * Rebuilds a ChooseItem and its EqupInfo from the six keys that ChooseItem.toJson writes, using
 * strict getters that throw on a missing or mistyped key.
 */
package com.xc.hdscreen.bean;

import org.json.JSONObject;

public class PaserChooseItem {
    public static ChooseItem PaserSelectDevice(String json){
        ChooseItem chooseItem = new ChooseItem();
        EqupInfo info = new EqupInfo();
        try {
            JSONObject object ;
            object = new JSONObject(json);
            chooseItem.setPlayerId(object.getInt("playerId"));
            chooseItem.setDeviceStreams(object.getInt("deviceStreams"));
            chooseItem.setMode(object.getInt("mode"));
            info.setEqupId(object.getString("deviceId"));
            info.setEquoModle(object.getString("deviceModle"));
            info.setDeviceName(object.getString("deviceName"));
            // Attached last, so on any failed read the item comes back with info null and only the
            // earlier fields set.
            chooseItem.setInfo(info);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chooseItem;
    }
}
