// Stand-in for ShareSDK: the authorization record of one platform (token and other values).
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one platform's values in an in-memory map; getToken reads key "token".
 */
public class PlatformDb {

    private final String platformName;
    private final Map<String, String> values = new HashMap<>();

    PlatformDb(String platformName) {
        this.platformName = platformName;
    }

    public String getToken() {
        return values.get("token");
    }

    public String getPlatformNname() {
        return platformName;
    }

    public String get(String key) {
        return values.get(key);
    }

    void put(String key, String value) {
        values.put(key, value);
    }

    void clear() {
        values.clear();
    }
}
