/*
 * Holds one shared instance with fixed test values, a light address, group, MAC, upgrade time and
 * demo song path, that the test screen passes to the SDK. It also opens the bundled firmware asset
 * as a stream for version checks and upgrades.
 */
package com.tormetec.smartHome.LightApp.BlurToothLight_Second;

import android.content.Context;

import com.tormetec.smartHome.Util.LogUtil;

import java.io.IOException;
import java.io.InputStream;

public class BleSdkManager {
    private static BleSdkManager instance; // 私有的实例对象
    private InputStream firmware;       //固件流

    /**
     * Fixed test values. They are package-visible and read directly by TestActivity.
     */
    String testMac = "00:21:4d:08:03:94";
    int testDevAddr = 117;
    int testGroupID = 1;
    int upgradetime = 15;
    String demoMusic = "/storage/sdcard1/Music/北京天使合唱团-乘着歌声的翅膀.mp3";

    /**
     * The context is not kept. getFirmware takes its own.
     */
    private BleSdkManager(Context context) {
    }

    /**
     * Double-checked locking. The first caller's context is passed to the constructor, and later
     * contexts are ignored.
     */
    public static BleSdkManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BleSdkManager.class) {
                if (instance == null) {
                    instance = new BleSdkManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * The firmware stream, opened afresh from the app's asset: reading the version or upgrading
     * uses it up.
     */
    InputStream getFirmware(Context context) {
        try {
            firmware = context.getAssets().open("light_8266-version-20160809.bin");
        } catch (IOException e) {
            // On failure the exception is logged, and the last stream opened, or null on the first
            // call, is returned.
            LogUtil.t(e);
        }
        return firmware;
    }



}
