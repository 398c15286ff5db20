/*
 * Runs LedoBleSDK's group, timer, sun, switch, reset, firmware, LAN config, bridge and music calls
 * against a StandInLight, each test starting from an SDK that LedoBleSDKTest's setup has scanned,
 * connected and logged in to light 117. Callbacks land in the shared calls list as "name[args]"
 * strings, and assertions compare that list or the fields the light records. Main-looper work is
 * advanced with idle, while jobs on the SDK's own threads or on real sockets are waited for with
 * await, which alternates looper time with wall-clock sleeps. LAN tests give the phone's Wi-Fi
 * connection the loopback address, so the bridge server, its clients and its mDNS record all meet
 * locally.
 */
package com.mivato;

import android.content.Context;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;
import java.util.Arrays;

import static com.mivato.LedoBleSDKTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LedoBleSDK's other public calls, as a caller makes them, on the stand-in light and the loopback LAN. */
@RunWith(RobolectricTestRunner.class)
public class LedoBleSDKJobsTest {
    /**
     * The setup, SDK factory and callback recorder of LedoBleSDKTest are reused through this
     * instance rather than inherited, so that class's own tests do not run a second time under
     * this class.
     */
    private final LedoBleSDKTest base = new LedoBleSDKTest();
    private StandInLight light;
    private LedoBleSDK sdk;

    /**
     * Each test starts with the light logged in and the calls list cleared, so it sees only its
     * own callbacks.
     */
    @Before
    public void setUp() throws Exception {
        base.setUp();
        light = base.light;
        sdk = base.connectedSdk();
    }

    private String calls() {
        return base.calls.toString();
    }

    /** Idles the main looper while the SDK's own threads work, until the condition holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds, then it returns quietly even if the
        // condition never held; callers assert afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) { // the looper's time keeps up with the clock
            idle(50);
            Thread.sleep(50);
        }
    }

    /**
     * Waits for a callback whose recorded text starts with the given prefix, then fails with the
     * whole list as the message if none came.
     */
    private void awaitCall(String start) throws InterruptedException {
        await(() -> base.calls.stream().anyMatch(c -> c.startsWith(start)));
        assertTrue(calls(), base.calls.stream().anyMatch(c -> c.startsWith(start)));
    }

    /** Starts the bridge server on the phone's Wi-Fi address (loopback); returns once it serves. */
    private void startServer() throws InterruptedException {
        // The server takes its address from the Wi-Fi connection info, so the shadowed info is
        // given the loopback address before the server starts.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);
        assertTrue(sdk.startNet2BtServer());
        // The server's log line starting with "hash code" is taken as the sign that it has started
        // serving.
        awaitServerLog("hash code");
    }

    /**
     * Reads Robolectric's captured log for the Net2BtServer tag, which only holds entries logged
     * since setUp cleared it.
     */
    private static void awaitServerLog(String start) throws InterruptedException {
        await(() -> ShadowLog.getLogsForTag("Net2BtServer").stream().anyMatch(l -> l.msg.startsWith(start)));
    }

    @Test
    public void setGroupAndGetGroupsAnswerWithTheLightsGroups() {
        assertTrue(sdk.setGroup(5, 1, 0));
        idle(500);
        // The answer carries the light's address 117 and the group it now holds.
        assertEquals("[setGroupCallBack[1, {\"devAddr\":117,\"groups\":[5]}]]", calls());
        sdk.getGroups(117);
        idle(1000);
        assertTrue(calls(), calls().contains("getGroupCallback[1, [{\"devAddr\":117,\"groups\":[5]}]]"));
    }

    /**
     * Three kinds of timer with ids 1 to 3, each given 2.5 s of looper time because each is sent
     * in parts.
     */
    @Test
    public void timersAreSetInPartsReadBackAndDeleted() {
        sdk.setTimer(1, 0, 480, 600, 255, 0, 0, 90, 0, 127, 117);
        idle(2500);
        sdk.setTimerWithFlick(2, 0, 480, 600, 255, 0, 0, 90, 0, 3, 4, 127, 117);
        idle(2500);
        sdk.setTimerWithGradual(3, 0, 480, 600, 255, 0, 0, 90, 0, 30, 127, 117);
        idle(2500);
        assertEquals("[setTimerCallback[1, 0], setTimerCallback[1, 0], setTimerCallback[1, 0]]", calls());
        // The TreeSet sorts the stored timer ids, so the check does not depend on the map's order.
        assertEquals(Arrays.asList(1, 2, 3), new java.util.ArrayList<>(new java.util.TreeSet<>(light.timers.keySet())));
        sdk.getTimer(117, 1, 0);
        idle(1000);
        // The read-back values are the first ten arguments given to setTimer, in order, ending
        // with 127.
        assertTrue(calls(), calls().contains("getTimerCallback[1, {\"id\":1,\"values\":[1,0,480,600,255,0,0,90,0,127]}]"));
        sdk.delTimer(117, 1);
        idle(500);
        // Deleting the same id a second time is answered with a failure flag 0 and result -1.
        sdk.delTimer(117, 1);
        idle(500);
        assertTrue(calls(), calls().endsWith("delTimerCallback[1, 0], delTimerCallback[0, -1]]"));
    }

    @Test
    public void sunTimeZoneAndFactoryResetReachTheLight() {
        // Group 5 is added here so that factoryReset can be seen to empty the light's groups.
        light.groups.add(5);
        sdk.setSun(1, 22.5, 114.1);
        idle(2500);
        assertEquals("[setSunCallback[1]]", calls());
        // Latitude 22.5 and longitude 114.1 reach the light as whole numbers times one million,
        // 22500000 and 114100000, followed by 1 and the address 117.
        assertArrayEquals(new int[]{22500000, 114100000, 1, 117}, light.sun);
        // setUtc and factoryReset answer no callback, so only the light's fields are checked.
        sdk.setUtc(8);
        sdk.factoryReset(1);
        idle(100);
        assertEquals(8, light.utc);
        assertTrue(light.groups.isEmpty());
    }

    @Test
    public void switchWriteSendsTheTimesInRoundsAndSwitchReadReadsThemBack() {
        sdk.switchWrite(1, 2, 3, 4, new String[]{"07:30", "22:00"});
        idle(2000);
        assertEquals("[switchWriteCallback[1]]", calls());
        assertEquals(Arrays.asList("07:30", "22:00"), light.switchTimes);
        sdk.switchRead(1, 2);
        idle(1500);
        // The read-back data is the 3 and 4 given to switchWrite followed by each time as hour and
        // minute: 07:30 and 22:00 give 7, 30, 22, 0.
        assertTrue(calls(), calls().contains("switchReadCallback[1, {\"dType\":1,\"port\":2,\"data\":[3,4,7,30,22,0]}]"));
    }

    @Test
    public void rfResetOfAnotherLightGoesThroughATemporarySession() {
        // A second light on another mesh at address 118, which the SDK is not connected to.
        StandInLight other = new StandInLight("00:21:4D:08:03:95", 118);
        other.meshName = "home";
        // The scan lets the SDK learn the other light before it is reset; its callbacks are then
        // cleared.
        sdk.scan(2, LedoBleSDK.SCAN_BT_ONLY);
        idle(2500);
        base.calls.clear();
        // The MAC is given in lower case while the light was created with upper case.
        sdk.rfReset("00:21:4d:08:03:95", true);
        idle(1500);
        assertEquals("[rfResetCallback[1, null]]", calls());
        // After the reset the light's mesh name is "Smart Light" and the SDK holds no temporary
        // session.
        assertEquals("Smart Light", other.meshName);
        assertEquals(null, LedoBleSDK.tmpDev);
    }

    @Test
    public void upgradeSendsTheImageInChunksWithProgress() throws Exception {
        byte[] image = new byte[160];
        for (int i = 0; i < image.length; i++) image[i] = (byte) i;
        // With bytes 2 and 3 set to 1 and 2, getVersion reads 0x102, byte 2 being the high byte.
        image[2] = 1;
        image[3] = 2;
        assertEquals(0x102, sdk.getVersion(new ByteArrayInputStream(image)));
        InputStream is = new ByteArrayInputStream(image);
        // The first upload addresses the light by its lower-case MAC, the second by upper case.
        assertTrue(sdk.upgradeFirmware(is, LedoBleSDKTest.MAC.toLowerCase(), 60));
        awaitCall("upgradeCallBack[2");
        // Progress is reported with flag 1 in steps of 8 and the last callback carries flag 2 at
        // 100.
        assertTrue(calls(), calls().startsWith("[upgradeCallBack[1, 8], upgradeCallBack[1, 16]"));
        assertTrue(calls(), calls().endsWith("upgradeCallBack[1, 80], upgradeCallBack[2, 100]]"));
        assertArrayEquals(image, light.firmware);
        // The received image is emptied so the next comparison proves the second upload alone.
        light.firmware = new byte[0];
        base.calls.clear();
        // A stream that returns at most 64 bytes per read checks that the upload keeps reading
        // until it has the whole image.
        InputStream inParts = new ByteArrayInputStream(image) { // as buffered or network streams read
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 64));
            }
        };
        assertTrue(sdk.upgradeFirmware(inParts, LedoBleSDKTest.MAC, 60));
        awaitCall("upgradeCallBack[2");
        assertArrayEquals(image, light.firmware);
    }

    @Test
    public void configReachesTheListenerAndNoListenerOrATakenPortFailsWithoutACrash() throws Exception {
        // With no listener yet, sending the config returns 0.
        assertEquals(0, sdk.sendConfig("127.0.0.1", "mode=1\n"));
        // While another socket holds port 41440, recConfig is started and stopped; neither may
        // throw.
        try (ServerSocket taken = new ServerSocket(41440)) {
            sdk.recConfig(1);
            sdk.recConfig(0);
        }
        sdk.recConfig(1);
        // Once the listener runs, sending returns 1 and the text up to the "end" line reaches
        // revConfigCallback with flag 2.
        assertEquals(1, sdk.sendConfig("127.0.0.1", "mode=1\nend\n"));
        awaitCall("revConfigCallback[2, mode=1]");
        sdk.recConfig(0);
        // The list is checked whole at the end, so the order in which the recConfig calls answered
        // is part of the check.
        assertEquals("[revConfigCallback[1, null], revConfigCallback[1, null], revConfigCallback[2, mode=1]]", calls());
    }

    @Test
    public void aClientSdkConnectsToTheBridgeLogsInAndItsRequestsAreAnswered() throws Exception {
        // The BLE session is dropped first, so the SDK can connect to the bridge instead.
        sdk.disconnect();
        idle(500);
        Net2BtServer server = Robolectric.buildService(Net2BtServer.class).create().get();
        // The bind extras give the server the mesh name "345", the same one passed to init, and
        // its local address.
        Net2BtServer.Net2BtServerBinder binder = (Net2BtServer.Net2BtServerBinder) server.onBind(
                new Intent().putExtra("mesh_id", "345").putExtra("LOCAL_IP", "127.0.0.1"));
        // netReqCallback arguments are the client id, a request type and, for type 3, a device
        // address; the handler answers through the binder like the app would: 1 online state, 2
        // group list, 3 light state.
        base.netReq = a -> {
            int id = (int) a[0], type = (int) a[1];
            if (type == 1) binder.pushOnlineSateToClient(id, "{\"devAddr\":117,\"online\":1}");
            if (type == 2) binder.pushGrpList(id, "{\"devAddr\":117,\"groups\":[5]}");
            if (type == 3) binder.pushLightStateToClient(id, "{\"devAddr\":" + a[2] + ",\"level\":100}");
        };
        awaitServerLog("hash code");
        base.calls.clear();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);
        // A Wi-Fi-only scan finds the server through its mDNS record and reports it with its
        // address and port in the mac field.
        assertTrue(sdk.scan(8, LedoBleSDK.SCAN_WIFI_ONLY));  // the server's mDNS record on the phone's address
        awaitCall("scanCallBack[1, [{\"mac\":\"");
        // Pulls the first reported mac value out of the recorded text.
        String found = calls().replaceAll("(?s).*scanCallBack\\[1, \\[\\{\"mac\":\"([^\"]+)\".*", "$1");
        assertEquals("127.0.0.1:" + Net2BtServer.SER_PORT, found);
        // The scan must end before the SDK accepts the connect.
        idle(2500);  // the scan's end frees the SDK
        base.calls.clear();
        assertTrue(sdk.connect(found));
        awaitCall("connectCallBack[2]");
        awaitServerLog("procServer========accept");
        sdk.login();
        awaitCall("loginCallBack[1]");
        sdk.getDevInfo(117);
        awaitCall("getDevInfoCallBack[1, [{\"devAddr\":117,\"level\":100}]]");
        sdk.getGroups(117);
        awaitCall("getGroupCallback[1, [{\"devAddr\":117,\"groups\":[5]}]]");
        sdk.autoDetect();
        awaitCall("detectCallback[{\"devAddr\":117,\"online\":1}]");
        // The light state answer is only possible because a type 3 request for address 117 reached
        // netReq.
        assertTrue(calls(), calls().matches(".*netReqCallback\\[\\d+, 3, 117\\].*"));
        sdk.disconnect();
        server.onUnbind(null);
    }

    @Test
    public void aBluetoothPacketFromALanClientReachesTheLightThroughTheServersSession() throws Exception {
        startServer();
        // A client built directly on the SDK's listener, so its connect and login callbacks are
        // recorded like the SDK's.
        Net2BtClient client = new Net2BtClient(new ConnectLoginListener(sdk), sdk);
        assertTrue(client.connect("127.0.0.1", Net2BtServer.SER_PORT));
        awaitCall("connectCallBack[2]");
        awaitServerLog("procServer========accept");
        // Logs in with the same mesh name "345" the server runs, so its packets are forwarded.
        client.login("345");
        awaitCall("loginCallBack[1]");
        // The 7 passed to setState2 is expected to arrive as the light's level, through the
        // server's BLE session.
        client.sendNetPack(ELBtBridge.getInstance().setState2("Brightway", 0xffff, 117, 7, 1, 2, 3), true, 1, 2);
        await(() -> light.level == 7);
        assertEquals(7, light.level);
        client.disconnect();
        // Stopping the server unbinds its service; the looper must run once for that to close it.
        sdk.stopNet2BtServer();
        idle(100); // the unbind closes the server
    }

    @Test
    public void theBridgeAnswersALoginOfAnotherMeshButServesNothingAndDropsItsNextPacket() throws Exception {
        startServer();
        // A raw socket plays a client so that the login packet and the bytes answered can be
        // checked directly.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Net2BtServer.SER_PORT)) {
            ELBtBridge bridge = ELBtBridge.getInstance();
            socket.getOutputStream().write(bridge.net2BtPack(new byte[]{1, 0, 0, 0, 1}, 1, 0));
            byte[] answer = new byte[1500];
            socket.setSoTimeout(5000);
            int n = socket.getInputStream().read(answer);
            // The answer carries the same packet id 1 as the login.
            assertEquals(1, bridge.net2BtGetPckUUID(answer));
            // The login answer reads 0 from net2BtRspLoginOK, a refused login.
            assertEquals(0, bridge.net2BtRspLoginOK(bridge.net2BtGetBtPck(Arrays.copyOf(answer, n))));
            socket.getOutputStream().write(bridge.net2BtReqpck(3, 117));
            // After the refused login the next request gets no answer: the read returns -1 because
            // the server has closed the connection.
            assertEquals(-1, socket.getInputStream().read(answer));
        }
        // Nothing from this client reached the app's callbacks.
        assertTrue(calls(), base.calls.isEmpty());
        sdk.stopNet2BtServer();
        idle(100); // the unbind closes the server
    }

    /** A phone's visualizer: capture sizes 128..1024 at up to 20 per second (Robolectric gives none). */
    @Implements(Visualizer.class)
    public static class PhoneVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }
    }

    @Test
    @Config(shadows = PhoneVisualizer.class)
    public void musicPlaysAndSendsTheLevelsThenPausesAndCompletes() throws Exception {
        String song = "/sdcard/Music/song.mp3";
        // The song is registered with a 3000 ms duration, so it completes within the later 3500 ms
        // idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(3000, 0));
        sdk.startMusic(1, 10, 20, song);
        idle(100);
        // Starting play reports 4.
        assertEquals("[musicCallback[4]]", calls());
        Visualizer visualizer = ((MusicService) base.services.get(1)).visualizer;
        ShadowVisualizer shadow = shadowOf(visualizer);
        // Every FFT capture then holds the value 8 in each byte.
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                Arrays.fill(fft, (byte) 8);
                return 0;
            }
        });
        shadow.triggerDataCapture();
        long end = System.currentTimeMillis() + 3000;
        // Waits up to three seconds of real time, idling the looper, until the light's level moves
        // from 100.
        while (light.level == 100 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle(50);
        }
        assertEquals("127 pairs of hypot(8, 8) = 11, scaled by 10 / 128", 109, light.level);
        sdk.stopMusic();
        idle(100);
        // Stopping reports 5, which the screen test reads as paused.
        assertEquals("[musicCallback[4], musicCallback[5]]", calls());
        sdk.startMusic(1, 10, 20, song);
        idle(3500);
        // Played again for 3.5 s of looper time, past the 3 s duration, the song ends with 6.
        assertTrue(calls(), calls().endsWith("musicCallback[4], musicCallback[6]]"));
    }

    @Test
    @Config(shadows = PhoneVisualizer.class)
    public void aNewSongEndsTheLevelsOfTheOneBeforeAndASongThatCannotBeOpenedIsReportedStopped() throws Exception {
        String song = "/sdcard/Music/song.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(3000, 0));
        sdk.startMusic(1, 10, 20, song);
        // Two starts in a row then a stop: no level may leak from the earlier playback.
        sdk.startMusic(1, 10, 20, song);
        sdk.stopMusic();
        idle(100);
        // A level is planted in the shared static field; a running sender would pass it to the
        // light within the 400 ms sleep.
        MusicService.currentLevel = 50;
        Thread.sleep(400);
        idle(100);
        assertEquals("no level is sent once paused", 100, light.level);
        base.calls.clear();
        // This path has no media info registered, so it cannot be opened and 6 is reported at
        // once.
        sdk.startMusic(1, 10, 20, "/sdcard/Music/gone.mp3");
        idle(100);
        assertEquals("[musicCallback[6]]", calls());
    }
}
