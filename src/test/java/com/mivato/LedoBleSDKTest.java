/*
 * Tests LedoBleSDK's BLE work against a StandInLight, both through the buttons of TestActivity and
 * LightMainActivity and through direct calls. Screen tests read what the screen logs under the
 * "smartHome" tag, while direct calls go through sdk(), whose proxy records every callback as
 * "name[args]" in calls. Time is driven by idling the paused main looper, so each wait in a test
 * is sized to outlast the SDK's delays: 500 ms before init, a 3 s scan, and so on.
 * LedoBleSDKJobsTest reuses setUp, idle, sdk() and connectedSdk() from here, which is why those
 * members are not private.
 */
package com.mivato;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.telink.bluetooth.light.LightAdapter;
import com.tormetec.smartHome.Controller.MainInterface;
import com.tormetec.smartHome.LightApp.BlurToothLight_Second.TestActivity;
import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightType;
import com.tormetec.smartHome.LightApp.LightMainActivity;
import com.tormetec.smartHome.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LedoBleSDK's BLE jobs from the test screen (TestActivity) and its public calls, on the stand-in light. */
@RunWith(RobolectricTestRunner.class)
public class LedoBleSDKTest {
    static final String MAC = "00:21:4D:08:03:94";
    private Application app;
    StandInLight light;
    private TestActivity screen;
    /**
     * Callbacks arrive from the SDK's own threads while tests read and stream the list, so a
     * copy-on-write list is used.
     */
    final List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * The services started for the SDK; the music tests take the MusicService from index 1.
     */
    List<android.app.Service> services;
    /** Answers the LAN clients' requests, as the app would. */
    java.util.function.Consumer<Object[]> netReq = a -> { };

    /**
     * Every test begins with a fresh light at address 117, no mesh lights or WiFi devices
     * remembered, and an empty log.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StandInLight.host(app);
        light = new StandInLight(MAC, 117);
        LightAdapter.clearStandInLights(); // no mesh lights beside the Ledo light (BLE mode runs both)
        Constant.bleClear();
        Constant.setWifiDeviceList(new ArrayList<GizWifiDevice>()); // no WiFi light chosen before
        Constant.setGroupDevices(new ArrayList<GizWifiDevice>());
        ShadowLog.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the scan loop the light runs, so it does not carry over into the next test.
        StandInLight.endScanLoop();
    }

    /**
     * Advances the main looper's clock by the given time and runs every task that falls due.
     */
    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The screen as a user opens it; the SDK inits 500 ms later. */
    private void open() throws Exception {
        screen = Robolectric.buildActivity(TestActivity.class).setup().get();
        StandInLight.startServices(app);
        // 600 ms covers the 500 ms delay before the screen's SDK init.
        idle(600);
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
    }

    /** What the screen's SDK callbacks logged. */
    private static String log() {
        StringBuilder s = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("smartHome")) {
            s.append(item.msg).append('\n');
        }
        return s.toString();
    }

    /**
     * The 6 s idle lets the 3 s scan end and free the SDK before connect is tapped; the connect is
     * followed by a login, as the tests after it show.
     */
    private void connectFromScreen() throws Exception {
        open();
        tap(R.id.btScan);
        idle(6000);
        tap(R.id.btConnect);
        idle(2000);
    }

    /** An SDK whose callbacks are recorded as "name[args]". */
    LedoBleSDK sdk() throws Exception {
        // Every callback is appended as its name and its argument array, such as
        // getGroupCallback[0, null]; netReqCallback is also handed to netReq so a test can answer
        // it.
        LedoBleSDKInterface cb = (LedoBleSDKInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LedoBleSDKInterface.class}, (p, m, a) -> {
                    calls.add(m.getName() + java.util.Arrays.toString(a));
                    if (m.getName().equals("netReqCallback")) {
                        netReq.accept(a);
                    }
                    return null;
                });
        // The SDK is fetched before its services are started, and the services are kept for later
        // lookups.
        LedoBleSDK sdk = LedoBleSDK.getInstance(app, cb);
        services = StandInLight.startServices(app);
        return sdk;
    }

    /** Scans, connects and logs in as the callers do. */
    LedoBleSDK connectedSdk() throws Exception {
        LedoBleSDK sdk = sdk();
        // init returns 1 for the mesh name "345".
        assertEquals(1, sdk.init("345"));
        sdk.scan(3, LedoBleSDK.SCAN_BT_ONLY);
        // The 4 s idle outlasts the 3 s scan, so connect is not refused while scanning.
        idle(4000);
        sdk.connect(MAC.toLowerCase());
        idle(1000);
        sdk.login();
        idle(1000);
        assertTrue(light.loggedIn);
        // Earlier callbacks are dropped, so tests see only their own.
        calls.clear();
        return sdk;
    }

    /** The BLE light screen as the BLE Light button opens it, once its Ledo scan has found the light and logged in. */
    private LightMainActivity openBleLightScreen() throws Exception {
        // The light type is set before the activity is built, so the screen starts its BLE path.
        Constant.setLightType(LightType.BLE);
        LightMainActivity screen = Robolectric.buildActivity(LightMainActivity.class).setup().get();
        StandInLight.startServices(app);
        idle(600);
        StandInLight.awaitScan();
        // Time for the screen's own scan to finish and its connect and login to follow.
        idle(7000);
        return screen;
    }

    @Test
    public void bleLightScreenConnectsAndLogsInToTheLightFoundAndPutsItInTheDrawer() throws Exception {
        openBleLightScreen();
        assertEquals(1, Constant.getBleDeviceInfos().size()); // reported while found and at the scan's end: listed once
        assertEquals(MAC.toLowerCase(), Constant.getBleDeviceInfos().get(0).macAddress);
        assertEquals(117, Constant.getBleDeviceInfos().get(0).meshAddress);
        assertTrue(light.loggedIn);
        assertTrue(log(), log().contains("loginCallBack flag:1"));
    }

    @Test
    public void aLedoLightChosenOnTheBleLightScreenIsSwitchedAndColoured() throws Exception {
        LightMainActivity screen = openBleLightScreen();
        ListView drawer = screen.findViewById(R.id.left_listView);
        // The drawer's last row is taken as the Ledo light's row.
        View row = drawer.getAdapter().getView(drawer.getAdapter().getCount() - 1, null, drawer);
        row.performClick();
        row.findViewById(R.id.item_powerImage).performClick();
        // Two taps on the row's power icon leave the light switched off.
        row.findViewById(R.id.item_powerImage).performClick();
        idle(1000);
        assertEquals("switched off", 0, light.level);
        screen.findViewById(R.id.btn_light_switch).performClick();
        idle(1000);
        assertEquals("switched on", 100, light.level);
        View wheel = screen.findViewById(R.id.color_picker);
        // A press near the top centre of the colour wheel picks pure red.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, wheel.getWidth() / 2f, 2f, 0));
        idle(1000);
        assertEquals("red", 255 + ",0,0", light.red + "," + light.green + "," + light.blue);
        // mainController is private, so reflection reaches it to send the group switch.
        Field controller = LightMainActivity.class.getDeclaredField("mainController");
        controller.setAccessible(true);
        // The light joins group 5, so group commands addressed to 5 reach it.
        light.groups.add(5);
        ((MainInterface) controller.get(screen)).writeGroupOnoff(5, false);
        idle(1000);
        assertEquals("group switched off", 0, light.level);
        ((MainInterface) controller.get(screen)).writeGroupOnoff(5, true);
        idle(1000);
        assertEquals("group switched on", 100, light.level);
    }

    @Test
    public void initTellsWhetherThePhoneHasBluetoothLeAndIfItIsOn() throws Exception {
        LedoBleSDK sdk = sdk();
        assertEquals(LedoBleSDK.INIT_FINISH, sdk.init("345"));
        // Once the phone reports no Bluetooth LE feature, init answers INIT_NOT_SUPPORT.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(LedoBleSDK.INIT_NOT_SUPPORT, sdk.init("345"));
    }

    @Test
    public void scanButtonFindsTheLightAndReportsItAtTheEnd() throws Exception {
        open();
        tap(R.id.btScan);
        // After 2 s the light has been reported while found, with flag 1.
        idle(2000);
        assertTrue(log(), log().contains("scanCallBack flag:1,list:[{\"mac\":\"00:21:4d:08:03:94\",\"rssi\":\"-60\","
                + "\"used\":false,\"type\":251,\"stype\":1,\"devAddr\":117,\"version\":3,\"MeshNet\":1}]"));
        // By 6 s the scan has ended and reports the list again with flag 2.
        idle(4000);
        assertTrue(log().contains("scanCallBack flag:2,list:[{\"mac\":\"00:21:4d:08:03:94\""));
    }

    @Test
    public void connectAndLoginButtonsLogInWithTheMeshKey() throws Exception {
        connectFromScreen();
        assertTrue(log(), log().contains("connectCallBack flag:2"));
        assertTrue(light.loggedIn);
        assertTrue(log().contains("loginCallBack flag:1"));
        // With a different password on the light, the next login fails with flag 2.
        light.password = "other";
        ShadowLog.clear();
        tap(R.id.btLogin);
        idle(1000);
        assertTrue(log(), log().contains("loginCallBack flag:2"));
    }

    @Test
    public void addButtonProvisionsTheLightWithTheMeshKey() throws Exception {
        open();
        tap(R.id.btScan);
        idle(6000);
        // The add follows a finished scan, so the light is already known.
        tap(R.id.btAdd);
        idle(4000);
        assertTrue(log(), log().contains("addCallBack flag:1") && !log().contains("addCallBack flag:0"));
        assertTrue(light.used);
        // The light's long-term key equals the mesh key the screen uses.
        assertEquals("YOUR_MESH_KEY_16", light.ltk);
        assertNull(LedoBleSDK.tmpDev);
    }

    @Test
    public void setStateButtonColoursTheLightAndGroupStateOnlyReachesItsGroup() throws Exception {
        connectFromScreen();
        // Counts commands from here, so only the button's writes are measured.
        int before = light.commands.size();
        tap(R.id.btSetState);
        idle(1000);
        assertEquals("written once and resent three times", before + 4, light.commands.size());
        // With 10, 20, 30, 40, the light gets blue 30 and level 40.
        LedoBleSDK.getInstance().setDevState(117, 10, 20, 30, 40, 0);
        idle(1000);
        assertEquals(40, light.level);
        assertEquals(30, light.blue);
        LedoBleSDK.getInstance().setGroupState(5, 1, 2, 3, 4, 1);
        // The light is not yet in group 5, so its level stays 40.
        idle(1000);
        assertEquals(40, light.level);
        light.groups.add(5);
        LedoBleSDK.getInstance().setGroupState(5, 1, 2, 3, 4, 1);
        idle(1000);
        // After joining group 5, the group state's fourth value, 4, becomes the level.
        assertEquals(4, light.level);
    }

    @Test
    public void devInfoButtonReportsTheLightsState() throws Exception {
        connectFromScreen();
        ShadowLog.clear();
        tap(R.id.btGetDevInfo);
        idle(1000);
        assertTrue(log(), log().contains("getDevInfoCallBack flag:1,infos:[{\"devAddr\":117,\"on\":1,\"level\":100,"
                + "\"r\":255,\"g\":255,\"b\":255}]"));
    }

    @Test
    public void autoDetectButtonReportsTheLightOnline() throws Exception {
        connectFromScreen();
        tap(R.id.btAutoDetect);
        idle(500);
        assertTrue(log(), log().contains("detectCallback json:{\"devAddr\":117,\"online\":1}"));
    }

    /** The phone's media store: one song and one short clip. */
    public static class Songs extends ContentProvider {
        /**
         * A provider with two rows stands in for the media store; writes do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "title", "_size", "duration", "_data"});
            c.addRow(new Object[]{1, "Song", 4000000L, 200000L, "/sdcard/Music/song.mp3"});
            // The short clip, 1000 bytes and 500 ms long, is expected to be left out of the song
            // list.
            c.addRow(new Object[]{2, "Beep", 1000L, 500L, "/sdcard/Music/beep.mp3"});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void songListButtonListsTheSongsWithTheirPathsAndStopMusicReportsPaused() throws Exception {
        // Registered under the media store authority before the screen opens, so its query answers
        // the song list.
        Robolectric.setupContentProvider(Songs.class, MediaStore.AUTHORITY);
        open();
        tap(R.id.btGetSong);
        // Only the long song is listed, with its path escaped as JSON writes slashes.
        assertTrue(log(), log().contains("[{\"name\":\"Song\",\"url\":\"\\/sdcard\\/Music\\/song.mp3\"}]"));
        tap(R.id.btStopMusic);
        idle(100);
        // Stopping music without playing still reports 5.
        assertTrue(log(), log().contains("musicCallback:5"));
    }

    @Test
    public void parseReadsTheMeshRecordOrTheManufacturerTypeElseNothing() {
        android.bluetooth.BluetoothDevice device = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // The light's own advertisement yields address 117 and version 3.
        assertTrue(BleDeviceInfo.parse(device, light.advertisement(), -50).toJson().contains("\"devAddr\":117,\"version\":3"));
        // A record with a manufacturer field but no mesh record: parse reports it as used, with
        // address, version and mesh flag 0.
        byte[] manufacturer = {2, 1, 6, 10, -1, 105, 0, 0x34, 0x12, 0, 0, 0, 0, 1, 0};
        BleDeviceInfo info = BleDeviceInfo.parse(device, manufacturer, -50);
        assertEquals("{\"mac\":\"00:21:4d:08:03:94\",\"rssi\":\"-50\",\"used\":true,\"type\":4660,\"stype\":0,"
                + "\"devAddr\":0,\"version\":0,\"MeshNet\":0}", info.toJson());
        // Changing one byte of that field changes the reported type, so the type is read from the
        // record.
        manufacturer[7] = (byte) 0x85;
        assertTrue(BleDeviceInfo.parse(device, manufacturer, -50).toJson().contains("\"type\":4741,"));
        // A record with neither gives null.
        assertNull(BleDeviceInfo.parse(device, new byte[]{2, 1, 6}, -50));
    }

    @Test
    public void aScanStartedAfterAStoppedOneRunsItsWholeTime() throws Exception {
        LedoBleSDK sdk = sdk();
        sdk.init("345");
        sdk.scan(3, LedoBleSDK.SCAN_BT_ONLY);
        idle(1000);
        // Stopped after 1 s and restarted; the first scan's end would have been due 2 s after the
        // restart.
        sdk.stopScan();
        assertTrue(sdk.scan(3, LedoBleSDK.SCAN_BT_ONLY));
        // 2.5 s after the restart no end has been reported, so the first scan's timer did not end
        // the new one.
        idle(2500);
        assertFalse(calls.toString(), calls.toString().contains("scanCallBack[2"));
        // At 3.5 s the new 3 s scan has ended.
        idle(1000);
        assertTrue(calls.toString(), calls.toString().contains("scanCallBack[2"));
    }

    @Test
    public void aNotificationThatIsNoLightStateIsSkippedWhileTheStateIsRead() throws Exception {
        LedoBleSDK sdk = connectedSdk();
        assertTrue(sdk.getDevInfo(117));
        // An unrelated notification arrives while the state is read; it must not be taken as a
        // state or a second answer.
        light.notifyApp((byte) 0x6F, (byte) 12, (byte) 0); // a late timer answer
        idle(1500);
        assertEquals("[getDevInfoCallBack[1, [{\"devAddr\":117,\"on\":1,\"level\":100,\"r\":255,\"g\":255,\"b\":255}]]]",
                calls.toString());
    }

    @Test
    public void theLockRefusesASecondCallUntilTheFirstIsAnsweredAndIsFreedWhenNothingIsConnected() throws Exception {
        // Without a connection the request is answered at once with flag 0, and the lock is freed,
        // so the next call is accepted.
        LedoBleSDK sdk = sdk();
        assertTrue(sdk.getGroups(1));
        assertEquals("getGroupCallback[0, null]", calls.get(0));
        assertTrue(sdk.getDevInfo(1));
        sdk = connectedSdk();
        assertTrue(sdk.getDevInfo(117));
        // While the first request waits for its answer, any second call, even a login, is refused.
        assertFalse(sdk.getDevInfo(117));
        assertFalse(sdk.login());
        idle(1000);
        assertTrue(calls.get(0).startsWith("getDevInfoCallBack[1, "));
        // Once the state has been answered, the lock is free for the login.
        assertTrue(sdk.login());
    }

    @Test
    public void anAddThatNoScanFindsAnswersAndFreesTheSdk() throws Exception {
        StandInLight.host(app); // no light near
        LedoBleSDK sdk = sdk();
        sdk.init("345");
        // The add is accepted, but no scan finds the MAC; after 4 s it is answered with flag 0.
        assertTrue(sdk.addDev("00:11:22:33:44:55", 0));
        idle(4000);
        assertEquals("[addCallBack[0]]", calls.toString());
        // A new scan is accepted, showing the failed add has freed the SDK.
        assertTrue(sdk.scan(1, LedoBleSDK.SCAN_BT_ONLY));
    }

    @Test
    public void connectingToTheLiveLightAgainKeepsItsSession() throws Exception {
        LedoBleSDK sdk = connectedSdk();
        BleGattSession live = LedoBleSDK.mainDev;
        // Connecting again to the light already in session keeps the same session: one connection
        // and a live gatt.
        assertTrue(sdk.connect(MAC.toLowerCase()));
        idle(1000);
        assertSame(live, LedoBleSDK.mainDev);
        assertEquals(1, light.connections);
        assertNotNull(LedoBleSDK.mainDev.gatt);
        assertTrue(sdk.getDevInfo(117));
    }
}
