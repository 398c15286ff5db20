/*
 * Checks the Wi-Fi light data code under Robolectric: how a written value is confirmed or written
 * again, how timers are packed into the TIMER and TIMER_COL_VAL data points, how compareTimerList
 * matches timers, how the chosen devices are kept, and how the timer list caps a light at 8
 * timers. setUp registers one Wi-Fi device, makes it the only and the current device, and clears
 * LightWifiData's cached and unconfirmed data, so no test sees another's writes. The written data
 * points are read back with point, and report builds the incoming report that LightWifiData
 * parses.
 */
package com.tormetec.smartHome.LightApp;

import android.content.Intent;
import android.os.Looper;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.tormetec.smartHome.LightApp.Adapter.EquipListAdapter;
import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightType;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightWifiData;
import com.tormetec.smartHome.LightApp.Equipment.Config.Timer;
import com.tormetec.smartHome.LightApp.Equipment.Model.DeviceInfo;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.sqlite.DAO.DBTimer;
import com.tormetec.smartHome.sqlite.Model.DBDeviceGroupModel;
import com.tormetec.smartHome.sqlite.Model.DBTimerModel;
import com.xtremeprog.xpgconnect.XPGWifiBinary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import static com.tormetec.smartHome.LightApp.WifiLightTest.point;
import static com.tormetec.smartHome.LightApp.WifiLightTest.report;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LightWifiData's write/confirm and timer coding, compareTimerList, the chosen devices and the limit of 8 timers. */
@RunWith(RobolectricTestRunner.class)
public class WifiLightRulesTest {
    /**
     * The single Wi-Fi device every test writes to, keyed by its MAC address in LightWifiData's
     * status lookups.
     */
    GizWifiDevice light;

    @Before
    public void setUp() {
        GizWifiSDK.resetStandIn();
        Constant.setLightType(LightType.WIFI);
        Constant.setDeviceListener(null);
        LightWifiData.clearWifiData();
        LightWifiData.clearUnfonfirmData();
        light = GizWifiSDK.addStandInDevice("02A0C0FFEE01", "did-desk", Constant.specialProductKey.get(0), true, true);
        Constant.setWifiDeviceList(new ArrayList<>(Arrays.asList(light)));
        Constant.setSingleDevice(light);
    }

    /**
     * Builds a weekly timer with brightness 60 and colour 32. copyOf pads the week with zeros to 7
     * days, so timer(600, 1) sets only the first day.
     */
    static Timer timer(int time, int... week) {
        return new Timer(60, 32, 255, true, time, Arrays.copyOf(week, 7));
    }

    @Test
    public void aWriteIsConfirmedByItsEchoAsNumberOrTextAndResentWhenTheLightDidNotTakeIt() throws Exception {
        LightWifiData.writeColor(light, 40, 12);
        // The echo carries colour 12 as written, so the write counts as confirmed and the value is
        // stored under the device MAC.
        assertTrue(LightWifiData.handeResponseData(light, report(light)));
        assertEquals(12, LightWifiData.getDeviceStatus("02A0C0FFEE01", "COLORVALUE"));

        LightWifiData.writeOnoff(light, true);
        light.getStandInDataPoints().put("OnOff", 0);
        // The light reports OnOff 0 after 1 was written, so the response is not accepted and 1 is
        // written again.
        assertFalse(LightWifiData.handeResponseData(light, report(light)));
        assertEquals(1, point(light, "OnOff"));
        // The same value sent as the text "1" counts as a match, and the light is taken as on.
        light.getStandInDataPoints().put("OnOff", "1");
        assertTrue(LightWifiData.handeResponseData(light, report(light)));
        assertTrue(LightWifiData.isOnOff("02A0C0FFEE01"));
    }

    @Test
    public void timersAreCodedInFourByteSlotsOnBeijingTimeAndReadBack() throws Exception {
        // Two timers: a weekly one at 23:00 and a one-shot one at 450 minutes with colour 205.
        LightWifiData.writeTimer(light, Arrays.asList(timer(23 * 60, 0, 0, 1), new Timer(80, 205, 255, false, 450, new int[7])));
        byte[] slots = XPGWifiBinary.decode((String) point(light, "TIMER"));
        byte[] colours = XPGWifiBinary.decode((String) point(light, "TIMER_COL_VAL"));
        // Thirty 4-byte slots. The first timer uses bytes 0 to 3, the second bytes 4 to 7, and the
        // third slot stays all zero.
        assertEquals(120, slots.length);
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        // Local minutes are shifted to UTC+8; adding 2880 keeps the value positive before % 1440.
        // On a UTC host, (1380 + 480 + 2880) % 1440 = 420, which is stored as 164 in byte 2 and 1
        // in the low 7 bits of byte 3.
        assertEquals((23 * 60 - offset + 480 + 2880) % 1440, (slots[2] & 0xff) + (slots[3] & 0x7f) * 256);
        assertEquals((byte) 255, slots[1]);
        assertEquals(0x80, slots[3] & 0x80);
        assertEquals((byte) 0x80, slots[4]);
        assertEquals(0, slots[7] & 0x80);
        assertEquals(0, slots[8] | slots[9] | slots[10] | slots[11]);
        // In the colour data point, the first timer's colour and brightness sit at bytes 0 and 1,
        // and the second timer's colour lands at byte 4.
        assertEquals(32, colours[0]);
        assertEquals(60, colours[1]);
        assertEquals((byte) 205, colours[4]);

        // Parsing the report gives back both timers, equal under compareTo to the ones written.
        List<Timer> read = LightWifiData.getTimers(report(light));
        assertEquals(2, read.size());
        assertEquals(0, read.get(0).compareTo(timer(23 * 60, 0, 0, 1)));
        assertEquals(0, read.get(1).compareTo(new Timer(80, 205, 255, false, 450, new int[7])));
    }

    @Test
    public void compareTimerListPairsEachLightTimerWithOneLocalOneAndKeepsTheRestAsNew() {
        // The light has two timers at 600 and one at 700, and the local list has timers at 600 and
        // 800.
        List<Timer> local = Arrays.asList(timer(600, 1), timer(800, 1));
        LightWifiData.RefreshDeviceList result = LightWifiData.compareTimerList(
                Arrays.asList(timer(600, 1), timer(600, 1), timer(700, 1)), local);
        // The update list is the local list itself. A local timer that matches a light timer is
        // enabled, and one without a match is disabled.
        assertSame(local, result.updateLIst);
        assertTrue(local.get(0).isAble());
        assertFalse(local.get(1).isAble());
        // Each light timer matches at most one local timer, so the second 600 and the 700 are left
        // over as new.
        assertEquals(2, result.newLIst.size());
        assertEquals(600, result.newLIst.get(0).getTime());
        assertEquals(700, result.newLIst.get(1).getTime());
        // A null light list gives null, and the able flags are still cleared first.
        assertNull(LightWifiData.compareTimerList(null, local));
        assertFalse(local.get(0).isAble());
    }

    @Test
    public void theChosenLightIsReplacedByItsNewRecordAndChoicesReachTheMeshRowsAfterTheWifiOnes() {
        GizWifiDevice renewed = GizWifiSDK.addStandInDevice("02A0C0FFEE01", "did-desk", Constant.specialProductKey.get(0), true, true);
        // A new record with the same MAC and device id replaces the chosen device, so the current
        // list holds the new object.
        Constant.updateDeviceStatus(renewed);
        assertSame(renewed, Constant.getCurrentDevices().get(0));

        DeviceInfo mesh = new DeviceInfo();
        mesh.macAddress = "A4:C1:38:00:00:01";
        mesh.meshAddress = 1;
        // The adapter is given no groups, one Wi-Fi device and one mesh light. Choosing only the
        // mesh light returns just that light.
        EquipListAdapter choices = new EquipListAdapter(RuntimeEnvironment.getApplication());
        choices.setData(new ArrayList<DBDeviceGroupModel>(), Arrays.asList(light), Arrays.asList(mesh));
        choices.setChoice(false, null, null, Arrays.asList(mesh));
        assertEquals(Arrays.<Object>asList(mesh), choices.getChoice());
    }

    @Test
    public void aNinthTimerIsRefusedAndNeitherStoredNorSent() {
        // Eight timers are stored for the device id, which fills the limit.
        DBTimer db = new DBTimer(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 8; i++) {
            Timer timer = timer(600 + i, 1);
            timer.setEquipID("did-desk");
            db.newTimer(new DBTimerModel(timer));
        }
        Timer_list_Activity list = Robolectric.buildActivity(Timer_list_Activity.class,
                new Intent().putExtra("group", 255)).setup().get();
        list.findViewById(R.id.btn_timer_add).performClick();
        Intent adding = shadowOf(list).getNextStartedActivity();
        shadowOf(list).receiveResult(adding, android.app.Activity.RESULT_OK, new Intent().putExtra("timer", timer(900, 1)));
        shadowOf(Looper.getMainLooper()).idle();
        // After the ninth add, the database and the list still hold 8, no TIMER point was written,
        // and a dialog states the limit.
        assertEquals(8, db.getUserTimer("did-desk").size());
        assertEquals(8, list.timerModelList.size());
        assertNull(point(light, "TIMER"));
        android.widget.TextView message = ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("You can make as much as 8.", message.getText().toString());
    }
}
