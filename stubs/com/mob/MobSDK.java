// Stand-in for the MobSDK base of ShareSDK. The sign-in stand-ins reach no service, so there is
// nothing to register the app key with.
package com.mob;

import android.content.Context;

public class MobSDK {

    public static void init(Context ctx, String appKey, String appSecret) {
    }
}
