/*
 * Runs the app's BLE light flows end to end under Robolectric against two simulated lights
 * registered with LightAdapter. The flow goes from MainActivity through Splash to
 * LightMainActivity and the screens it opens. setUp() clears the static state the app and
 * libraries keep, start() walks the screens and runs the main looper long enough for login, and
 * settle() advances time between actions. Outcomes are checked mostly through log lines tagged
 * TelinkStandIn, which applied() filters by light address and opcode, and also through the stored
 * mesh file, drawer rows and toasts.
 */
package com.tormetec.smartHome.LightApp;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Looper;
import android.view.View;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;

import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.light.LightAdapter;
import com.tormetec.smartHome.LightApp.Account.Splash;
import com.tormetec.smartHome.LightApp.BLE.BLETimerData;
import com.tormetec.smartHome.LightApp.Equipment.BLEScaningActivity;
import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.Timer;
import com.tormetec.smartHome.LightApp.Equipment.Model.DeviceInfo;
import com.tormetec.smartHome.LightApp.Equipment.Model.Mesh;
import com.tormetec.smartHome.LightApp.LightSetting.BLEUpdateActivity;
import com.tormetec.smartHome.LightApp.LightSetting.LightSettingActivity;
import com.tormetec.smartHome.MainActivity;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.Util.FileSystem;
import com.tormetec.smartHome.sqlite.DAO.DBDeviceGroup;
import com.tormetec.smartHome.sqlite.Model.DBDeviceGroupModel;

import org.junit.After;
import com.mivato.StandInLight;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The BLE Light button's jobs, on the Telink stand-in with a mesh of two lights (addresses 1 and 2). */
@RunWith(RobolectricTestRunner.class)
public class BleLightTest {
    /**
     * MACs of the lights at mesh addresses 1 and 2; the firmware test expects them listed in this
     * order.
     */
    private static final String A = "A4:C1:38:00:00:01", B = "A4:C1:38:00:00:02";
    private Application app;
    private ActivityController<LightMainActivity> screen;
    private LightMainActivity light;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE");
        GizWifiSDK.resetStandIn();
        // Comes before any screen starts, so no earlier test's lights, connections or SDK state
        // remain.
        StandInLight.host(app);
        // Emptied and refilled, so each test starts with exactly these two lights unless it
        // rebuilds the list itself.
        LightAdapter.clearStandInLights();
        LightAdapter.addStandInLight(A, "smart_light", "321", 1);
        LightAdapter.addStandInLight(B, "smart_light", "321", 2);
        // Static selections, groups and timer data outlive a test and are cleared here, as is the
        // log that applied() reads.
        Constant.setLightType(null);
        Constant.bleClear();
        Constant.setGroupDevices(new java.util.ArrayList<com.gizwits.gizwifisdk.api.GizWifiDevice>());
        Constant.setGroupMode(false);
        BLETimerData.getInstance().clear();
        ShadowLog.clear();
    }

    /** Closes the light screen and ends its Ledo scan loop, so they don't reach into the next test. */
    @After
    public void tearDown() throws Exception {
        // screen is null when a test failed before start() built one.
        if (screen != null) {
            screen.pause().stop().destroy();
            StandInLight.endScanLoop(light);  // a second start's screen has a controller of its own
        }
    }

    /** MainActivity's BLE Light button, Splash, then the light screen, given time to log in. */
    private void start() {
        // The button's intent starts Splash, whose own next started activity is the light screen;
        // settle(2000) lets Splash reach that start before it is read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnBLELight).performClick();
        Splash splash = Robolectric.buildActivity(Splash.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle(2000);
        screen = Robolectric.buildActivity(LightMainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        light = screen.get();
        try {
            // Placed after setup(), since startServices only creates services whose start is
            // already recorded.
            StandInLight.startServices(app);  // Android's part: the services the Ledo SDK started
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        settle(8000);
    }

    /** Runs the main looper for ms in 50 ms steps; after each, the app's worker threads get to finish. */
    private static void settle(int ms) {
        // Each 50 ms step idles the looper, then joins each thread with a default "Thread-N" name
        // against one shared 500 ms deadline; settle(2000) is 40 steps. join gets at least 1 ms
        // because join(0) waits without limit.
        for (int t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            long end = System.currentTimeMillis() + 500;
            for (Thread worker : Thread.getAllStackTraces().keySet()) {
                // The Ledo SDK's scan loop (BlueToothMainController) runs until a Ledo light answers: not waited for.
                if (worker.getName().startsWith("Thread-")
                        && !Arrays.toString(worker.getStackTrace()).contains("BlueToothMainController")) {
                    try {
                        worker.join(Math.max(1, end - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
    }

    /** The stand-in's log of commands applied to the light at this address, one per line. */
    private static String applied(int address, String opcode) {
        StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TelinkStandIn")) {
            // The space after the address keeps "light 1" from matching "light 10"; an empty
            // result means the light logged no such command, which tests compare with "".
            if (item.msg.startsWith("light " + address + " <- " + opcode)) {
                out.append(item.msg).append('\n');
            }
        }
        return out.toString();
    }

    /** Taps a row of the drawer's list: 0 group title, 1 all, then groups, the device title, lights. */
    private void tapDrawerRow(int position) {
        // A fresh row view from the adapter is clicked directly. With two lights and no groups the
        // rows are 0 to 4, so row 4 is light 2.
        ListView list = light.findViewById(R.id.left_listView);
        list.getAdapter().getView(position, null, list).performClick();
        settle(500);
    }

    /** The next screen of this app the activity started (system screens are passed over). */
    private static Intent next(Activity activity) {
        Intent intent;
        // Intents with no component are skipped; null means no screen of the app was started.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null && intent.getComponent() == null) {
        }
        return intent;
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() runs create, start and resume; the short settle lets posted work finish.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle(300);
        return activity;
    }

    /** The drawer's "+": the dialog's entry (equipment or group) opens its screen. */
    private Intent drawerAdd(int entry) {
        light.findViewById(R.id.left_add).performClick();
        // Uses the latest alert dialog, so the "+" must have just shown it.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(entry).performClick();
        return next(light);
    }

    private static void tapRow(ListView list, int position) {
        list.getAdapter().getView(position, null, list).performClick();
    }

    private static void tapMenu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        settle(300);
    }

    @Test
    public void startUpLoadsTheMeshLogsInAndListsTheOnlineLightsWithTheirClocksSet() {
        start();
        // Mesh file written, searching view hidden, both lights known, five drawer rows, and each
        // light logged both 0xE8 and 0xE4 commands.
        assertTrue(FileSystem.exists("light.meshs"));
        assertFalse(light.findViewById(R.id.searching).isShown());
        assertEquals(2, Constant.getBleDeviceInfos().size());
        ListView drawer = light.findViewById(R.id.left_listView);
        assertEquals(5, drawer.getAdapter().getCount());
        assertTrue(applied(1, "0xE8").length() > 0 && applied(1, "0xE4").length() > 0);
        assertTrue(applied(2, "0xE8").length() > 0 && applied(2, "0xE4").length() > 0);
    }

    @Test
    public void theDrawerChoosesOneLightOrAllAndTheControlsGoThere() {
        start();
        tapDrawerRow(4);
        // Row 4 is light 2, so the controls target address 2 alone.
        assertEquals(2, Constant.getCurrentMeshAddress());
        assertEquals(Arrays.asList(2), Constant.getCurrentMeshAddrs());
        // Two clicks leave it off, logged as on=false.
        light.findViewById(R.id.btn_light_switch).performClick();
        light.findViewById(R.id.btn_light_switch).performClick();
        SeekBar brightness = light.findViewById(R.id.bar_brightness);
        brightness.setProgress(500);
        light.onStopTrackingTouch(brightness);
        SeekBar hue = light.findViewById(R.id.bar_hue);
        hue.setProgress(400);
        light.onStopTrackingTouch(hue);
        assertTrue(applied(2, "0xE2").contains("w=102 y=153"));
        View wheel = light.findViewById(R.id.color_picker);
        // An ACTION_DOWN at the top centre of the wheel picks pure red.
        wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, wheel.getWidth() / 2f, 2f, 0));
        settle(500);
        assertTrue(applied(2, "0xD0").contains("on=false"));
        assertTrue(applied(2, "0xD2").contains("bright=55"));
        assertTrue(applied(2, "0xE2").contains("rgb=255,0,0"));
        assertEquals("", applied(1, "0xD0") + applied(1, "0xD2") + applied(1, "0xE2"));

        // Row 1 is all lights, address 0xFFFF, so the switch now reaches light 1 too.
        tapDrawerRow(1);
        assertEquals(0xFFFF, Constant.getCurrentMeshAddress());
        light.findViewById(R.id.btn_light_switch).performClick();
        settle(500);
        assertTrue(applied(1, "0xD0").contains("on=true"));
    }

    @Test
    public void addingALightScansAndMovesTheFoundLightIntoTheMeshWithTheNextAddress() {
        String fresh = "A4:C1:38:00:00:03";
        // The new light goes first so the scan finds it before the mesh members.
        LightAdapter.clearStandInLights();
        LightAdapter.addStandInLight(fresh, "smart_light", "321", 0x33);  // seen first by the scan
        LightAdapter.addStandInLight(A, "smart_light", "321", 1);
        LightAdapter.addStandInLight(B, "smart_light", "321", 2);
        Mesh stored = new Mesh();
        // Addresses 1 and 2 are already allocated, so the added light must get 3.
        stored.allocDeviceAddress.addAll(Arrays.asList(1, 2));
        stored.saveOrUpdate();
        start();
        Intent scan = drawerAdd(R.id.Left_add_alert_equipment);
        screen.pause();
        BLEScaningActivity adding = open(BLEScaningActivity.class, scan);
        settle(4000);
        ListView added = adding.findViewById(R.id.lv_ble_scan);
        // Only the unmeshed light is listed, and it is saved at address 3.
        assertEquals(1, added.getAdapter().getCount());
        assertEquals(fresh, added.getAdapter().getItem(0));
        DeviceInfo saved = ((Mesh) FileSystem.readAsObject("light.meshs")).devices.get(0);
        assertEquals(fresh, saved.macAddress);
        assertEquals(3, saved.meshAddress);
        com.telink.bluetooth.light.DeviceInfo again = new com.telink.bluetooth.light.DeviceInfo();
        again.macAddress = fresh;
        again.meshAddress = 3;
        again.meshUUID = saved.meshUUID;
        again.status = 10;  // the light reports its mesh update once more
        // A repeated status event for the saved light must not add it twice.
        adding.performed(new DeviceEvent(this, "com.telink.bluetooth.light.EVENT_STATUS_CHANGED", again));
        assertEquals(1, ((Mesh) FileSystem.readAsObject("light.meshs")).devices.size());

        adding.finish();
        // Back on the light screen, the new light comes online at address 3.
        screen.resume();
        settle(5000);
        boolean online = false;
        for (DeviceInfo info : Constant.getBleDeviceInfos()) {
            online |= info.meshAddress == 3;
        }
        assertTrue(online);
    }

    private Timer_list_Activity openTimers() {
        tapDrawerRow(4);  // light 2
        light.findViewById(R.id.btn_tab_light_timer).performClick();
        return open(Timer_list_Activity.class, next(light));
    }

    /** The timer editor's result as TimerActivity hands it back. */
    private static void editorReturns(Timer_list_Activity list, Timer timer, int index) {
        // The result goes to the intent the list just started, so next(list) must be the editor's.
        shadowOf(list).receiveResult(next(list), Activity.RESULT_OK,
                new Intent().putExtra("timer", timer).putExtra("index", index));
        settle(500);
    }

    @Test
    public void timersAndScenesAreAddedEnabledLoadedEditedAndDeletedOnTheLight() {
        start();
        Timer_list_Activity list = openTimers();
        list.findViewById(R.id.btn_timer_add).performClick();
        int[] monday = new int[7];
        // Index 1 set; the reload reads it back from the same slot.
        monday[1] = 1;
        editorReturns(list, new Timer(80, 140, 0, true, 7 * 60 + 30, monday), -1);  // colour temperature 40
        settle(16000);  // nothing undoes it later
        // Light 2 now holds one timer and one scene.
        assertTrue(applied(2, "0xE5").endsWith("timers=[1] scenes=[1]\n"));
        ListView rows = list.findViewById(R.id.timer_list);
        ((Switch) rows.getAdapter().getView(0, null, rows).findViewById(R.id.timer_item_switch)).setChecked(false);
        // The switch disables the timer, seen after the reload as isAble() false; light 1 gets no
        // timer command.
        settle(500);
        assertEquals("", applied(1, "0xE5"));

        // the next start loads the timer and its scene back from the light
        screen.pause().stop().destroy();
        // The second start rebuilds the timer list from what light 2 reports: time 450 = 7 * 60 +
        // 30.
        start();
        list = openTimers();
        rows = list.findViewById(R.id.timer_list);
        Timer loaded = (Timer) rows.getAdapter().getItem(0);
        assertEquals(450, loaded.getTime());
        assertEquals(1, loaded.getWeek()[1]);
        assertEquals(140, loaded.getColor());
        assertEquals(80, loaded.getBrightness());
        assertFalse(loaded.isAble());

        tapRow(rows, 0);  // edit mode: the editor opens with the timer
        // Returning the timer at index 0 edits it, logged under 0xEE.
        editorReturns(list, loaded, 0);
        assertTrue(applied(2, "0xEE").endsWith("scenes=[1]\n"));

        // Delete mode, a tap on the row, then the dialog's positive button; the light ends with no
        // timers or scenes.
        list.findViewById(R.id.btn_timer_delete).performClick();
        tapRow(rows, 0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(500);
        assertTrue(applied(2, "0xE5").endsWith("timers=[] scenes=[]\n"));
    }

    @Test
    public void aGroupTakesItsLightsAndCommandsToTheGroupReachOnlyThem() {
        start();
        Intent adding = drawerAdd(R.id.Left_add_alert_group);
        AddGroupActivity add = open(AddGroupActivity.class, adding);
        ((EditText) add.findViewById(R.id.addGroup_editText)).setText("Desk");
        tapRow(add.findViewById(R.id.add_group_list), 0);  // light 1, then untapped on its redrawn row
        tapRow(add.findViewById(R.id.add_group_list), 0);
        tapRow(add.findViewById(R.id.add_group_list), 1);  // light 2
        // Desk holds light 2 only; its address is 0x8000 or'ed with the database id, e.g. id 1
        // gives 32769.
        tapMenu(add, R.id.menu_ok);
        int group = 0x8000 | new DBDeviceGroup(app).getAllGroup().get(0).getId();
        assertTrue(applied(2, "0xD7").contains("groups=[" + group + "]"));
        // Cancelling the add screen returns to the light screen, where drawer row 2 is now Desk.
        shadowOf(light).receiveResult(adding, Activity.RESULT_CANCELED, null);
        tapDrawerRow(2);
        assertEquals(group, Constant.getCurrentMeshAddress());
        light.findViewById(R.id.btn_light_switch).performClick();
        settle(500);
        // A switch on the group reaches light 2 alone.
        assertNotEquals("", applied(2, "0xD0"));
        assertEquals("", applied(1, "0xD0"));

        // modify: light 1 in, light 2 out
        light.findViewById(R.id.left_modify).performClick();
        // In modify mode this drawer tap opens the group's edit screen.
        tapDrawerRow(1);
        Intent modifying = next(light);
        ModifyGroupActivity modify = open(ModifyGroupActivity.class, modifying);
        ListView rows = modify.findViewById(R.id.add_group_list);
        // Toggling rows 0 and 1 puts light 1 in and takes light 2 out, so light 2's group list
        // becomes empty.
        tapRow(rows, 0);
        tapRow(rows, 1);
        tapMenu(modify, R.id.menu_ok);
        assertTrue(applied(1, "0xD7").contains("groups=[" + group + "]"));
        assertTrue(applied(2, "0xD7").endsWith("groups=[] timers=[] scenes=[]\n"));
        shadowOf(light).receiveResult(modifying, Activity.RESULT_CANCELED, null);
        light.findViewById(R.id.left_power).performClick();
        // Drops light 2's earlier switch commands, so the next checks see only new ones.
        ShadowLog.clear();
        tapDrawerRow(2);
        light.findViewById(R.id.btn_light_switch).performClick();
        settle(500);
        assertNotEquals("", applied(1, "0xD0"));
        assertEquals("", applied(2, "0xD0"));

        for (int i = 2; i <= 60; i++) {  // 60 groups: no id is left for another
            new DBDeviceGroup(app).newGroup(new DBDeviceGroupModel("Group " + i, new ArrayList<>()));
        }
        // With 60 groups the add entry starts no screen and shows a toast.
        assertNull(drawerAdd(R.id.Left_add_alert_group));
        settle(100);
        assertEquals("You can make as much as 60.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void colourfulAndNightModesDriveTheChosenLight() {
        start();
        tapDrawerRow(4);
        light.findViewById(R.id.btn_tab_light_pallet).performClick();
        ColorfulActivity colourful = open(ColorfulActivity.class, next(light));
        // Colourful mode on light 2, switched on and then off; the last log line shows it off.
        colourful.findViewById(R.id.colorful_switch_touch).performClick();
        settle(300);
        assertTrue(applied(2, "0xE2").contains("colourful=true"));
        colourful.findViewById(R.id.colorful_switch_touch).performClick();
        settle(300);
        assertTrue(applied(2, "0xE2").endsWith("colourful=false music=false groups=[] timers=[] scenes=[]\n"));

        light.findViewById(R.id.btn_tab_light_night).performClick();
        NightActivity night = open(NightActivity.class, next(light));
        // Night mode gives light 2 brightness 20 and w=127 y=128, leaving light 1 untouched.
        night.findViewById(R.id.btn_night_switch_touch).performClick();
        settle(300);
        assertTrue(applied(2, "0xD2").contains("bright=20"));
        assertTrue(applied(2, "0xE2").contains("w=127 y=128"));
        assertEquals("", applied(1, "0xE2") + applied(1, "0xD2"));
    }

    @Test
    @Config(shadows = WifiLightTest.SizedVisualizer.class)
    public void theMusicShowStartsDrivesAndStopsTheChosenLight() throws Exception {
        // One song row and a 60-second clip at its path, so the music list has one playable item.
        MatrixCursor songs = new MatrixCursor(new String[]{"title", "artist", "_data"});
        songs.addRow(new Object[]{"Alpha", "A", "/sdcard/Music/alpha.mp3"});
        ShadowContentResolver.registerProviderInternal("media", new WifiLightTest.MediaStore(songs));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/alpha.mp3"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        start();
        tapDrawerRow(4);
        light.findViewById(R.id.btn_tab_light_music).performClick();
        MusicActivity music = open(MusicActivity.class, next(light));
        ListView list = music.findViewById(R.id.music_list);
        // Playing the song puts light 2 into music mode.
        list.performItemClick(null, 0, 0);
        settle(300);
        assertTrue(applied(2, "0xD2").endsWith("music=true groups=[] timers=[] scenes=[]\n"));

        ShadowVisualizer visualizer = Shadow.extract(WifiLightTest.musicService(music).mVisualizer);
        // FFT bytes 2 and 3 set to 100; one captured frame drives light 2 red at brightness 94.
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                fft[2] = 100;
                fft[3] = 100;
                return 0;
            }
        });
        visualizer.triggerDataCapture();
        settle(300);
        assertTrue(applied(2, "0xE2").contains("rgb=255,0,0"));
        assertTrue(applied(2, "0xD2").contains("bright=94"));

        // The play button now stops playback and music mode.
        music.findViewById(R.id.btn_music_play).performClick();
        settle(300);
        assertTrue(applied(2, "0xD2").endsWith("music=false groups=[] timers=[] scenes=[]\n"));
        assertEquals("", applied(1, "0xD2") + applied(1, "0xE2"));
    }

    @Test
    public void firmwareUpdateFromTheDrawerGearListsTheLightsAndUpdatesOneOrTheLoggedInOne() {
        start();
        ListView drawer = light.findViewById(R.id.left_listView);
        // The gear is the power image on row 0, the group title.
        drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.item_powerImage).performClick();
        LightSettingActivity settings = open(LightSettingActivity.class, next(light));
        settings.findViewById(R.id.update).performClick();
        Intent updating = next(settings);
        BLEUpdateActivity update = open(BLEUpdateActivity.class, updating);
        settle(1500);
        ListView macs = update.findViewById(R.id.lv_update);
        // Both lights listed in mesh order; picking row 1 updates light B, which ends with a toast
        // and a finishing screen.
        assertEquals(Arrays.asList(A, B), Arrays.asList(macs.getAdapter().getItem(0), macs.getAdapter().getItem(1)));
        macs.performItemClick(null, 1, 1);
        settle(3000);
        assertTrue(ShadowToast.showedToast("update finish"));
        assertTrue(update.isFinishing());

        update = open(BLEUpdateActivity.class, updating);
        settle(12500);  // the scan ends and the app logs in again
        ((android.view.ViewGroup) update.findViewById(R.id.lv_update).getParent()).getChildAt(2).performClick();
        // The third child of the list's parent updates the logged-in light, which also finishes
        // the screen.
        settle(3000);
        assertTrue(update.isFinishing());

        update = open(BLEUpdateActivity.class, updating);
        settle(1500);
        // With no lights left the update fails: a failure toast, and the screen stays open.
        LightAdapter.clearStandInLights();
        ((ListView) update.findViewById(R.id.lv_update)).performItemClick(null, 0, 0);
        settle(1000);
        assertTrue(ShadowToast.showedToast("update failure"));
        assertFalse(update.isFinishing());
    }
}
