/*
 * Checks, under Robolectric, the BLE side of the light app: how mesh addresses are handed out, the
 * bytes the light service sends for timers and scenes, the timer colour screen's results, the
 * group ids, and how the timer loader and the timer list screen behave. Every test runs against a
 * Sent service that records each command as an opcode byte plus its params instead of sending it.
 * Assertions then read back the last packet for an opcode. Light replies are fed to the
 * BLETimerData singleton through reply(), which polls the worker threads and the main looper until
 * a given condition holds. setUp clears that singleton before each test, because its state is
 * shared across tests.
 */
package com.tormetec.smartHome.LightApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.NotificationInfo;
import com.tormetec.smartHome.LightApp.BLE.BLELightService;
import com.tormetec.smartHome.LightApp.BLE.BLETimerData;
import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightType;
import com.tormetec.smartHome.LightApp.Equipment.Config.Timer;
import com.tormetec.smartHome.LightApp.Equipment.Model.Mesh;
import com.tormetec.smartHome.LightApp.Timer.SetColorActivity;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.sqlite.DAO.DBDeviceGroup;
import com.tormetec.smartHome.sqlite.Model.DBDeviceGroupModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the BLE jobs rest on: mesh addresses, the timer and scene packets, the one-shot timer date, the timer colour
 * codes, the timer loader's retries and the timer list's ids and group lights.
 */
@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {
    /** The app's light service, keeping the packets it sends instead of sending them. */
    public static class Sent extends BLELightService {
        /**
         * Each recorded command as one array: the opcode byte at index 0, then the params.
         */
        final List<byte[]> packets = new ArrayList<>();
        /**
         * The destination address of each packet, at the same index as in packets.
         */
        final List<Integer> to = new ArrayList<>();

        /**
         * Records the command and reports success, so callers carry on as if the light had been
         * reached. For example, opcode 0xE5 with params {1, 2} is stored as {0xE5, 1, 2}.
         */
        @Override
        public boolean sendCommand(byte opcode, int dst, byte[] params) {
            // copyOf pads with zeros up to params.length + 1, and the arraycopy below then fills
            // slots 1 and up.
            byte[] packet = Arrays.copyOf(new byte[]{opcode}, params.length + 1);
            System.arraycopy(params, 0, packet, 1, params.length);
            packets.add(packet);
            to.add(dst);
            return true;
        }

        /**
         * Counts the recorded packets whose first byte matches opcode.
         */
        int count(int opcode) {
            int n = 0;
            for (byte[] packet : packets) {
                // The mask is needed because bytes are signed: 0xE5 is stored as -27, and & 0xFF
                // turns it back into 229, which equals the int literal 0xE5.
                n += (packet[0] & 0xFF) == opcode ? 1 : 0;
            }
            return n;
        }

        /**
         * Searches from the newest packet backwards, so a repeated opcode yields its latest
         * params, with the opcode byte stripped.
         */
        byte[] last(int opcode) {
            for (int i = packets.size() - 1; i >= 0; i--) {
                if ((packets.get(i)[0] & 0xFF) == opcode) {
                    return Arrays.copyOfRange(packets.get(i), 1, packets.get(i).length);
                }
            }
            // Null means no packet with this opcode was sent, which the reply conditions use to
            // wait for a request.
            return null;
        }
    }

    private Sent service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(Sent.class).create().get();
        // BLETimerData is a singleton whose timer map and loading state outlive a test, so it is
        // emptied here.
        BLETimerData.getInstance().clear();
    }

    @Test
    public void meshAddressesAreTheLowestFreeOnesFrom1To255ThenMinus1() {
        // A fresh mesh hands out 1. After 2 and 4 are marked used, the next two calls give 3 and
        // then 5, so each call also records the address it returns.
        Mesh mesh = new Mesh();
        assertEquals(1, mesh.getDeviceAddress());
        mesh.allocDeviceAddress.addAll(Arrays.asList(2, 4));
        assertEquals(3, mesh.getDeviceAddress());
        assertEquals(5, mesh.getDeviceAddress());
        for (int address = 6; address <= 255; address++) {
            mesh.allocDeviceAddress.add(address);
        }
        // Once every address from 1 to 255 is taken, -1 is returned instead of an address.
        assertEquals(-1, mesh.getDeviceAddress());
    }

    /** The light's reply to a timer or scene request; the loader's worker threads get up to 5 s until done. */
    private void reply(String event, int opcode, byte[] params, BooleanSupplier done) {
        // Every reply carries source address 2, and the event name is the given suffix after the
        // library's package prefix.
        NotificationInfo info = new NotificationInfo();
        info.opcode = opcode;
        info.src = 2;
        info.params = params;
        BLETimerData.getInstance().performed(new NotificationEvent(this, "com.telink.bluetooth.light." + event, info));
        // Up to 100 rounds of a 50 ms real sleep give the worker threads about 5 s in all. The
        // main looper is advanced by 200 ms each round, so its delayed retries can fire too.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    @Test
    public void aWeeklyColourTemperatureTimerIsPackedAndReadBackAsItWas() {
        // The timer is weekly at 7*60+30 = 450 minutes with colour 140 and brightness 80, and it
        // repeats on two weekdays.
        Timer timer = new Timer(80, 140, 0, true, 7 * 60 + 30, new int[]{0, 1, 0, 0, 0, 1, 0});
        timer.setId(3);
        service.addScene(2, timer);
        service.addTimer(2, timer);
        byte[] sentTimer = service.last(0xE5);
        byte[] sentScene = service.last(0xEE);
        // The timer goes out under 0xE5 and the scene under 0xEE, both with id 3. The expected
        // bytes are exactly what the service produced for these inputs.
        assertArrayEquals(new byte[]{0, 3, (byte) 0x92, 0, 0x22, 7, 30, 0, 3}, sentTimer);
        assertArrayEquals(new byte[]{1, 3, 80, 0, 0, 0, 102, (byte) 153}, sentScene);

        BLETimerData.getInstance().add(2);
        // The alarm reply reuses the sent timer params, padded to 10 bytes. It then waits for the
        // loader to ask for the scene with 0xC0.
        byte[] alarm = Arrays.copyOf(sentTimer, 10);
        alarm[0] = 0;
        alarm[9] = 1;  // one timer stored
        reply("EVENT_GET_ALARM", 0xE7, alarm, () -> service.last(0xC0) != null);
        // The scene reply drops the first byte of the sent scene, and byte 8 holds the stored
        // count.
        byte[] scene = Arrays.copyOf(Arrays.copyOfRange(sentScene, 1, 8), 10);
        scene[8] = 1;  // one scene stored
        reply("EVENT_GET_SCENE", 0xC1, scene, () -> !BLETimerData.getInstance().isLoading());

        // The two replies are merged into one Timer in the map for light 2. It keeps the id, the
        // 450-minute time, the week, the colour and the brightness that were sent.
        Timer back = BLETimerData.getBleTimerMap().get(2).get(0);
        assertEquals(3, back.getId());
        assertEquals(450, back.getTime());
        assertArrayEquals(timer.getWeek(), back.getWeek());
        assertTrue(back.isOpenOper() && back.isAble());
        assertEquals(140, back.getColor());
        assertEquals(80, back.getBrightness());
        assertFalse(BLETimerData.getInstance().isLoading());
    }

    @Test
    public void aOneShotTimerWhoseTimeHasPassedIsSetForTheNextCalendarDay() {
        Calendar now = Calendar.getInstance();
        // The time is the current minute and no weekday is set, so this timer is one-shot.
        Timer timer = new Timer(100, 0, 0, false, now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE), new int[7]);
        service.addTimer(2, timer);
        byte[] sent = service.last(0xE5);
        // The expected date is tomorrow, computed by Calendar, so a month or year roll-over is
        // covered by the same assertions.
        now.add(Calendar.DAY_OF_MONTH, 1);  // past the month's end this is the 1st of the next month
        assertEquals(0x80, sent[2] & 0xFF);
        // Calendar.MONTH counts from 0, hence the + 1 to match the month byte the packet carries.
        assertEquals(now.get(Calendar.MONTH) + 1, sent[3]);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), sent[4]);
    }

    /** The scene packet of a timer whose colour was a quick colour of the timer colour screen. */
    private byte[] sceneOfQuickColour(int quick) {
        // Taps a quick colour button, confirms with the toolbar's OK item, and builds a scene from
        // the colour the screen returns.
        SetColorActivity screen = Robolectric.buildActivity(SetColorActivity.class).setup().get();
        screen.findViewById(quick).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_ok, 0);
        // The -1 default would show up in the packet if the screen set no "color" extra.
        service.addScene(2, new Timer(80, shadowOf(screen).getResultIntent().getIntExtra("color", -1), 0, true, 0, new int[7]));
        return service.last(0xEE);
    }

    @Test
    public void theTimerColourScreensQuickColoursGiveTheBleWheelAndHueBarCodes() {
        Constant.setLightType(LightType.BLE);
        assertArrayEquals(new byte[]{1, 0, 80, 0, 0, (byte) 255, 0, 0}, sceneOfQuickColour(R.id.quick_color_blue));
        assertArrayEquals(new byte[]{1, 0, 80, 0, 0, 0, (byte) 229, 26}, sceneOfQuickColour(R.id.quick_color_white));
    }

    /**
     * Sixty groups get ids 2 through 61 in order. The 61st request gets -1 and is not stored,
     * which leaves the count at 60.
     */
    @Test
    public void bleGroupsTakeIds2To61InTurnThenNoIdIsFree() {
        Constant.setLightType(LightType.BLE);
        DBDeviceGroup groups = new DBDeviceGroup(RuntimeEnvironment.getApplication());
        for (int id = 2; id <= 61; id++) {
            assertEquals(id, groups.newGroup(new DBDeviceGroupModel("Group " + id, new ArrayList<>())));
        }
        assertEquals(-1, groups.newGroup(new DBDeviceGroupModel("One more", new ArrayList<>())));
        assertEquals(60, groups.getAllGroup().size());
    }

    // ---- the timer loader's retries and ends ----

    /** A weekly timer reply [0, id, flags, month, week, hour, min, group, id, total]. */
    private static byte[] alarm(int id, int total) {
        // The layout matches the 0xE7 reply built in the weekly test: byte 1 and byte 8 hold the
        // id, and byte 9 holds the total count.
        return new byte[]{0, (byte) id, (byte) 0x92, 0, 0x22, 7, 30, 0, (byte) id, (byte) total};
    }

    /** A scene reply [id, bright, r, g, b, w, y, 0, total]. */
    private static byte[] scene(int id, int total) {
        // Byte 0 is the id and byte 8 the total count. The 10-byte length matches the scene reply
        // used above.
        return new byte[]{(byte) id, 80, 0, 0, 0, 102, (byte) 153, 0, (byte) total, 0};
    }

    @Test
    public void theLoaderRetriesALostTimerOrSceneReplyAndEndsEachLightOnce() {
        BLETimerData data = BLETimerData.getInstance();
        // Lights are loaded one after another: light 2's requests only start once light 1 is
        // finished.
        data.add(1);
        data.add(2);  // waits for light 1
        // Only the first of two timers is answered. The loader then sends a second 0xE6 request
        // instead of moving on to the scenes.
        reply("EVENT_GET_ALARM", 0xE7, alarm(1, 2), () -> service.count(0xE6) == 2 || service.last(0xC0) != null);
        assertEquals(2, service.count(0xE6));  // the second timer's reply was lost: asked again
        reply("EVENT_GET_ALARM", 0xE7, alarm(2, 2), () -> service.last(0xC0) != null);
        // In the same way, answering one of two scenes leads to a repeated 0xC0 request.
        reply("EVENT_GET_SCENE", 0xC1, scene(1, 2), () -> service.count(0xC0) == 2 || service.count(0xE6) == 3);
        assertEquals(2, service.count(0xC0));  // the second scene's reply was lost: asked again
        // A reply with total 0 means no scenes, so light 1 is finished and the third 0xE6 request
        // goes to light 2.
        reply("EVENT_GET_SCENE", 0xC1, new byte[10], () -> service.count(0xE6) == 3);  // no scenes: on to light 2
        assertTrue(data.isLoading());
        reply("EVENT_GET_ALARM", 0xE7, new byte[10], () -> !data.isLoading());  // light 2 has no timers
        // Seven more looper seconds let any pending retry fire, so none can be missed by the
        // assertion below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        // Four requests went to light 1 (two 0xE6 and two 0xC0) and one went to light 2, so
        // nothing is asked after the end.
        assertEquals(Arrays.asList(1, 1, 1, 1, 2), service.to);  // nothing more asked once done
        assertFalse(data.isLoading());
    }

    // ---- the timer list of one light or a group ----

    private Timer_list_Activity timerList(int group, Integer... lights) {
        // Points the app at the given lights and opens the timer list with the "group" extra; the
        // first light becomes the current one.
        Constant.setLightType(LightType.BLE);
        Constant.setCurrentMeshAddress(lights[0]);
        Constant.setCurrentMeshAddrs(Arrays.asList(lights));
        return Robolectric.buildActivity(Timer_list_Activity.class, new Intent().putExtra("group", group)).setup().get();
    }

    /** The add button, then the editor's result. */
    private static void addTimer(Timer_list_Activity list) {
        // Clicks add, then answers the editor the screen started with RESULT_OK and a weekly
        // 450-minute timer, as if the user had saved it.
        list.findViewById(R.id.btn_timer_add).performClick();
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("timer", new Timer(80, 140, 0, true, 450, new int[]{0, 1, 0, 0, 0, 0, 0})));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Timer groupTimer(int id, int group) {
        Timer timer = new Timer(80, 140, 0, true, 450, new int[]{0, 1, 0, 0, 0, 0, 0});
        timer.setId(id);
        timer.setGroupID(group);
        return timer;
    }

    @Test
    public void aLightsFirstTimerTakesId1AndATimerBeyondItsGroupTimersIsRefused() {
        Timer_list_Activity list = timerList(0, 2);
        // With no cached list for light 2, the new timer is sent with id 1, at byte 1 of the 0xE5
        // params.
        addTimer(list);  // light 2 has no cached list
        assertEquals(1, service.last(0xE5)[1]);
        // Fills ids 2 to 16 in light 2's cached list with timers from group 3, leaving no free id.
        for (int id = 2; id <= 16; id++) {
            BLETimerData.getBleTimerMap().get(2).add(groupTimer(id, 3));
        }
        int sent = service.packets.size();
        addTimer(list);
        // The refused add sends no packet and adds no row, so the list still shows only the first
        // timer.
        assertEquals(sent, service.packets.size());
        assertEquals(1, list.timerModelList.size());
    }

    @Test
    public void aGroupTimerGoesToTheGroupsLightsAndAReloadShowsTheLightsListsAsTheyAre() {
        // Light 1 is not among the screen's lights (only 2 is), so its timer must not be shown.
        BLETimerData.getBleTimerMap().put(1, new ArrayList<>(Arrays.asList(groupTimer(1, 0))));  // outside the group
        Timer_list_Activity list = timerList(5, 2);
        addTimer(list);
        // Adding one timer sends two packets, both to light 2.
        assertEquals(Arrays.asList(2, 2), service.to);

        ListView rows = list.findViewById(R.id.timer_list);
        BLETimerData.getBleTimerMap().get(2).add(groupTimer(2, 5));
        // A reload rebuilds the rows from the cached lists: the added timer plus the new group-5
        // one make two rows.
        list.loadBLEData();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, rows.getChildCount());
        // After emptying light 2's cached list, a reload leaves no entries at all.
        BLETimerData.getBleTimerMap().get(2).clear();
        list.loadBLEData();
        assertEquals(0, list.timerModelList.size());
    }

    @Test
    public void theTimerColourScreensHueBarThenATouchBesideTheWheelKeepTheBleHueCode() {
        Constant.setLightType(LightType.BLE);
        SetColorActivity screen = Robolectric.buildActivity(SetColorActivity.class).setup().get();
        ((SeekBar) screen.findViewById(R.id.bar_hue)).setProgress(400);
        View wheel = screen.findViewById(R.id.color_picker);
        // A touch 5 px past the wheel's right edge lands outside the wheel. The hue chosen on the
        // bar must still be returned.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wheel.getWidth() + 5f, 0, 0));  // outside the wheel
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_ok, 0);
        // A returned colour of 140, together with the 0xE2 packet, shows that the hue bar's code
        // survived the touch.
        assertEquals(140, shadowOf(screen).getResultIntent().getIntExtra("color", -1));
        assertArrayEquals(new byte[]{6, 0, 0, 0, 102, (byte) 153}, service.last(0xE2));
    }
}
