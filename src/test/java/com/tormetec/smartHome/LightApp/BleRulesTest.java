package com.tormetec.smartHome.LightApp;

import android.os.Looper;
import android.support.v7.widget.Toolbar;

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

/** The rules the BLE jobs rest on: mesh addresses, the timer and scene packets, the one-shot timer date, the timer colour codes. */
@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {
    /** The app's light service, keeping the packets it sends instead of sending them. */
    public static class Sent extends BLELightService {
        final List<byte[]> packets = new ArrayList<>();

        @Override
        public boolean sendCommand(byte opcode, int dst, byte[] params) {
            byte[] packet = Arrays.copyOf(new byte[]{opcode}, params.length + 1);
            System.arraycopy(params, 0, packet, 1, params.length);
            packets.add(packet);
            return true;
        }

        byte[] last(int opcode) {
            for (int i = packets.size() - 1; i >= 0; i--) {
                if ((packets.get(i)[0] & 0xFF) == opcode) {
                    return Arrays.copyOfRange(packets.get(i), 1, packets.get(i).length);
                }
            }
            return null;
        }
    }

    private Sent service;

    @Before
    public void setUp() {
        service = Robolectric.buildService(Sent.class).create().get();
        BLETimerData.getInstance().clear();
    }

    @Test
    public void meshAddressesAreTheLowestFreeOnesFrom1To255ThenMinus1() {
        Mesh mesh = new Mesh();
        assertEquals(1, mesh.getDeviceAddress());
        mesh.allocDeviceAddress.addAll(Arrays.asList(2, 4));
        assertEquals(3, mesh.getDeviceAddress());
        assertEquals(5, mesh.getDeviceAddress());
        for (int address = 6; address <= 255; address++) {
            mesh.allocDeviceAddress.add(address);
        }
        assertEquals(-1, mesh.getDeviceAddress());
    }

    /** The light's reply to a timer or scene request; the loader's worker threads get up to 5 s until done. */
    private void reply(String event, int opcode, byte[] params, BooleanSupplier done) {
        NotificationInfo info = new NotificationInfo();
        info.opcode = opcode;
        info.src = 2;
        info.params = params;
        BLETimerData.getInstance().performed(new NotificationEvent(this, "com.telink.bluetooth.light." + event, info));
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
        Timer timer = new Timer(80, 140, 0, true, 7 * 60 + 30, new int[]{0, 1, 0, 0, 0, 1, 0});
        timer.setId(3);
        service.addScene(2, timer);
        service.addTimer(2, timer);
        byte[] sentTimer = service.last(0xE5);
        byte[] sentScene = service.last(0xEE);
        assertArrayEquals(new byte[]{0, 3, (byte) 0x92, 0, 0x22, 7, 30, 0, 3}, sentTimer);
        assertArrayEquals(new byte[]{1, 3, 80, 0, 0, 0, 102, (byte) 153}, sentScene);

        BLETimerData.getInstance().add(2);
        byte[] alarm = Arrays.copyOf(sentTimer, 10);
        alarm[0] = 0;
        alarm[9] = 1;  // one timer stored
        reply("EVENT_GET_ALARM", 0xE7, alarm, () -> service.last(0xC0) != null);
        byte[] scene = Arrays.copyOf(Arrays.copyOfRange(sentScene, 1, 8), 10);
        scene[8] = 1;  // one scene stored
        reply("EVENT_GET_SCENE", 0xC1, scene, () -> !BLETimerData.getInstance().isLoading());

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
        Timer timer = new Timer(100, 0, 0, false, now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE), new int[7]);
        service.addTimer(2, timer);
        byte[] sent = service.last(0xE5);
        now.add(Calendar.DAY_OF_MONTH, 1);  // past the month's end this is the 1st of the next month
        assertEquals(0x80, sent[2] & 0xFF);
        assertEquals(now.get(Calendar.MONTH) + 1, sent[3]);
        assertEquals(now.get(Calendar.DAY_OF_MONTH), sent[4]);
    }

    /** The scene packet of a timer whose colour was a quick colour of the timer colour screen. */
    private byte[] sceneOfQuickColour(int quick) {
        SetColorActivity screen = Robolectric.buildActivity(SetColorActivity.class).setup().get();
        screen.findViewById(quick).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_ok, 0);
        service.addScene(2, new Timer(80, shadowOf(screen).getResultIntent().getIntExtra("color", -1), 0, true, 0, new int[7]));
        return service.last(0xEE);
    }

    @Test
    public void theTimerColourScreensQuickColoursGiveTheBleWheelAndHueBarCodes() {
        Constant.setLightType(LightType.BLE);
        assertArrayEquals(new byte[]{1, 0, 80, 0, 0, (byte) 255, 0, 0}, sceneOfQuickColour(R.id.quick_color_blue));
        assertArrayEquals(new byte[]{1, 0, 80, 0, 0, 0, (byte) 229, 26}, sceneOfQuickColour(R.id.quick_color_white));
    }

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
}
