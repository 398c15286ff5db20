/*
 * Builds control commands for Gizwits Wi-Fi lights and outlets, sends them as JSON through
 * GizWifiDevice.write, and keeps state for each device keyed by its MAC address. Each write stores
 * its key/value map as pending in modifiedData and then asks the device for its status.
 * handeResponseData compares the reported entity0 values with that pending map: on a mismatch it
 * resends the map, and on a match it clears the entry and merges the report into savedData, which
 * the getters read. Timers travel as 4-byte slots packed into 120-byte blocks, with the minute of
 * day converted between local time and GMT+8 and the weekday bits rotated when that conversion
 * crosses midnight. getTimers and getOLTimers undo this packing, and compareTimerList matches the
 * decoded timers against a local list.
 */
package com.tormetec.smartHome.LightApp.Equipment.Config;

import android.support.annotation.NonNull;
import android.util.Log;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.tormetec.smartHome.Util.LogUtil;
import com.tormetec.smartHome.Util.Util;
import com.xtremeprog.xpgconnect.XPGWifiBinary;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so every caller in the process shares the same pending and saved maps.
 */
public class LightWifiData {
    private static final String TAG = "LightWifiDataMe";
    /**
     * Pending command maps per device MAC. writeDevice stores the map it sends, and
     * handeResponseData removes it once a status report matches it. A newer write to the same MAC
     * replaces the older pending map.
     */
    private static Map<String, Map<String, Object>> modifiedData = new HashMap<String, Map<String, Object>>();
    /**
     * Last reported state per device MAC, merged key by key from status reports. getDeviceStatus
     * and the helpers built on it read only from here, never from modifiedData.
     */
    private static Map<String, Map<String, Object>> savedData = new HashMap<String, Map<String, Object>>();

    /**
     * Clears only the reported state; pending commands in modifiedData stay until
     * clearUnfonfirmData runs or a matching report arrives.
     */
    public static void clearWifiData() {
        savedData.clear();
    }

    //check有没有存储过此数据
    public static boolean checkWifiData(String mac) {
        // True once a report for this MAC has been merged since the last clearWifiData.
        boolean retr = false;
        if (savedData.get(mac) != null) {
            retr = true;
        }
        return retr;
    }

    //设置本地时间与北京时间的时间差,用毫秒来表示
    private static long TimeToBeiJing() {
        // Formats the current local wall-clock time as text and parses that text as if it were
        // GMT+8, so the result is the local zone offset minus eight hours: -8 h in UTC, 0 in GMT+8
        // and +1 h in GMT+9. The text drops milliseconds, so the result is also lower by the
        // current sub-second remainder. If parsing fails, the initial one day is kept, which the
        // callers' modulo-1440 arithmetic turns into no shift at all.
        long retr = 24 * 60 * 60 * 1000l;//相差毫秒数，初始设置为1天
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA
        );
        sdf.setTimeZone(TimeZone.getDefault());
        Date local = new Date(System.currentTimeMillis());//本地时间
        String timestring = sdf.format(local);
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        sdf2.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        Date dlocal;
        long dif;
        try {
            dlocal = sdf2.parse(timestring);
            dif = dlocal.getTime() - local.getTime();
            retr = dif;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retr;
    }


    /**
     * Converts a local minute of day to GMT+8 and packs it with the day flags, group and on/off
     * flag. The rotations below change the given week array in place. Index i of week becomes bit
     * i of byte 0.
     */
    private static byte[] setTimer(@NonNull int[] week, @NonNull int groupID, @NonNull boolean isOpenOper, @NonNull int time, @NonNull int isTemp) {
		/*
		 * 4个字节：星期位、组号、时间低字节、时间高7位及开关标志
		 */

        byte[] data = {0, 0, 0, 0};
        // Subtracts the offset in whole minutes and adds 1440 first so the sum stays non-negative;
        // in UTC, time 1200 (20:00) gives (1200 + 1440 + 480) % 1440 = 240, and with the one-day
        // fallback the result equals time.
        int btime = (time + 24 * 60 - (int) TimeToBeiJing() / (60 * 1000)) % (24 * 60);

        boolean lastDay = false;
        boolean nextDay = false;
        // A smaller result with a negative offset means GMT+8 is already on the following day, as
        // in the 1200 to 240 example.
        if (btime < time) {
            if (TimeToBeiJing() < 0) {
                lastDay = true;
            }
        }
        // A larger result with a positive offset means GMT+8 is still on the previous day; in
        // GMT+9, time 30 gives (30 + 1440 - 60) % 1440 = 1410.
        if (btime > time) {
            if (TimeToBeiJing() > 0) {
                nextDay = true;
            }
        }

        // Rotates left: the flag at index i+1 moves to i and index 0 wraps to the end, so each
        // selected day moves one index earlier.
        if (nextDay) {

            int save = week[0];
            for (int i = 0; i < (week.length - 1); i++) {
                week[i] = week[i + 1];

            }
            week[week.length - 1] = save;
        }

        // Rotates right: each flag moves one index later and the last one wraps to index 0.
        if (lastDay) {

            int save = week[week.length - 1];
            for (int i = week.length - 1; i > 0; i--) {
                week[i] = week[i - 1];
            }
            week[0] = save;
        }

        // A day counts only when its flag is exactly 1. With no day set, the slot is marked 0x80,
        // which has no bits set among 0 to 6.
        boolean isOnce = true;
        for (int i = 0; i < week.length; i++) {

            if (week[i] == 1) {
                data[0] |= (1 << (i));
                isOnce = false;
            }
        }
        if (isOnce) {
            data[0] = (byte) 0x80;
        }

        // For outlets, a temp timer overwrites the day bits with 0x81, and getOLTimers looks for
        // this exact value to restore the flag.
        if ((isTemp == 1) &&
                (Constant.getLightType() == LightType.OUTLET)) {
            data[0] = (byte) 0x81;
        }
        data[1] = (byte) groupID;

        // btime is at most 1439, so the high byte is at most 5 and bit 7 stays free for the on/off
        // flag; 1200 splits into 4 and 176.
        data[3] |= btime / 256;
        data[2] |= btime % 256;

		/* 设置开启或关闭 */
        if (isOpenOper) {
            data[3] |= 0x80;
        }
        return data;
    }

    /**
     * Colour slot for one timer: byte 0 holds colour, byte 1 brightness, and bytes 2 and 3 stay
     * zero. Both values keep only their low 8 bits.
     */
    private static byte[] setTimerColor(int color, int brightness) {
        byte[] date = {0, 0, 0, 0};
        date[0] = (byte) color;
        date[1] = (byte) brightness;
        return date;
    }

    private static byte[] setTimer(Timer timer) {
        // getGradent is passed as isTemp, so only a value of 1 triggers the outlet marker.
        return setTimer(timer.getWeek(), timer.getGroupID(), timer.isOpenOper(), timer.getTime(), timer.getGradent());
    }

    private static byte[] setTimerColor(Timer timer) {
        return setTimerColor(timer.getColor(), timer.getBrightness());
    }


    //由定时器列表生成byte[]
    private static byte[] getTimerString(List<Timer> timerList) {

        // Each timer goes into 4 bytes at offset 4*i of a fixed 120-byte block, so 30 timers fit,
        // and a longer list makes addBytes throw ArrayIndexOutOfBoundsException. Unused slots stay
        // all zero, which the decoders treat as the end of the list.
        byte[] date = new byte[120];
        for (int i = 0; i < timerList.size(); i++) {

            Timer timer = timerList.get(i);
            byte[] temp = setTimer(timer);
            addBytes(date, temp, i * 4);
        }

        LogUtil.d("getTimerString  " + Util.byte2bits(date));
        LogUtil.d("getTimerString  " + Util.bytesToHexString(date));
        return date;
    }


    private static byte[] getTimerColorString(List<Timer> timerList) {
        // Uses the same 30-slot layout as getTimerString, so slot i of both blocks describes the
        // same timer.
        byte[] date = new byte[120];
        for (int i = 0; i < timerList.size(); i++) {

            Timer timer = timerList.get(i);

            byte[] temp = setTimerColor(timer);
            addBytes(date, temp, i * 4);
        }

        LogUtil.d("getTimerColorString  " + Util.byte2bits(date));

        LogUtil.d("getTimerColorString  " + Util.bytesToHexString(date));
        return date;
    }

    private static GizWifiDevice myDevice;

    /**
     * Sends the two bytes 1 and progress, binary-encoded under the UNUSED key, to each device,
     * keeping only the low 8 bits of progress. Every device gets a pending entry that refers to
     * the same map object.
     */
    public static void startColorful(List<GizWifiDevice> deviceList, int progress) {
        Map<String, Object> map = new HashMap<String, Object>();
        byte datas[] = new byte[2];
        datas[0] = 1;
        datas[1] = (byte) progress;

        String data = new String(XPGWifiBinary.encode(datas));
        map.put("UNUSED", data);

        for (GizWifiDevice device : deviceList)
            writeDevice(device, map);
    }

    /**
     * Sends the same message with both bytes zero.
     */
    public static void stopColorful(List<GizWifiDevice> deviceList) {
        Map<String, Object> map = new HashMap<String, Object>();
        byte datas[] = new byte[2];
        datas[0] = 0;
        datas[1] = 0;

        String data = new String(XPGWifiBinary.encode(datas));
        map.put("UNUSED", data);

        for (GizWifiDevice device : deviceList)
            writeDevice(device, map);
    }


    // 控制单点发送支持单个
    private static void writeDevice(final GizWifiDevice xpgWifiDevice, Map<String, Object> map) {
        // Stores the map as pending for this MAC before sending, so a later mismatch resends only
        // the latest command, and on JSONException the map stays pending even though nothing was
        // written. The payload is {"cmd":1,"entity0":{...}}, and a cmd 2 status request follows at
        // once.
        String jsonstring = null;
        try {
            modifiedData.put(xpgWifiDevice.getMacAddress(), map);
            JSONObject jsonsend = new JSONObject();
            jsonsend.put("cmd", 1);
            JSONObject jsonparam = new JSONObject();
            Iterator<String> it = map.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                jsonparam.put(key, map.get(key));
            }
            jsonsend.put("entity0", jsonparam);
            jsonstring = jsonsend.toString();
            LogUtil.d("write", jsonstring);
            Log.d(TAG, "writeDevice" + xpgWifiDevice.getMacAddress() + ";value=" + jsonstring);
            xpgWifiDevice.write(jsonstring);
            requestDeviceStatus(xpgWifiDevice);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void writeOnoff(GizWifiDevice xpgWifiDevice, boolean onOff) {

        Map<String, Object> map = new HashMap<String, Object>();
        if (onOff) {
            map.put("OnOff", 1);
        } else {
            map.put("OnOff", 0);
        }

        writeDevice(xpgWifiDevice, map);

    }


    public static void writeColor(GizWifiDevice xpgWifiDevice, int brightness, int colortemp) {

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("COLORBRIGHT", brightness);
        map.put("COLORVALUE", colortemp);

        writeDevice(xpgWifiDevice, map);
    }


    public static void writeTimer(GizWifiDevice xpgWifiDevice, List<Timer> list) {
        // Both blocks are built from the same list, but outlets send only TIMER, so for them
        // handeResponseData checks just that key.
        Map<String, Object> map = new HashMap<String, Object>();
        String timerstring = new String(XPGWifiBinary.encode(getTimerString(list)));
        String timercolorstring = new String(XPGWifiBinary.encode(getTimerColorString(list)));
        map.put("TIMER", timerstring);
        if (Constant.getLightType() != LightType.OUTLET)
            map.put("TIMER_COL_VAL", timercolorstring);

        writeDevice(xpgWifiDevice, map);
        Log.d("ldata", map.toString());
    }

    private static void addBytes(byte[] goal, byte[] source, int offset) {
        // Throws ArrayIndexOutOfBoundsException when goal is shorter than offset plus
        // source.length.
        for (int i = 0; i < source.length; i++) {
            goal[offset + i] = source[i];
        }

    }

    public static void clearUnfonfirmData() {
        modifiedData.clear();
    }

    private static boolean checkUnconfirmData() {
        // True only when no device at all has a pending map, not just the device that answered.
        Boolean retr = false;
        if (modifiedData.size() == 0) {
            retr = true;
        }
        return retr;
    }

    //处理超时response
    public static void timeoutResponseData(GizWifiDevice xpgWifiDevice) {
        // Only asks for status again; the pending map is kept and checked when the report arrives.
        Map<String, Object> pending = modifiedData.get(xpgWifiDevice.getMacAddress());
        if (pending != null) {
            requestDeviceStatus(xpgWifiDevice);
        }
    }

    //Boolean :待确定的云上数据的返回，如果返回true：所有待确认项已经处理完成，返回false，表示还有待确认项
    public static boolean handeResponseData(GizWifiDevice xpgWifiDevice, Map<String, Object> dataMap) {
        // An empty callback map or one without a data string returns at once, still reporting
        // whether anything is pending. On a mismatch the pending map is resent and the report is
        // not merged into savedData. On a match the pending entry is dropped before the merge.
        if (dataMap.size() == 0) {
            return checkUnconfirmData();
        }

        String dataString = (String) dataMap.get("data");
        if (dataString == null) {
            return checkUnconfirmData();
        }

        Log.d(TAG, "handeResponseData device" + xpgWifiDevice.getMacAddress());

        try {
            // Bad JSON or a missing entity0 throws into the catch below, so nothing is compared or
            // saved and only the pending check is returned.
            JSONObject json = new JSONObject(dataString);
            JSONObject entity0 = (JSONObject) json.get("entity0");
            // A report for a device with no pending entry skips the comparison and goes straight
            // to the merge.
            Map<String, Object> pending = modifiedData.get(xpgWifiDevice.getMacAddress());

            if (pending != null) {
                boolean dataok = true;
                // Only keys present both in the pending map and in this reply are compared, so a
                // key the reply omits counts as matching. Sent and reported values are compared
                // by their text, so a number matches its echo.
                if (pending.get("OnOff") != null && entity0.has("OnOff")) {
                    String srcStr = pending.get("OnOff").toString();
                    if (!srcStr.equals(String.valueOf(entity0.get("OnOff")))) {
                        Log.d(TAG, "ON_OFF result error!");
                        dataok = false;
                    }
                }
                if (pending.get("COLORBRIGHT") != null && entity0.has("COLORBRIGHT")) {
                    String srcStr = pending.get("COLORBRIGHT").toString();
                    if (!srcStr.equals(String.valueOf(entity0.get("COLORBRIGHT")))) {
                        Log.d(TAG, "BRIGHTNESS result error!");
                        dataok = false;
                    }
                }
                if (pending.get("COLORVALUE") != null && entity0.has("COLORVALUE")) {
                    String srcStr = pending.get("COLORVALUE").toString();
                    Log.d(TAG, "COLOR_TEMPERATURE send[" + srcStr + "],recv[" + entity0.get("COLORVALUE") + "]");
                    if (!srcStr.equals(String.valueOf(entity0.get("COLORVALUE")))) {
                        Log.d(TAG, "COLOR_TEMPERATURE result error!");
                        dataok = false;
                    }
                }
                // The binary-encoded timer strings are compared with equals against the raw JSON
                // value, so they match only when the report holds a String.
                if (pending.get("TIMER") != null && entity0.has("TIMER")) {
                    String srcStr = pending.get("TIMER").toString();
                    if (!srcStr.equals(entity0.get("TIMER"))) {
                        Log.d(TAG, "TIMER result error!");
                        dataok = false;
                    }
                }
                if (pending.get("TIMER_COL_VAL") != null && entity0.has("TIMER_COL_VAL")) {
                    String srcStr = pending.get("TIMER_COL_VAL").toString();
                    if (!srcStr.equals(entity0.get("TIMER_COL_VAL"))) {
                        Log.d(TAG, "TIMER_COL_VAL result error!");
                        dataok = false;
                    }
                }
                // writeDevice stores the same map as pending again and already sends a status
                // request, so this call sends a second request.
                if (!dataok) {
                    //resend all packages here
                    Log.d(TAG, "resend data" + String.valueOf(modifiedData.get(xpgWifiDevice.getMacAddress())));
                    writeDevice(xpgWifiDevice, modifiedData.get(xpgWifiDevice.getMacAddress()));
                    requestDeviceStatus(xpgWifiDevice);
                    return false;
                }
                Log.d(TAG, "clear data" + xpgWifiDevice.getMacAddress());
                modifiedData.remove(xpgWifiDevice.getMacAddress());
            }

            // Only keys present in this report overwrite saved values; values for keys the report
            // omits stay as they were.
            Map<String, Object> saved = savedData.get(xpgWifiDevice.getMacAddress());
            if (saved == null) {
                saved = new HashMap<String, Object>();
            }

            //将update好的数据暂时存入saved
            if (entity0.has("OnOff")) {

                saved.put("OnOff", entity0.get("OnOff"));
            }
            if (entity0.has("COLORVALUE")) {
                saved.put("COLORVALUE", entity0.get("COLORVALUE"));
            }
            if (entity0.has("COLORBRIGHT")) {
                saved.put("COLORBRIGHT", entity0.get("COLORBRIGHT"));
            }
            if (entity0.has("UNUSED")) {
                saved.put("UNUSED", entity0.get("UNUSED"));
            }
            if (entity0.has("TIMER")) {
                saved.put("TIMER", entity0.get("TIMER"));
            }
            if (entity0.has("TIMER_COL_VAL")) {
                saved.put("TIMER_COL_VAL", entity0.get("TIMER_COL_VAL"));
            }
            if (entity0.has("SOFT_VER")) {
                saved.put("SOFT_VER", entity0.get("SOFT_VER"));
            }
            savedData.put(xpgWifiDevice.getMacAddress(), saved);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return checkUnconfirmData();

    }

    /**
     * Sends {"cmd":2} as a status query after every write and on timeout; it carries no device
     * data.
     */
    public static void requestDeviceStatus(GizWifiDevice xpgWifiDevice) {
        try {
            JSONObject jsonsend = new JSONObject();
            jsonsend.put("cmd", 2);
            xpgWifiDevice.write(jsonsend.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads SOFT_VER from savedData, decodes it and parses characters 5 to 7 of its UTF-8 text as
     * an integer, so text with 012 in those positions gives 12. A missing value, text that is too
     * short or non-digit characters all give 0.
     */
    public static int getSoftVersion(GizWifiDevice device) {

        int retr = 0;
        byte[] verBytes;
        Object dataObj = getDeviceStatus(device.getMacAddress(), "SOFT_VER");
        if (dataObj != null) {
            try {
                verBytes = XPGWifiBinary.decode(dataObj.toString());
                String versionText = new String(verBytes, "UTF-8");
                String verString = versionText.substring(5, 8);
                retr = Integer.parseInt(verString);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return retr;
    }

    /**
     * Returns the entity0 object from a callback map's JSON data string. It gives null for a null
     * map, no data string, unparsable JSON or a missing entity0.
     */
    private static JSONObject getData(Map<String, Object> map) {

        if (map == null) {
            return null;
        }

        String dataString = (String) map.get("data");
        if (dataString == null) {
            return null;
        }

        JSONObject json = null;
        try {
            JSONObject oj = new JSONObject(dataString);
            json = (JSONObject) oj.get("entity0");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return json;
    }

    /**
     * Reads only values merged from reports, so a value just written shows up only after a report
     * for that device has been accepted.
     */
    public static Object getDeviceStatus(String mac, String key) {

        Map<String, Object> findmap = savedData.get(mac);
        if (findmap == null) {
            return null;
        }

        return findmap.get(key);//返回收到的map所对应的key值
    }

    /**
     * Compares the text form, so both Integer 1 and String "1" count as on, and no stored value
     * counts as off.
     */
    public static boolean isOnOff(String mac) {

        Object data = getDeviceStatus(mac, "OnOff");
        boolean retr = false;

        if (data != null && data.toString().equals("1")) {
            retr = true;
        }
        return retr;
    }

    /**
     * Falls back to 100 when there is no entity0 or it lacks COLORBRIGHT; getData parses the data
     * string twice here.
     */
    public static int getBrightness(Map<String, Object> map) {
        try {
            if (getData(map) != null) {
                return (int) getData(map).get("COLORBRIGHT");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 100;
    }

    /**
     * Decodes the TIMER and TIMER_COL_VAL blocks slot by slot, stops at the first all-zero slot,
     * and converts each GMT+8 minute back to local time, reversing setTimer. It expects the timer
     * block's length to be a multiple of 4 and the colour block to be at least as long as the
     * timer block.
     */
    public static ArrayList<Timer> getTimers(Map<String, Object> map) {
        JSONObject jsonObject = getData(map);
        ArrayList<Timer> timers = null;
        if (jsonObject == null) {
            timers = new ArrayList<Timer>();
        } else {
            String timerString = "";
            String timerColorValue = "";
            try {
                // If a key is missing, the remaining strings stay empty and decoding goes ahead
                // with them.
                timerString = (String) jsonObject.get("TIMER");
                timerColorValue = (String) jsonObject.get("TIMER_COL_VAL");
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.e("定时器数据解析失败");
            }
            timers = new ArrayList<Timer>();
            try {
                byte[] timerByte = XPGWifiBinary.decode(timerString);
                byte[] timerColorValueByte = XPGWifiBinary.decode(timerColorValue);
                for (int i = 0; i < timerByte.length; i += 4) {
                    if (timerByte[i] != 0 || timerByte[i + 1] != 0 || timerByte[i + 2] != 0 || timerByte[i + 3] != 0) {
                        int[] week = {0, 0, 0, 0, 0, 0, 0};
                        for (int j = 0; j < week.length; j++) {
                            // Bits 0 to 6 of byte 0 become the week flags. For the 0x81 outlet
                            // marker this sets index 0, whereas getOLTimers ignores day bits
                            // whenever bit 7 is set.
                            if ((timerByte[i] >>> j & 1) == 1) {
                                week[j] = 1;
                            }
                        }
                        // Group, time-low and colour bytes are widened to the range 0 to 255 by
                        // adding 256 to negative byte values.
                        int groupID = timerByte[i + 1];
                        if (groupID < 0) {
                            groupID += 256;
                        }
                        boolean isOpenOper;
                        if ((timerByte[i + 3] & 0x80) == 0x80) {
                            isOpenOper = true;
                        } else {
                            isOpenOper = false;
                        }
                        // timeHigh holds the high 7 bits already scaled by 256, and timeLow holds the
                        // low byte. Their sum is the minute of day; bit 7 is the on/off flag read
                        // above.
                        int timeHigh = (timerByte[i + 3] & 0x7f) * 256;
                        int timeLow = timerByte[i + 2];
                        if (timeLow < 0) {
                            timeLow += 256;
                        }
                        int time = timeHigh + timeLow;
                        int color = timerColorValueByte[i];
                        if (color < 0) {
                            color += 256;
                        }
                        int brightness = timerColorValueByte[i + 1];

                        //转下天的星期
                        int btime = (time + 24 * 60 + (int) TimeToBeiJing() / (60 * 1000)) % (24 * 60);

                        //判定下是星期几
                        boolean lastDay = false;
                        // The offset is added here instead of subtracted. In UTC, a stored 240
                        // gives (240 + 1440 - 480) % 1440 = 1200, and because btime is larger and
                        // the offset negative, the days rotate one index earlier, undoing the
                        // later shift that setTimer applied.
                        boolean nextDay = false;
                        if (btime < time) {
                            if (TimeToBeiJing() > 0) {
                                lastDay = true;
                            }
                        }

                        if (btime > time) {

                            if (TimeToBeiJing() < 0) {
                                nextDay = true;
                            }
                        }

                        if (nextDay) {
                            int save = week[0];
                            for (int j = 0; j < (week.length - 1); j++) {
                                week[j] = week[j + 1];

                            }
                            week[week.length - 1] = save;
                        }

                        if (lastDay) {
                            int save = week[week.length - 1];
                            for (int j = week.length - 1; j > 0; j--) {
                                week[j] = week[j - 1];
                            }
                            week[0] = save;
                        }

                        Timer timer = new Timer(brightness, color, groupID, isOpenOper, btime, week);

                        timers.add(timer);
                    } else {
                        break;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return timers;
    }

    /**
     * Reads TIMER only, with the zone conversion getTimers applies. Brightness 50 and color 0 are
     * filled in.
     */
    public static ArrayList<Timer> getOLTimers(Map<String, Object> map) {

        JSONObject jsonObject = getData(map);
        ArrayList<Timer> timers = null;
        if (jsonObject == null) {
            timers = new ArrayList<Timer>();
        } else {
            String timerString = "";
            try {
                timerString = (String) jsonObject.get("TIMER");
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.e("定时器数据解析失败");
            }
            timers = new ArrayList<Timer>();
            try {
                byte[] timerByte = XPGWifiBinary.decode(timerString);
                for (int i = 0; i < timerByte.length; i += 4) {
                    if (timerByte[i] != 0 || timerByte[i + 1] != 0 || timerByte[i + 2] != 0 || timerByte[i + 3] != 0) {
                        int[] week = {0, 0, 0, 0, 0, 0, 0};
                        for (int j = 0; j < week.length; j++) {
                            // Day bits are dropped whenever bit 7 of byte 0 is set, so both 0x80
                            // and 0x81 slots decode with no weekdays.
                            if ((timerByte[i] & 0x80) == 0 && (timerByte[i] >>> j & 1) == 1) {
                                week[j] = 1;
                            }
                        }
                        int groupID = timerByte[i + 1];
                        if (groupID < 0) {
                            groupID += 256;
                        }
                        boolean isOpenOper;
                        if ((timerByte[i + 3] & 0x80) == 0x80) {
                            isOpenOper = true;
                        } else {
                            isOpenOper = false;
                        }
                        int timeHigh = (timerByte[i + 3] & 0x7f) * 256;
                        int timeLow = timerByte[i + 2];
                        if (timeLow < 0) {
                            timeLow += 256;
                        }
                        int time = timeHigh + timeLow;
                        // Back from GMT+8 to the local minute of day, the days moving with it, as
                        // getTimers does.
                        int btime = (time + 24 * 60 + (int) TimeToBeiJing() / (60 * 1000)) % (24 * 60);
                        // Applies the same rotations as getTimers using System.arraycopy, which
                        // handles the overlapping copy; this branch moves each day one index
                        // later.
                        if (btime < time && TimeToBeiJing() > 0) {
                            int save = week[week.length - 1];
                            System.arraycopy(week, 0, week, 1, week.length - 1);
                            week[0] = save;
                        }
                        // This branch moves each day one index earlier, wrapping index 0 to the
                        // end.
                        if (btime > time && TimeToBeiJing() < 0) {
                            int save = week[0];
                            System.arraycopy(week, 1, week, 0, week.length - 1);
                            week[week.length - 1] = save;
                        }

                        Timer timer = new Timer(50, 0, groupID, isOpenOper, btime, week);
                        // 0x81 marks the temp timer that setTimer writes for outlets.
                        if (timerByte[i] == (byte) 0x81) {
                            timer.setGradent(1);
                        }
                        timers.add(timer);
                    } else {
                        break;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return timers;
    }


    /**
     * Result of compareTimerList: updateLIst is the caller's local list itself, with the able
     * flags marking the matched timers.
     */
    public static class RefreshDeviceList {
        public List<Timer> updateLIst;//可用Timer
        public List<Timer> newLIst;//硬件上有而本地没有匹配的Timer
    }

    /**
     * Clears every local able flag first, even when hardWare is null and null is returned. Each
     * hardware timer claims the first still-unclaimed local timer that compareTo reports as equal,
     * so pairs form one to one: two equal hardware timers against one equal local timer leave the
     * second in newLIst. Local timers left unable have no hardware counterpart.
     */
    public static RefreshDeviceList compareTimerList(List<Timer> hardWare, List<Timer> local) {
        RefreshDeviceList refreshDeviceList = new RefreshDeviceList();
        List<Timer> newList = new ArrayList<Timer>();
        boolean has;
        for (Timer timer : local) {
            timer.setAble(false);
        }
        if (hardWare == null)
            return null;
        for (Timer value : hardWare) {
            has = false;
            for (Timer t1 : local) {
                if (t1.compareTo(value) == 0 && !t1.isAble()) {
                    t1.setAble(true);
                    has = true;
                    break;
                }
            }
            if (!has) {
                newList.add(value);
            }
        }
        refreshDeviceList.updateLIst = local;
        refreshDeviceList.newLIst = newList;
        return refreshDeviceList;
    }
}
