/*
 * Formats bytes as binary or hex text and maps a color to an index in a fixed 24-entry color
 * table. colorTransform snaps each RGB channel to one of five levels with approPosition, then
 * looks the snapped opaque color up in color24.
 */
package com.tormetec.smartHome.Util;

import android.graphics.Color;

public class Util {
    /**
     * Opaque ARGB values; colorTransform returns positions in this array.
     */
    static int[] color24 =
            {0xFFFF0000, 0xFFFF3F00, 0xFFFF7F00, 0xFFFFBF00, 0xFFFFFF00, 0xFFBFFF00,
                    0xFF7FFF00, 0xFF3FFF00, 0xFF00FF00, 0xFF00FF3F, 0xFF00FF7F, 0xFF00FFBF,
                    0xFF00FFFF, 0xFF00BFFF, 0xFF007FFF, 0xFF003FFF, 0xFF0000FF,
                    0xFF3F00FF, 0xFF7F00FF, 0xFFBF00FF, 0xFFFF00FF, 0xFFFF00BF,
                    0xFFFF007F, 0xFFFF003F};

    public static String byte2bits(byte b) {
        //set bit 8 so that leading zeros are kept
        String val = Integer.toBinaryString(b | 0x100);
        int len = val.length();
        // Keeps the last eight digits: 0x05 gives "100000101" then "00000101", and a negative byte
        // such as 0xF0 sign-extends but still ends "11110000".
        val = val.substring(len - 8, len);
        return val;
    }

    public static String byte2bits(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Every byte, the last included, is followed by three spaces; an empty array gives an
            // empty string.
            sb.append(byte2bits(b)).append("   ");
        }

        return sb.toString();
    }

    public static final String bytesToHexString(byte[] bArray) {
        StringBuffer sb = new StringBuffer(bArray.length);
        String sTemp;
        for (int i = 0; i < bArray.length; i++) {
            // Masking drops sign extension; 0x0A becomes "a", gets a leading 0 and is uppercased
            // to "0A".
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }


    public static int colorTransform(int color) {
        int index = 0;
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        int newColor = Color.rgb(approPosition(r), approPosition(g), approPosition(b));
        //新い色をデバグする
        LogUtil.d("newColor" + Integer.toHexString(newColor));
        //color24からの色posを捜す
        for (int i = 0; i < color24.length; i++) {
            // Only exact matches count, so a snapped color not in the table, such as 127,127,127,
            // leaves index at 0, the same as the first entry. For example 200,100,20 snaps to
            // 255,127,0 and returns 2.
            if (color24[i] == newColor) {
                index = i;
                break;
            }
        }

        return index;
    }

    //255の平均をそれぞれの色の範囲に収める
    private static int approPosition(int c) {
        int newC;

        // Below 32 maps to 0, 32–95 to 63, 96–127 to 127, 128–159 to 191, and anything higher to
        // 255.
        if (c < 32) {
            newC = 0;
        } else if (c >= 32 && c < 96) {
            newC = 63;
        } else if (c >= 96 && c < 128) {
            newC = 127;
        } else if (c >= 128 && c < 160) {
            newC = 191;
        } else {
            newC = 255;
        }
        return newC;
    }
}
