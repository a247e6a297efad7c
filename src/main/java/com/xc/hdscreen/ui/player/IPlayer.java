/*
 * Declares the operations a manager of several player views exposes, each view addressed by an
 * integer mapKey. It also holds the integer codes callers pass for camera movement, zoom and focus
 * commands, for scaling, and for stream-change results.
 */
package com.xc.hdscreen.ui.player;

import com.xc.hdscreen.view.GLPlayView;

import java.util.Map;

public interface IPlayer {
    int MAX_SCREEN = 16;
    int EN_LARGE_SCALE = 0;//放大
    int EN_SMALL_SCALE = 1;//缩小
    /**
     * 0 is reserved as the invalid code, below the first START value.
     */
    int PTZCONTROLTYPE_INVALID = 0;

    /**
     * Each direction, zoom and focus action has an odd START code, and its STOP code is START + 1;
     * for example, LEFT_START 5 pairs with LEFT_STOP 6, up to FOCUSFAR 23 and 24.
     */
    int PTZCONTROLTYPE_UP_START = 1;
    int PTZCONTROLTYPE_UP_STOP = 2;
    int PTZCONTROLTYPE_DOWN_START = 3;
    int PTZCONTROLTYPE_DOWN_STOP = 4;
    int PTZCONTROLTYPE_LEFT_START = 5;
    int PTZCONTROLTYPE_LEFT_STOP = 6;
    int PTZCONTROLTYPE_RIGHT_START = 7;
    int PTZCONTROLTYPE_RIGHT_STOP = 8;

    int PTZCONTROLTYPE_UPLEFT_START = 9;//左上
    int PTZCONTROLTYPE_UPLEFT_STOP = 10;
    int PTZCONTROLTYPE_UPRIGHT_START = 11;//右上
    int PTZCONTROLTYPE_UPRIGHT_STOP = 12;
    int PTZCONTROLTYPE_DOWNLEFT_START = 13;//左下
    int PTZCONTROLTYPE_DOWNLEFT_STOP = 14;
    int PTZCONTROLTYPE_DOWNRIGHT_START = 15;//右下
    int PTZCONTROLTYPE_DOWNRIGHT_STOP = 16;

    int PTZCONTROLTYPE_ZOOMWIDE_START = 17;
    int PTZCONTROLTYPE_ZOOMWIDE_STOP = 18;
    int PTZCONTROLTYPE_ZOOMTELE_START = 19;
    int PTZCONTROLTYPE_ZOOMTELE_STOP = 20;
    int PTZCONTROLTYPE_FOCUSNEAR_START = 21;
    int PTZCONTROLTYPE_FOCUSNEAR_STOP = 22;
    int PTZCONTROLTYPE_FOCUSFAR_START = 23;
    int PTZCONTROLTYPE_FOCUSFAR_STOP = 24;

    /**
     * These values reuse 0 and 1, as do EN_LARGE_SCALE/EN_SMALL_SCALE and the CHANGE_STREAM codes,
     * so a value only has meaning together with the parameter or result it appears in.
     */
    int SCALE_START = 0;//开始放大 或缩小
    int SCALE_STOP = 1;//停止放大或缩小

    /**
     * Numbering continues after SCALE_STOP, running from 2 to 5.
     */
    int TURN_UP_SCALE = 2;
    int TURN_DOWN_SCALE = 3;
    int TURN_LEFT_SCALE = 4;
    int TURN_RIGHT_SCALE = 5;

    int CHANGE_STREAM_FAILED = 0;
    int CHANGE_STREAM_SUCCESS = 1;

    PlayerConfig getConfig(int mapKey);

    GLPlayView getPlayerView(final int mapKey);

    void clear();

    void scale(final int mapKey, final int scaleState, final int scaleType);

    boolean takePhoto(int mapKey);

    void createPlayer(PlayerConfig config, int mapKey);

    boolean startRecord(int mapKey);

    boolean stopRecord(int mapKey);

    boolean openVoice(int mapKey);

    boolean closeVoice(int mapKey);

    void closePlayer(int mapKey);

    void closeAll();

    Map<Integer, GLPlayView> getViews();

    boolean isRecording(int mapKey);

    void changScreenParams(int srcmMapKey, PlayerConfig config);

    void reConnection(int mapKey);
}
