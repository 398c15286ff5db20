/*
 * Fetches the timers and their scenes from each queued BLE light, one address at a time, and keeps
 * them in a static map keyed by mesh address. add or reload starts a timer request through
 * BLELightService, and getTimer schedules a timeout. Timer and scene notifications come through
 * performed and are parsed on the handler's thread. Once the reported timer total arrives or the
 * retries run out, a scene request follows, and scene colours and brightness are copied onto the
 * timers with matching ids. FINISH then moves to the next address that has no map entry, and calls
 * the listener when none is left.
 */
package com.tormetec.smartHome.LightApp.BLE;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import com.tormetec.smartHome.LightApp.Equipment.Config.Timer;
import com.tormetec.smartHome.LightApp.LightMainActivity;
import com.tormetec.smartHome.Util.LogUtil;
import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.NotificationInfo;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 使用单例模式获取BLE设备定时器（包括场景）
 * 使用依据：
 * 1、收到EVENT_GET_ALARM / EVENT_GET_SCENE事件时，按照单片机传来协议方法处理
 * 2、增加需要获取定时器的设备：add(meshAddress)
 * 3、获取定时器与场景完成回调：setListener(BLETimerDataListener listener)
 *
 */
public class BLETimerData implements EventListener<String> {
    /**
     * Single instance, created on first use by the synchronized getInstance.
     */
    private static BLETimerData bleTimerData;
    private BLETimerDataListener listener;
    /**
     * Addresses waiting to be fetched. As a HashSet it has no fixed order, so reload and FINISH
     * take addresses in iteration order.
     */
    private Set<Integer> meshAddressList = new HashSet();
    /**
     * True from the first request until FINISH finds every queued address in the map. performed
     * ignores notifications while it is false.
     */
    private boolean isLoading = false;
    /**
     * A key, even with an empty list, marks an address as started, and FINISH will not request
     * that address again. clear and reload empty the map.
     */
    private static Map<Integer, List<Timer>> bleTimerMap = new HashMap<>();

    /**
     * Returns the static map itself, so callers see later updates and can change it.
     */
    public static Map<Integer, List<Timer>> getBleTimerMap(){
        return bleTimerMap;
    }

    /**
     * Holds the timer total reported by the device while timers arrive, and FINISH resets it to 0.
     */
    int timerCount = 0; // 定时器个数
    /**
     * The address whose replies are being stored. The parsing below reads no address from a reply,
     * so only one address can be in flight at a time.
     */
    int currentAddress = 0;
    /**
     * Scene replies counted for currentAddress. FINISH_TIMER sets it back to 0 before each scene
     * request.
     */
    int sceneCount = 0; // 场景个数
    // Retries of the current address's timer and scene requests; FINISH resets it to 0.
    private int timeOutCount = 0;

    /**
     * Message codes for the handler. FINISH moves to the next address, TIME_OUT retries timers,
     * TIME_OUT_SCENE retries scenes, and FINISH_TIMER starts the scene request.
     */
    private static final int FINISH = 0;
    private static final int TIME_OUT = 1;
    private static final int TIME_OUT_SCENE = 2;
    private static final int FINISH_TIMER = 3;

    public boolean isLoading() {
        return isLoading;
    }

    private BLETimerData() {
    }

    public static synchronized BLETimerData getInstance() {
        if (bleTimerData == null)
            bleTimerData = new BLETimerData();
        return bleTimerData;
    }

    /**
     * 清空定时器数据，包括所有蓝牙设备
     */
    public void clear() {
        bleTimerMap.clear();
        meshAddressList.clear();
        isLoading = false;
    }

    /**
     * 重新获取meshAddressList中的定时器，如果之前获取过则覆盖
     */
    public void reload(){
        // Starts with the first address in iteration order. FINISH fetches the rest, because the
        // map has just been emptied.
        if(!meshAddressList.isEmpty()){
            bleTimerMap.clear();
            getTimer((Integer) meshAddressList.toArray()[0]);
        }
    }

    /**
     * 获取单个BLE定时器
     *
     * @param meshAddress 蓝牙地址
     */
    private void getTimer(int meshAddress) {
        LogUtil.d("获取定时器", "meshAddress: " + meshAddress);
        isLoading = true;
        currentAddress = meshAddress;
        // The entry goes in before the request, so this address counts as started even if no reply
        // ever arrives.
        if(bleTimerMap.get(meshAddress) == null){
            bleTimerMap.put(meshAddress, new ArrayList<>());
        }
        BLELightService.Instance().getTimer(meshAddress);
        // If the total has not arrived 2 s later, TIME_OUT sends the request again. Only FINISH
        // and FINISH_TIMER cancel this timeout.
        handler.sendEmptyMessageDelayed(TIME_OUT, 2000);
    }

    /**
     * 向BLEArray中增加一个需要获取定时器的蓝牙地址
     *
     * @param meshAddress 蓝牙地址
     */
    synchronized public void add(int meshAddress) {
        LogUtil.d("add timer meshAddress:" + meshAddress);
        // An address already queued returns here with no new request.
        for (int address : meshAddressList) {
            if (meshAddress == address) {
                LogUtil.e("meshAddress:" + meshAddress + " have been add");
                return;
            }
        }
        meshAddressList.add(meshAddress);
        // While another address is loading, no request is sent now. FINISH picks this address up
        // later, because it has no map entry yet.
        if (!isLoading)
            getTimer(meshAddress);
    }

    /**
     * 获取定时器协议
     *
     * @param event NotificationEvent
     */
    protected void onGetTimer(final NotificationEvent event) {
        // Handled on the handler's thread, as the timeouts are, so replies and timeouts change the
        // map, lists and counters one at a time.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // getTimer normally creates this list. The fallback covers a reply that arrives
                // after the map was cleared.
                List<Timer> timerModelList = bleTimerMap.get(currentAddress);
                if(timerModelList == null){
                    timerModelList = new ArrayList<>();
                    bleTimerMap.put(currentAddress, timerModelList);
                }

                // Reply layout read below: [1] id, [2] flags, [4] week mask or day of month, [5]
                // hour, [6] minute, [7] group, [9] total number of timers.
                byte[] datas = ((NotificationInfo) event.getArgs()).params;
                timerCount = datas[9];
                LogUtil.d("定时器 number: " + timerCount + "; current: " + timerModelList.size()+"; id: "+datas[1]);
                Date date = new Date();
                if (timerCount != 0) {
                    int id = datas[1];
                    // A retry makes the light send its timers again, so known ids are dropped
                    // here, before the total check at the end.
                    if(isIDExist(id, timerModelList)){
                        return;
                    }
                    // Flag bits: the low two bits equal to 2 mean on, bit 7 means enabled and bit
                    // 4 means weekly. For example, 0x92 gives on, enabled and weekly.
                    boolean onOff = (datas[2] & 0x03) == 2;
                    boolean isAble = (datas[2] >>> 7 & 0x01) == 1;
                    boolean isWeek = (datas[2] >>> 4 & 0x01) == 1;
                    int[] week = new int[7];
                    // Bit i of datas[4] sets week[i]. For example, 0x05 sets week[0] and week[2].
                    if (isWeek) {
                        for (int i = 0; i < week.length; i++)
                            if ((datas[4] >>> (i) & 0x01) == 1)
                                week[i] = 1;
                    } else {
                        // A one-shot timer. Its day is compared only with today's day of the
                        // month, and one already past is shown as disabled. On the 10th, day 9 is
                        // disabled, and so is day 10 at 08:00 once it is 09:00.
                        int day = datas[4];
                        int hour = datas[5];
                        int minute = datas[6];
                        Calendar calendar = Calendar.getInstance();
                        if(day < calendar.get(Calendar.DAY_OF_MONTH))
                            isAble = false;
                        else if(day == calendar.get(Calendar.DAY_OF_MONTH)){
                            if(hour < calendar.get(Calendar.HOUR_OF_DAY)){
                                isAble = false;
                            }
                            else if(hour == calendar.get(Calendar.HOUR_OF_DAY) && minute < calendar.get(Calendar.MINUTE)){
                                isAble = false;
                            }
                        }
                        // The Date constructor takes the year minus 1900. The month is the current
                        // one, because the reply carries only the day.
                        date = new Date(calendar.get(Calendar.YEAR)-1900,calendar.get(Calendar.MONTH),day,
                                hour,minute);
                    }

                    // Minutes of the day, for weekly timers too. For example, 07:30 gives 7*60+30
                    // = 450.
                    int time = datas[5] * 60 + datas[6];

                    Timer timer = new Timer(100, 0, 0, onOff, time, week);
                    timer.setAble(isAble);
                    timer.setId(id);
                    timer.setGroupID(datas[7]);
                    timer.setUpdateDate(date);
                    timerModelList.add(timer);
                } else
                    handler.sendEmptyMessage(FINISH);
                LogUtil.d("定时器size: "+timerModelList.size()+"; total: "+timerCount);
                // Once the reported total is reached, the scene request starts 100 ms later. A
                // light with no timers has finished above.
                if(timerCount != 0 && timerModelList.size() >= timerCount)
                    handler.sendEmptyMessageDelayed(FINISH_TIMER, 100);
            }
        });
    }

    /**
     * Linear search by id. A null list counts as no match.
     */
    public boolean isIDExist(int id, List<Timer> timers){
        if(timers != null){
            for(Timer timer : timers){
                if(timer.getId() == id)
                    return true;
            }
        }
        return false;
    }

    /**
     * 获取定时器场景协议
     *
     * @param event NotificationEvent
     */
    protected void onGetScene(final NotificationEvent event) {

        handler.post(new Runnable() {
            @Override
            public void run() {


                // Reply layout: [0] timer id, [1] brightness, [2..5] r, g, b and w read unsigned,
                // [8] total number of scenes.
                byte[] datas = ((NotificationInfo) event.getArgs()).params;
                int totalCount = datas[8];
                if (totalCount == 0) {
                    handler.sendEmptyMessage(FINISH);
                    return;
                }
                LogUtil.d("场景 total: " + totalCount + "; current: " + (sceneCount + 1)+"; id: "+datas[0]);
                int id = datas[0];
                int brightness = datas[1];
                int r = datas[2] & 0xFF;
                int g = datas[3] & 0xFF;
                int b = datas[4] & 0xFF;
                int w = datas[5] & 0xFF;
                int gw = datas[6] & 0xFF;


                List<Timer> timers = bleTimerMap.get(currentAddress);

                // With no timers stored, scenes have nothing to attach to, so this address ends at
                // once.
                if(timers == null || timers.size() == 0){
                    handler.sendEmptyMessage(FINISH);
                    return;
                }
                // A scene is attached to the timer with the same id. If no timer has that id, the
                // reply is still counted below.
                for (int i = 0; i < timers.size(); i++) {
                    if(timers.get(i).getId() == id){
                        Timer timer = timers.get(i);
                        int rgb = Color.rgb(r, g, b);
                        int color = -1;

                        // Stores the index into LightMainActivity.color24 when the RGB value
                        // matches exactly. Otherwise it is 100 + the colour-temperature progress
                        // derived from w, as the writers (addScene) use it.
                        for(int s=0;s<LightMainActivity.color24.length;s++){
                            if(LightMainActivity.color24[s]==rgb){
                                color = s;
                                break;
                            }
                        }

                        if(color != -1){
                            timer.setColor(color);
                        }
                        else{
                            color = BLELightService.progressFromW(w) + 100;
                            timer.setColor(color);
                        }
                        timer.setBrightness(brightness);
                        timers.set(i, timer);
                        break;
                    }

                }
                // Every reply counts toward the total, matched or not. For example, with a total
                // of 3, the third reply sends FINISH.
                if (++sceneCount >= totalCount)
                    handler.sendEmptyMessage(FINISH);


            }
        });
    }

    /**
     * 获取定时器或者场景超时，超时重试两次后退出获取下一组
     */
    private Handler handler = new Handler() {
        // Runs on the looper of the thread that created the singleton, because the handler was
        // built without an explicit looper.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FINISH:
                    // The counters are reset for each address, so every light gets its own
                    // retries.
                    timerCount = 0;
                    timeOutCount = 0;
                    // Cancels the pending timer and scene timeouts before moving on to the next
                    // address or finishing.
                    handler.removeMessages(TIME_OUT_SCENE);
                    handler.removeMessages(TIME_OUT);
                    boolean isLoadAll = true; // 判断是否全部获取
                    // The first queued address with no map entry is next. getTimer adds its entry,
                    // so the search moves forward on each FINISH.
                    for (int address : meshAddressList)
                        if (bleTimerMap.get(address) == null) {
                            currentAddress = address;
                            getTimer(currentAddress);
                            isLoadAll = false;
                            break;
                        }

                    if (isLoadAll) {
                        LogUtil.e("获取全部定时器完成");
                        // The listener hears of completion only if it is set when the last address
                        // ends.
                        if (listener != null) {
                            isLoading = false;
                            listener.didFinish();
                        }
                    }
                    // Set here too, so loading also ends when no listener is set.
                    isLoading = !isLoadAll;
                    break;
                case TIME_OUT:
                    // Counts 0 and 1 retry, so there are at most three timer requests. After that
                    // the scene step runs with whatever timers have arrived.
                    if (timeOutCount++ < 2) {
                        getTimer(currentAddress);
                    } else {
                        handler.sendEmptyMessageDelayed(FINISH_TIMER, 100);
                    }

                    break;
                case TIME_OUT_SCENE:
                    // Once two retries of this address are used, it ends with whatever scenes have
                    // arrived.
                    if (timeOutCount++ >= 2) {
                        handler.sendEmptyMessage(FINISH);
                        break;
                    }
                    // 未超过重试次数，重新获取场景
                case FINISH_TIMER:

                    // Sent by a complete timer list, a timer timeout after the retries, or a scene
                    // retry falling through from above.
                    sceneCount = 0;
                    // Stops a pending timer retry from re-requesting timers while scenes arrive.
                    handler.removeMessages(TIME_OUT);
                    BLELightService.Instance().getScene(currentAddress);
                    handler.sendEmptyMessageDelayed(TIME_OUT_SCENE, 2000);
                    break;

            }
        }
    };

    public void setListener(BLETimerDataListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }

    @Override
    public void performed(Event<String> event) {
        // Notifications outside a fetch are ignored.
        switch (event.getType()) {
            case "com.telink.bluetooth.light.EVENT_GET_ALARM":
                if (isLoading)
                    onGetTimer((NotificationEvent) event);
                break;
            case "com.telink.bluetooth.light.EVENT_GET_SCENE":
                if (isLoading)
                    onGetScene((NotificationEvent) event);
                break;
        }
    }

    /**
     * Called on the handler's thread once every queued address has been fetched.
     */
    public interface BLETimerDataListener {
        void didFinish();
    }
}
