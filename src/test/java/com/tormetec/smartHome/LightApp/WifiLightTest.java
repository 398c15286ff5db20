/*
 * Robolectric tests drive the Wifi Light screens the way a user would. open() walks from the
 * launcher through Splash into LightMainActivity and lets discovery run on the shadowed main
 * looper and the activity's pool. Each test then taps views, drawer rows and toolbar menus,
 * follows each started intent into the next screen with follow or build, and hands results back
 * with returnTo. Assertions read the data points of devices registered through GizWifiSDK, the
 * SQLite DAOs and the static lists in Constant. Because Constant, LightWifiData and the SDK's
 * device registry outlive a test, setUp resets them and registers two lights before each test.
 */
package com.tormetec.smartHome.LightApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.tormetec.smartHome.LightApp.Account.ShareSave;
import com.tormetec.smartHome.LightApp.Account.Splash;
import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightType;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightWifiData;
import com.tormetec.smartHome.LightApp.Equipment.Config.Timer;
import com.tormetec.smartHome.LightApp.Equipment.ConnectingActivity;
import com.tormetec.smartHome.LightApp.Equipment.SetWifiActivity;
import com.tormetec.smartHome.LightApp.Equipment.TestActivity;
import com.tormetec.smartHome.LightApp.Equipment.colorSelectTestActivity;
import com.tormetec.smartHome.LightApp.LightSetting.AboutActivity;
import com.tormetec.smartHome.LightApp.LightSetting.HelpActivity;
import com.tormetec.smartHome.LightApp.LightSetting.LightSettingActivity;
import com.tormetec.smartHome.LightApp.Timer.SetColorActivity;
import com.tormetec.smartHome.LightApp.Timer.SetColorTypeActivity;
import com.tormetec.smartHome.LightApp.Timer.SetCycleActivity;
import com.tormetec.smartHome.MainActivity;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.sqlite.DAO.DBDeviceGroup;
import com.tormetec.smartHome.sqlite.DAO.DBEquipment;
import com.tormetec.smartHome.sqlite.DAO.DBTimer;
import com.tormetec.smartHome.sqlite.Model.DBDeviceGroupModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the Wifi Light button, started as a user starts them, on the stand-in cloud with two lights. */
@RunWith(RobolectricTestRunner.class)
public class WifiLightTest {
    /**
     * MAC2 is never given a custom name, so its drawer row and screen title show the MAC itself,
     * while MAC1's light shows "Desk".
     */
    static final String MAC1 = "02A0C0FFEE01", MAC2 = "02A0C0FFEE02";
    /**
     * The Robolectric application, used for shadows, preferences, DAOs and string resources.
     */
    Application app;
    /**
     * Recreated in setUp: desk starts on and is named "Desk", lamp starts off with no name.
     */
    GizWifiDevice desk, lamp;
    /**
     * Kept so tests can pause, stop, destroy or restart the light screen around other screens.
     */
    ActivityController<LightMainActivity> controller;
    /**
     * The light screen built by open(); the helpers read its pool, views and syncDialog.
     */
    LightMainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the SDK's registered devices so lights added by an earlier test are not
        // discovered again.
        GizWifiSDK.resetStandIn();
        // Constant keeps its listener and device lists in static fields, which carry over from
        // test to test in the same JVM unless they are reset here.
        Constant.setDeviceListener(null);
        Constant.setWifiDeviceList(new ArrayList<GizWifiDevice>());
        Constant.setGroupDevices(new ArrayList<GizWifiDevice>());
        Constant.subWifiDeviceList = new ArrayList<>();
        // Drops the per-MAC entries that Constant keeps under these addresses, so an earlier
        // test's entries do not affect this test's drawer.
        for (String mac : new String[]{MAC1, MAC2}) {
            Constant.removeDeviceTime(mac);
        }
        // Clears cached device data and pending unconfirmed writes, which the timer tests rely on
        // starting empty.
        LightWifiData.clearWifiData();
        LightWifiData.clearUnfonfirmData();
        desk = light(MAC1, "did-desk", 1);
        lamp = light(MAC2, "did-lamp", 0);
        // Gives desk the alias the drawer shows, so tests can pick it with choose("Desk").
        desk.setCustomInfo("Desk", null);
    }

    /**
     * Registers a light under the first special product key with both flags true;
     * drawerTargetsAllLanLightsAndRefusesAGroupWithARemoteOne sets the first flag false for its
     * remote light.
     */
    static GizWifiDevice light(String mac, String did, int onOff) {
        GizWifiDevice device = GizWifiSDK.addStandInDevice(mac, did, Constant.specialProductKey.get(0), true, true);
        // These seeded points are the baseline the tests compare against, e.g. lamp's COLORVALUE
        // still being 10 shows a write went only to desk.
        device.getStandInDataPoints().put("OnOff", onOff);
        device.getStandInDataPoints().put("COLORVALUE", 10);
        device.getStandInDataPoints().put("COLORBRIGHT", 50);
        return device;
    }

    // ---- helpers ----

    static void idle() {
        // Runs every task already due on the main looper without advancing the shadowed clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (without moving the clock) until the condition holds; worker threads may post. */
    static void await(BooleanSupplier condition) {
        // The five-second limit is on the wall clock, because the work being awaited may run on
        // real threads.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Idling before each check runs whatever worker threads posted since the last pass, so
            // the condition sees their effect.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test with "timed out" once the limit passes without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // A short real sleep gives worker threads time to post before the next idle.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Moves the clock second by second, letting the discovery pool finish in between. */
    void pass(int seconds) {
        // Each second, the pool is drained before the clock moves, so results posted back from the
        // pool are handled before the next timed callback fires.
        for (int i = 0; i < seconds; i++) {
            waitPool();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // A final drain picks up pool work started by the last second's callbacks.
        waitPool();
    }

    /**
     * get() returns only after the empty task has run, and idling afterwards runs what earlier
     * pool tasks posted to the looper. Three rounds allow a looper task to submit further pool
     * work and still be waited for.
     */
    void waitPool() {
        try {
            for (int i = 0; i < 3; i++) {
                main.pool.submit(() -> { }).get();
                idle();
            }
        } catch (Exception e) {
            // Wraps interruption or execution failure of the empty task so callers need not
            // declare checked exceptions.
            throw new AssertionError(e);
        }
    }

    /**
     * Launcher, Wifi Light button, Splash's sign-in, then the light screen and its follow-up scan. The
     * drawer's wait after a login runs on the wall clock, so it is taken as passed.
     */
    LightMainActivity open() {
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The click starts Splash; its intent is taken from the launcher's record of started
        // activities, not from a real launch.
        launcher.findViewById(R.id.btnWifiLight).performClick();
        Splash splash = Robolectric.buildActivity(Splash.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // Two simulated seconds let Splash sign in and start LightMainActivity, whose intent is
        // read back on the next line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller = Robolectric.buildActivity(LightMainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        main = controller.get();
        // Eleven simulated seconds, with the pool drained each second, let the follow-up scan
        // discover, bind, subscribe and query status;
        // findsBindsLogsInAsksStatusAndListsTheLightsByName checks the outcome.
        pass(11);
        // Clearing each discovered light's time entry stands in for the wall-clock wait after
        // login mentioned above.
        for (GizWifiDevice device : Constant.getWifiDeviceList()) {
            Constant.removeDeviceTime(device.getMacAddress());
        }
        return main;
    }

    /** The drawer row showing this text, as the drawer's list draws it; null if none. */
    View row(String text) {
        ListView list = main.findViewById(R.id.left_listView);
        ListAdapter adapter = list.getAdapter();
        // Each row is built fresh with no recycled view, so its text and click listeners match the
        // adapter's current data.
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, list);
            // Matches on the full item_text, so a light is found by its alias if it has one and
            // otherwise by its MAC.
            if (text.equals(((TextView) view.findViewById(R.id.item_text)).getText().toString())) {
                return view;
            }
        }
        return null;
    }

    void choose(String text) {
        // Throws NullPointerException if no row shows the text, which fails the test at the tap.
        row(text).performClick();
        idle();
    }

    LeftMenuFragment drawer() {
        // The drawer is the fragment in left_menu_fragment; its own syncDialog tracks writes
        // started from the drawer.
        return (LeftMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.left_menu_fragment);
    }

    static Object point(GizWifiDevice device, String key) {
        return device.getStandInDataPoints().get(key);
    }

    void awaitSynced() {
        // The dialog is cleared both when the light answers and when the wait times out, so
        // callers assert the data point afterwards to tell the two apart.
        await(() -> main.syncDialog == null);
    }

    static Intent started(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Compares class names so a wrong target screen fails here rather than when it is built.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static <T extends Activity> T build(Class<T> cls, Intent intent) {
        // setup() runs create, start, resume and visible; the idle then runs what those callbacks
        // posted.
        T next = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return next;
    }

    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        return build(cls, started(from, cls));
    }

    /** Hands a finished screen's result back to the screen that started it. */
    static void returnTo(Activity caller, Intent started, Activity done) {
        // Delivers the finished screen's result code and intent to the caller's onActivityResult,
        // since Robolectric does not route results between separately built activities.
        shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    static View item(ListView list, int position) {
        // A fresh view for the position, clickable like the drawer rows from row().
        return list.getAdapter().getView(position, null, list);
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a toolbar menu item, as the screens' toolbars hand it to their listeners. */
    static void menu(AppCompatActivity activity, int id) {
        // Idling before the tap lets posted menu setup finish; idling after runs what the item's
        // handler started.
        idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** A device's report, as the SDK hands it to didReceiveData. */
    static Map<String, Object> report(GizWifiDevice device) throws Exception {
        // The report carries the data points as JSON under "entity0", encoded as a string under
        // "data", e.g. {"data":"{\"entity0\":{\"OnOff\":1,...}}"}.
        Map<String, Object> map = new ConcurrentHashMap<>();
        map.put("data", new JSONObject().put("entity0", new JSONObject(device.getStandInDataPoints())).toString());
        return map;
    }

    static String title(AppCompatActivity activity) {
        // Reads the support action bar's title, which the light screen sets to the chosen drawer
        // entry.
        return activity.getSupportActionBar().getTitle().toString();
    }

    // ---- jobs ----

    @Test
    public void findsBindsLogsInAsksStatusAndListsTheLightsByName() {
        open();
        String uid = ShareSave.getInstance(app).getUid();
        // Both lights are bound to the uid that Splash's sign-in saved.
        assertTrue(desk.isBind(uid) && lamp.isBind(uid));
        assertTrue(desk.isSubscribed() && lamp.isSubscribed());
        // The status query fills LightWifiData with each light's own OnOff value: 1 for desk, 0
        // for lamp.
        assertEquals(1, LightWifiData.getDeviceStatus(MAC1, "OnOff"));
        assertEquals(0, LightWifiData.getDeviceStatus(MAC2, "OnOff"));
        // Desk is listed by its alias and lamp by its MAC.
        assertNotNull(row("Desk"));
        assertNotNull(row(MAC2));
    }

    @Test
    public void drawerChoiceSetsTargetTitleAndTabs() {
        // The group is stored before open() so the drawer lists it on its first load.
        new DBDeviceGroup(app).newGroup(new DBDeviceGroupModel("Living", Arrays.<Object>asList(desk)));
        open();
        View timerTab = main.findViewById(R.id.btn_tab_light_timer);
        // "All" and a group both target several lights and hide the timer tab; a single light
        // shows it.
        choose("All");
        assertEquals("All", title(main));
        assertEquals(2, Constant.getCurrentDevices().size());
        assertEquals(View.INVISIBLE, timerTab.getVisibility());
        choose("Living");
        assertEquals("Living", title(main));
        assertEquals(Arrays.asList(desk), Constant.getCurrentDevices());
        assertEquals(View.INVISIBLE, timerTab.getVisibility());
        // A single light also shows the pallet tab, as this test checks.
        choose(MAC2);
        assertEquals(MAC2, title(main));
        assertEquals(Arrays.asList(lamp), Constant.getCurrentDevices());
        assertEquals(View.VISIBLE, timerTab.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_tab_light_pallet).getVisibility());
    }

    @Test
    public void controlsWriteToTheChosenLightAndTheDialogFollowsItsAnswer() {
        open();
        choose("Desk");
        View wheel = main.findViewById(R.id.color_picker);
        // A positive width shows the wheel has been laid out, so the touch below lands inside it.
        assertTrue(wheel.getWidth() > 0);
        long now = SystemClock.uptimeMillis();
        // The touch lands right of the centre by a quarter of the wheel's height, at the centre's
        // vertical level.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                wheel.getWidth() / 2f + wheel.getHeight() / 4f, wheel.getHeight() / 2f, 0));
        // A write opens syncDialog at once and keeps it until the light answers.
        assertNotNull(main.syncDialog);
        awaitSynced();
        assertEquals(12, point(desk, "COLORVALUE"));
        // The wheel changes only COLORVALUE; brightness keeps its seeded 50.
        assertEquals(50, point(desk, "COLORBRIGHT"));

        SeekBar brightness = main.findViewById(R.id.bar_brightness);
        // setProgress does not call onStopTrackingTouch, so the test calls it itself, as a finger
        // leaving the bar would.
        brightness.setProgress(500);
        main.onStopTrackingTouch(brightness);
        awaitSynced();
        assertEquals(55, point(desk, "COLORBRIGHT"));

        SeekBar hue = main.findViewById(R.id.bar_hue);
        hue.setProgress(500);
        main.onStopTrackingTouch(hue);
        awaitSynced();
        assertEquals(204, point(desk, "COLORVALUE"));

        main.findViewById(R.id.quick_color_blue).performClick();
        awaitSynced();
        assertEquals(32, point(desk, "COLORVALUE"));

        // The switch turns desk off; lamp was off already and stays at 0.
        main.findViewById(R.id.btn_light_switch).performClick();
        awaitSynced();
        assertEquals(0, point(desk, "OnOff"));
        assertEquals(0, point(lamp, "OnOff"));

        // From here desk does not answer writes, so the next switch write must time out.
        desk.setStandInAnswering(false);
        main.findViewById(R.id.btn_light_switch).performClick();
        assertNotNull(main.syncDialog);
        // Within six simulated seconds the dialog is closed and a failure alert is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(main.syncDialog);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Synchornizing to devices failed!", shadowOf(failed).getMessage().toString());

        main.findViewById(R.id.btn_light_switch).performClick();  // closed while this awaits its answer
        AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
        controller.pause().stop().destroy();
        // Sixteen simulated seconds run past the six-second window seen above, so any timeout
        // callback has fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertSame(waiting, ShadowAlertDialog.getLatestAlertDialog());  // no failure alert on the closed screen
    }

    @Test
    public void drawerTicksPowerRenamesAndCreatesChangesDeletesGroups() {
        open();
        LeftMenuFragment drawer = drawer();
        // The power icon on a drawer row writes OnOff to that light through the drawer's own sync
        // dialog, turning lamp from 0 to 1.
        row(MAC2).findViewById(R.id.item_powerImage).performClick();
        assertNotNull(drawer.syncDialog);
        await(() -> drawer.syncDialog == null);
        assertEquals(1, point(lamp, "OnOff"));

        // Puts the drawer in rename mode, where a tap on a light row opens the rename dialog.
        main.findViewById(R.id.left_modify).performClick();
        row(MAC2).performClick();
        Dialog rename = latestDialog();
        TextView name = rename.findViewById(R.id.name_EditText);
        // A blank name and a name already used by another light are both refused, and the dialog
        // stays open.
        for (String refused : new String[]{" ", "Desk"}) {
            name.setText(refused);
            rename.findViewById(R.id.EditText_select).performClick();
            assertTrue(rename.isShowing());
        }
        name.setText("Porch");
        rename.findViewById(R.id.EditText_select).performClick();
        assertFalse(rename.isShowing());
        // An accepted name is stored in the equipment table, set as the device alias and shown on
        // the row.
        assertEquals("Porch", DBEquipment.getEquipName(app, MAC2, "did-lamp"));
        assertEquals("Porch", lamp.getAlias());
        assertNotNull(row("Porch"));

        main.findViewById(R.id.left_add).performClick();
        // The add dialog offers a group or a light; the group option starts AddGroupActivity.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.Left_add_alert_group).performClick();
        Intent adding = started(main, AddGroupActivity.class);
        AddGroupActivity add = build(AddGroupActivity.class, adding);
        ((TextView) add.findViewById(R.id.addGroup_editText)).setText("Room");
        ListView devices = add.findViewById(R.id.add_group_list);
        // Ticks both listed lights, desk at position 0 and lamp at position 1.
        item(devices, 0).performClick();
        item(devices, 1).performClick();
        menu(add, R.id.menu_ok);
        // Saving finishes the screen; its result is then handed back to the light screen.
        assertTrue(add.isFinishing());
        returnTo(main, adding, add);
        DBDeviceGroupModel room = new DBDeviceGroup(app).getAllGroup().get(0);
        // The group stores its members as a comma-joined list of dids, in list order.
        assertEquals("did-desk,did-lamp", room.getDeviceList());
        assertNotNull(row("Room"));

        // A tap on a group row here starts ModifyGroupActivity.
        row("Room").performClick();
        Intent changing = started(main, ModifyGroupActivity.class);
        ModifyGroupActivity modify = build(ModifyGroupActivity.class, changing);
        ((TextView) modify.findViewById(R.id.addGroup_editText)).setText("Hall");
        // Unticks lamp, leaving only desk in the renamed group.
        item(modify.findViewById(R.id.add_group_list), 1).performClick();
        menu(modify, R.id.menu_ok);
        returnTo(main, changing, modify);
        DBDeviceGroupModel hall = new DBDeviceGroup(app).getAllGroup().get(0);
        assertEquals("Hall", hall.getName());
        assertEquals("did-desk", hall.getDeviceList());

        // Delete mode makes a row tap ask for confirmation in an alert.
        main.findViewById(R.id.left_delete).performClick();
        row("Hall").performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.Left_delete).performClick();
        // Confirming removes the group from the table and from the drawer.
        assertEquals(0, new DBDeviceGroup(app).getAllGroup().size());
        assertNull(row("Hall"));
    }

    @Test
    public void addsAWifiLightThroughSetWifiAndConnectingAndTheNextScanBindsIt() throws Exception {
        open();
        main.findViewById(R.id.left_add).performClick();
        // The equipment option of the add dialog starts SetWifiActivity.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.Left_add_alert_equipment).performClick();
        Intent setting = started(main, SetWifiActivity.class);
        // The controller is kept so the screen can be destroyed after it finishes.
        ActivityController<SetWifiActivity> setWifiScreen = Robolectric.buildActivity(SetWifiActivity.class, setting).setup();
        Activity setWifi = setWifiScreen.get();
        ((TextView) setWifi.findViewById(R.id.et_wifi_account)).setText("Home");
        ((TextView) setWifi.findViewById(R.id.et_wifi_pwd)).setText("secret");
        setWifi.findViewById(R.id.btn_wifi_ok).performClick();
        // Confirming the network finishes SetWifiActivity, which starts ConnectingActivity.
        assertTrue(setWifi.isFinishing());
        setWifiScreen.pause().stop().destroy();
        // The private handler is read by reflection to check that destroying the screen removed
        // its pending message 0.
        Field blink = SetWifiActivity.class.getDeclaredField("handler");
        blink.setAccessible(true);
        assertFalse(((android.os.Handler) blink.get(setWifi)).hasMessages(0));  // its 100 ms blink loop ended
        ConnectingActivity connecting =
                follow(setWifi, ConnectingActivity.class);
        assertEquals("Equipment has been got ready", ((TextView) connecting.findViewById(R.id.text_conecting)).getText().toString());
        // The progress ring advances on the wall clock, so the test sleeps for real before idling.
        Thread.sleep(700);
        idle();
        assertEquals(100, ((DonutProgress) connecting.findViewById(R.id.pb_conecting)).getProgress(), 0);
        // One more simulated second after full progress finishes the connecting screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(connecting.isFinishing());
        // The password is stored under the network name in the "WifiPassword" preferences.
        assertEquals("secret", app.getSharedPreferences("WifiPassword", 0).getString("Home", null));

        returnTo(main, setting, setWifi);
        // Pausing and resuming the light screen starts a new scan, which finds the third light
        // registered while connecting.
        controller.pause().resume();
        await(() -> Constant.getWifiDeviceList().size() == 3);
        waitPool();
        // The new light follows desk and lamp in the list, at index 2.
        GizWifiDevice added = Constant.getWifiDeviceList().get(2);
        assertTrue(added.isBind(ShareSave.getInstance(app).getUid()));
        assertTrue(added.isSubscribed());
        assertNotNull(row(added.getMacAddress()));
    }

    /** The timers the light now holds, as the app reads them from its report. */
    static ArrayList<Timer> deviceTimers(GizWifiDevice device) {
        try {
            // Reads the timers back from the light's own data points through the app's report
            // parsing.
            return LightWifiData.getTimers(report(device));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void timersAddEditSwitchDeleteAreWrittenAndConfirmedOrRolledBack() {
        // Writes one timer straight to desk before the app starts, and clearing the unconfirmed
        // data leaves it as a timer already on the light.
        LightWifiData.writeTimer(desk, Arrays.asList(new Timer(
                50, 10, 255, true, 600, new int[]{0, 1, 0, 0, 0, 0, 0})));
        LightWifiData.clearUnfonfirmData();
        open();
        DBTimer db = new DBTimer(app);
        // After open(), the timer read from desk is in the database with its time of 600.
        assertEquals(600, db.getUserTimer("did-desk").get(0).getTime());
        choose("Desk");
        main.findViewById(R.id.btn_tab_light_timer).performClick();
        Timer_list_Activity list = follow(main, Timer_list_Activity.class);
        ListView rows = list.findViewById(R.id.timer_list);
        // The list shows the one timer already on desk.
        assertEquals(1, rows.getAdapter().getCount());

        list.findViewById(R.id.btn_timer_add).performClick();
        Intent adding = started(list, TimerActivity.class);
        TimerActivity editor = build(TimerActivity.class, adding);
        editor.findViewById(R.id.timer_cycle).performClick();
        Intent cycling = started(editor, SetCycleActivity.class);
        AppCompatActivity cycle = build(SetCycleActivity.class, cycling);
        // Cycle rows 1 and 5 tick those days, giving the week {0,1,0,0,0,1,0} checked below.
        item(cycle.findViewById(R.id.timer_cycle_list), 1).performClick();
        item(cycle.findViewById(R.id.timer_cycle_list), 5).performClick();
        menu(cycle, R.id.menu_ok);
        returnTo(editor, cycling, cycle);
        editor.findViewById(R.id.timer_color).performClick();
        Intent colouring = started(editor, SetColorActivity.class);
        AppCompatActivity colour = build(SetColorActivity.class, colouring);
        // Blue is the colour that writes COLORVALUE 32 elsewhere in these tests, and the new timer
        // holds 32.
        colour.findViewById(R.id.quick_color_blue).performClick();
        menu(colour, R.id.menu_ok);
        returnTo(editor, colouring, colour);
        editor.findViewById(R.id.timer_type).performClick();
        Intent typing = started(editor, SetColorTypeActivity.class);
        Activity type = build(SetColorTypeActivity.class, typing);
        ListView types = type.findViewById(R.id.timer_set_list);
        // Type row 2 is chosen by item click; the database later holds gradient 10 for this timer.
        types.performItemClick(null, 2, 2);
        returnTo(editor, typing, type);
        menu(editor, R.id.menu_save);
        returnTo(list, adding, editor);
        // The new timer reaches desk after the first one, at index 1.
        await(() -> deviceTimers(desk).size() == 2);
        Timer added = deviceTimers(desk).get(1);
        assertEquals(32, added.getColor());
        assertTrue(Arrays.equals(new int[]{0, 1, 0, 0, 0, 1, 0}, added.getWeek()));
        assertEquals(10, db.getUserTimer("did-desk").get(1).getGradent());

        item(rows, 1).findViewById(R.id.timer_list_item).performClick();
        Intent editing = started(list, TimerActivity.class);
        TimerActivity edit = build(TimerActivity.class, editing);
        ((Switch) edit.findViewById(R.id.timer_switch)).setChecked(false);
        menu(edit, R.id.menu_save);
        returnTo(list, editing, edit);
        await(() -> !deviceTimers(desk).get(1).isOpenOper());

        ((Switch) item(rows, 0).findViewById(R.id.timer_item_switch)).setChecked(false);
        await(() -> deviceTimers(desk).size() == 1);
        assertFalse(db.getUserTimer("did-desk").get(0).isAble());

        list.findViewById(R.id.btn_timer_delete).performClick();
        // In delete mode a tap on a timer row asks for confirmation.
        item(rows, 1).findViewById(R.id.timer_list_item).performClick();
        ((android.support.v7.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> deviceTimers(desk).size() == 0);
        // After the delete is confirmed by desk, the database keeps only the switched-off timer;
        // six simulated seconds show no later change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, db.getUserTimer("did-desk").size());

        // With desk silent, switching the timer back on marks it able at once, then the timeout
        // rolls it back and shows the failure message.
        desk.setStandInAnswering(false);
        ((Switch) item(rows, 0).findViewById(R.id.timer_item_switch)).setChecked(true);
        assertTrue(db.getUserTimer("did-desk").get(0).isAble());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(db.getUserTimer("did-desk").get(0).isAble());
        TextView failed = latestDialog().findViewById(android.R.id.message);
        assertEquals("Synchornizing to devices failed!", failed.getText().toString());
    }

    @Test
    public void rainbowAndNightLightWriteToTheChosenLight() {
        open();
        choose("Desk");
        main.findViewById(R.id.btn_tab_light_pallet).performClick();
        ColorfulActivity colorful = follow(main, ColorfulActivity.class);
        // Switching the rainbow on writes "0105" to the UNUSED point; the rate bar then changes it
        // to "0109".
        colorful.findViewById(R.id.colorful_switch_touch).performClick();
        assertEquals("0105", point(desk, "UNUSED"));
        colorful.findViewById(R.id.btn_colorful_rate).performClick();
        // The rate bar lives in a popup window, reached through the latest popup the application
        // shadow recorded.
        SeekBar rate = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.colorful_seekbar);
        rate.setProgress(90);
        // As with the light screen's bars, setProgress alone does not fire onStopTrackingTouch.
        shadowOf(rate).getOnSeekBarChangeListener().onStopTrackingTouch(rate);
        assertEquals("0109", point(desk, "UNUSED"));
        // A second tap switches the rainbow off and writes "0000".
        colorful.findViewById(R.id.colorful_switch_touch).performClick();
        assertEquals("0000", point(desk, "UNUSED"));

        // The light screen is still alive behind the rainbow screen, so its night tab can be
        // tapped.
        main.findViewById(R.id.btn_tab_light_night).performClick();
        NightActivity night = follow(main, NightActivity.class);
        // The first tap writes OnOff 0; the second writes COLORVALUE 209 and COLORBRIGHT 10.
        night.findViewById(R.id.btn_night_switch_touch).performClick();
        assertEquals(0, point(desk, "OnOff"));
        night.findViewById(R.id.btn_night_switch_touch).performClick();
        assertEquals(209, point(desk, "COLORVALUE"));
        assertEquals(10, point(desk, "COLORBRIGHT"));
        night.findViewById(R.id.btn_night_color).performClick();
        // The night colour popup's blue writes COLORVALUE 32 to desk alone; lamp keeps its seeded
        // 10.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.night_color_blue).performClick();
        assertEquals(32, point(desk, "COLORVALUE"));
        assertEquals(10, point(lamp, "COLORVALUE"));
    }

    /** The phone's media store, holding the given songs. */
    static class MediaStore extends ContentProvider {
        /**
         * The same cursor answers every query, whatever the uri, projection or selection.
         */
        final Cursor songs;

        MediaStore(Cursor songs) {
            this.songs = songs;
        }

        /**
         * Returning true marks the provider as started.
         */
        public boolean onCreate() {
            return true;
        }

        /**
         * Projection, selection and order are ignored, so callers see the rows in the order they
         * were added.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return songs;
        }

        /**
         * Every operation other than query does nothing and returns null or 0.
         */
        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** Robolectric's visualizer, with the capture sizes a device reports. */
    @Implements(Visualizer.class)
    public static class SizedVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // Capture sizes from 128 to 1024 are reported to the app's visualizer setup.
            return new int[]{128, 1024};
        }
    }

    /** The phone's songs Alpha and Beta; only Alpha's file can be played. */
    private static void storeSongsAlphaAndBeta() {
        // Columns title, artist and _data hold each song's name, artist and file path.
        MatrixCursor songs = new MatrixCursor(new String[]{"title", "artist", "_data"});
        songs.addRow(new Object[]{"Alpha", "A", "/sdcard/Music/alpha.mp3"});
        songs.addRow(new Object[]{"Beta", "B", "/sdcard/Music/beta.mp3"});
        // Registered under the "media" authority, so the app's media store queries reach this
        // cursor.
        ShadowContentResolver.registerProviderInternal("media", new MediaStore(songs));
        // Only Alpha's path has media info, so preparing Beta fails while Alpha plays for 60
        // seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                "/sdcard/Music/alpha.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** The music screen's service, null until it has connected. */
    static MusicService musicService(MusicActivity music) throws Exception {
        // The field is private, so it is read by reflection.
        Field field = MusicActivity.class.getDeclaredField("musicService");
        field.setAccessible(true);
        return (MusicService) field.get(music);
    }

    @Test
    @Config(shadows = SizedVisualizer.class)
    public void musicListsPlaysAndTheLightAndVisualizerFollowTheSound() throws Exception {
        storeSongsAlphaAndBeta();
        open();
        choose("Desk");
        main.findViewById(R.id.btn_tab_light_music).performClick();
        MusicActivity music = follow(main, MusicActivity.class);
        // Song names come in cursor order.
        assertEquals(Arrays.asList("Alpha", "Beta"), music.songNameList);
        ListView list = music.findViewById(R.id.music_list);
        // Tapping the first song starts playback through the connected service.
        list.performItemClick(item(list, 0), 0, 0);
        MusicService service = musicService(music);
        assertTrue(service.isPlaying());

        // The shadow of the service's visualizer lets the test feed FFT data and trigger a
        // capture.
        ShadowVisualizer visualizer = Shadow.extract(service.mVisualizer);
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // Setting FFT bytes 2 and 3 to 100 drives COLORBRIGHT to 94, as awaited below.
                fft[2] = 100;
                fft[3] = 100;
                return 0;
            }
        });
        // Clearing the flag first means a later invalidation can only come from this capture.
        shadowOf(music.visulizerView).clearWasInvalidated();
        visualizer.triggerDataCapture();
        await(() -> Integer.valueOf(94).equals(point(desk, "COLORBRIGHT")) && shadowOf(music.visulizerView).wasInvalidated());
    }

    @Test
    @Config(shadows = SizedVisualizer.class)
    public void musicButtonsWaitForTheServiceASongThatWontOpenIsNotShownPlayingAndTheVisualizerIsReleased() throws Exception {
        storeSongsAlphaAndBeta();
        // The music screen is built on its own here, so the light type is set that open() would
        // otherwise set.
        Constant.setLightType(LightType.WIFI);
        // Only create() runs, so the service has not connected and the field is still null.
        MusicActivity music = Robolectric.buildActivity(MusicActivity.class).create().get();
        assertNull(musicService(music));
        // Play, next and previous are tapped before the service is connected; the test passes only
        // if these taps do not throw.
        music.findViewById(R.id.btn_music_play).performClick();
        music.findViewById(R.id.btn_music_next).performClick();
        music.findViewById(R.id.btn_music_pre).performClick();
        // Idling lets the service connect.
        idle();
        MusicService service = musicService(music);
        ListView list = music.findViewById(R.id.music_list);
        // Beta cannot be opened, so the service does not report playing.
        list.performItemClick(item(list, 1), 1, 1);
        assertFalse(service.isPlaying());
        // Previous moves from Beta to Alpha, which opens and plays.
        music.findViewById(R.id.btn_music_pre).performClick();
        assertTrue(service.isPlaying());

        // A one-element array lets the anonymous source record the release call.
        boolean[] released = {false};
        ShadowVisualizer visualizer = Shadow.extract(service.mVisualizer);
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public void release() {
                released[0] = true;
            }
        });
        // Destroying the service must release its visualizer.
        service.onDestroy();
        assertTrue(released[0]);
    }

    @Test
    public void gearOpensSettingsWithHelpAndAbout() {
        open();
        // The power icon on the group header row opens the settings screen.
        row(app.getString(R.string.group)).findViewById(R.id.item_powerImage).performClick();
        Activity settings = follow(main, LightSettingActivity.class);
        settings.findViewById(R.id.help).performClick();
        Activity help = follow(settings, HelpActivity.class);
        // The help text starts with "Q:", and the about text below with "Smart Home".
        assertTrue(((TextView) help.findViewById(R.id.link)).getText().toString().startsWith("Q:"));
        settings.findViewById(R.id.aboutus).performClick();
        Activity about = follow(settings, AboutActivity.class);
        assertTrue(((TextView) about.findViewById(R.id.link)).getText().toString().startsWith("Smart Home"));
    }

    @Test
    public void testScreensDiscoverBindLogInAndWriteColours() {
        // The test screen reads this uid and token instead of signing in through Splash.
        ShareSave.getInstance(app).setUid("uid-1");
        ShareSave.getInstance(app).setToken("token-1");
        TestActivity test =
                build(TestActivity.class, null);
        // Login before any discovery finds no device and must not throw.
        test.findViewById(R.id.login).performClick(); // nothing discovered yet
        // Asking the SDK for bound devices fills the list the next login uses to subscribe desk.
        GizWifiSDK.sharedInstance().getBoundDevices("uid-1", "token-1", null);
        idle();
        test.findViewById(R.id.login).performClick();
        idle();
        assertTrue(desk.isSubscribed());
        // With no number typed, the command leaves brightness at its seeded 50.
        test.findViewById(R.id.command).performClick(); // no number typed
        assertEquals(50, point(desk, "COLORBRIGHT"));
        ((TextView) test.findViewById(R.id.color)).setText("60");
        // Typing 60 writes COLORBRIGHT 60 and COLORVALUE 20; command1 then writes COLORVALUE 60.
        test.findViewById(R.id.command).performClick();
        assertEquals(60, point(desk, "COLORBRIGHT"));
        assertEquals(20, point(desk, "COLORVALUE"));
        test.findViewById(R.id.command1).performClick();
        assertEquals(60, point(desk, "COLORVALUE"));
        // Binding uses the stored uid and finishes the test screen.
        test.findViewById(R.id.bind).performClick();
        idle();
        assertTrue(desk.isBind("uid-1"));
        assertTrue(test.isFinishing());

        // The colour test screen writes to Constant's single device, here lamp.
        Constant.setSingleDevice(lamp);
        Activity select = build(colorSelectTestActivity.class, null);
        long now = SystemClock.uptimeMillis();
        // A touch at the top-left corner writes brightness 100.
        select.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(100, point(lamp, "COLORBRIGHT"));
        View image = select.findViewById(R.id.color_select);
        Rect frame = new Rect();
        // The visible frame's top is added to the y value of the next touch, which aims at 30°
        // above the right of the image centre.
        select.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        select.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,  // 30° above the right
                (image.getLeft() + image.getRight()) / 2 + 87, (image.getTop() + image.getBottom()) / 2 + frame.top - 50, 0));
        assertEquals(6, point(lamp, "COLORVALUE"));  // 330° clockwise from the right: 22 + 8, wrapped
    }

    // ---- the rules these jobs rest on ----

    @Test
    public void rescanAfterAnEmptyAnswerFindsLightsAddedLater() {
        // The SDK is cleared again so the first scan answers with no lights at all.
        GizWifiSDK.resetStandIn();
        open();
        assertEquals(0, Constant.getWifiDeviceList().size());
        // The lights are registered only after the empty answer, so they can be found only by a
        // new scan.
        light(MAC1, "did-desk", 1);
        light(MAC2, "did-lamp", 0);
        // The drawer's head button starts that scan.
        main.findViewById(R.id.left_head_button).performClick();
        await(() -> Constant.getWifiDeviceList().size() == 2);
        waitPool();
        assertNotNull(row(MAC1));
        assertNotNull(row(MAC2));
    }

    @Test
    public void drawerTargetsAllLanLightsAndRefusesAGroupWithARemoteOne() {
        // The first flag false makes this light the remote one in this test.
        GizWifiDevice far = GizWifiSDK.addStandInDevice("02A0C0FFEE03", "did-far", Constant.specialProductKey.get(0), false, true);
        new DBDeviceGroup(app).newGroup(new DBDeviceGroupModel("Far", Arrays.<Object>asList(desk, far)));
        open();
        choose("All");
        // "All" targets only the two LAN lights, leaving far out.
        assertEquals(Arrays.asList(desk, lamp), Constant.getCurrentDevices());
        // Choosing a group with a remote member shows an alert and keeps the previous title and
        // targets.
        choose("Far");
        assertEquals("Group functions limited", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("All", title(main));
        assertEquals(Arrays.asList(desk, lamp), Constant.getCurrentDevices());
        // Chosen alone, the remote light can still be targeted.
        choose("02A0C0FFEE03");
        assertEquals(Arrays.asList(far), Constant.getCurrentDevices());
    }

    @Test
    public void coloursStillWorkAfterATapOnALightThatIsOff() {
        open();
        // Lamp is off, so a colour tap neither opens a sync dialog nor changes its COLORVALUE.
        choose(MAC2);
        main.findViewById(R.id.quick_color_red).performClick();
        assertNull(main.syncDialog);
        assertEquals(10, point(lamp, "COLORVALUE"));
        // After that refused tap, a colour tap on desk still writes and waits for its answer.
        choose("Desk");
        main.findViewById(R.id.quick_color_blue).performClick();
        assertNotNull(main.syncDialog);
        awaitSynced();
        assertEquals(32, point(desk, "COLORVALUE"));
    }

    /** Desk chosen on the light screen, its timer tab opens the list; the light screen stops behind it. */
    private ActivityController<Timer_list_Activity> openDesksTimerList() {
        open();
        choose("Desk");
        main.findViewById(R.id.btn_tab_light_timer).performClick();
        Intent timers = started(main, Timer_list_Activity.class);
        // The light screen is paused and stopped, as it would be behind the timer list.
        controller.pause().stop();
        return Robolectric.buildActivity(Timer_list_Activity.class, timers).setup();
    }

    @Test
    public void backFromTheTimerScreenConfirmationsReachTheLightScreenAgain() {
        ActivityController<Timer_list_Activity> list = openDesksTimerList();
        list.get().findViewById(R.id.btn_timer_add).performClick();
        Intent adding = started(list.get(), TimerActivity.class);
        // The editor's result is delivered directly, as if TimerActivity had returned a new timer.
        shadowOf(list.get()).receiveResult(adding, Activity.RESULT_OK, new Intent().putExtra("timer",
                new Timer(50, 10, 255, true, 600, new int[7])));
        await(() -> deviceTimers(desk).size() == 1);
        list.pause().stop().destroy();
        // The light screen comes back to the front; its later colour write must still be
        // confirmed.
        controller.restart().start().resume();
        main.findViewById(R.id.quick_color_blue).performClick();
        awaitSynced();
        assertEquals(32, point(desk, "COLORVALUE"));
    }

    // ---- the timer screens' days and sync ----

    @Test
    public void aTickedDayShowsOnItsRedrawnRowAndATapThereClearsIt() {
        // The cycle screen is built with an empty intent, so it starts with no days ticked.
        AppCompatActivity cycle = build(SetCycleActivity.class, new Intent());
        ListView days = cycle.findViewById(R.id.timer_cycle_list);
        item(days, 1).performClick();
        item(days, 5).performClick();
        // The redrawn row 1 shows its tick image.
        assertEquals(View.VISIBLE, item(days, 1).findViewById(R.id.cycle_item_image).getVisibility());
        // Tapping day 1 again clears it, so only day 5 is returned in the "week" extra.
        item(days, 1).performClick();
        menu(cycle, R.id.menu_ok);
        assertTrue(Arrays.equals(new int[]{0, 0, 0, 0, 0, 1, 0}, shadowOf(cycle).getResultIntent().getIntArrayExtra("week")));
    }

    @Test
    public void leavingTheTimerScreenMidSyncClosesItsDialogAndTheTimeoutRollsBackWithoutAnAlert() {
        ActivityController<Timer_list_Activity> list = openDesksTimerList();
        // Desk is silent, so the new timer's write stays unconfirmed.
        desk.setStandInAnswering(false);
        list.get().findViewById(R.id.btn_timer_add).performClick();
        shadowOf(list.get()).receiveResult(started(list.get(), TimerActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("timer", new Timer(50, 10, 255, true, 600, new int[7])));
        Dialog syncing = latestDialog();
        list.pause().stop().destroy();
        // Destroying the list closes its sync dialog.
        assertFalse(syncing.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // No newer dialog appears after the timeout, and the timer is rolled back out of the
        // database.
        assertTrue(syncing == latestDialog());
        assertEquals(0, new DBTimer(app).getUserTimer("did-desk").size());
    }
}
