// Stand-in for the FH fisheye SDK: the dewarping limits of a render window.
package com.fh.lib;

public class FHSDK {

    // The stand-in treats every camera as a 180-degree fisheye looking up or down,
    // which shows at most 90 degrees from its axis to the horizon.
    private static final float FISHEYE_HALF_ANGLE = 90f;

    /** The largest vertical view angle for the window. */
    public static float getMaxVDegress(long hwin) {
        return FISHEYE_HALF_ANGLE;
    }
}
