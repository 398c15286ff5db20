/*
 * Robolectric tests drive the WiFi socket screen end to end. setUp clears the static state that
 * GizWifiSDK, Constant and LightWifiData keep between tests and registers three sockets. open()
 * then walks from the main screen through Splash's sign-in to WifiOutletActivity and waits until
 * its discovery pool and the main looper are quiet. Tests click drawer rows built by row() and
 * read timers both from the local DBOLTimer table and from a socket's TIMER data point. idle()
 * advances looper time to reach dialog timeouts and countdowns, and report() builds the JSON map
 * shape LightWifiData parses, so tests can feed reports straight into it.
 */
package com.tormetec.smartHome.WifiOutlet.Config;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.tormetec.smartHome.LightApp.Account.ShareSave;
import com.tormetec.smartHome.LightApp.Account.Splash;
import com.tormetec.smartHome.LightApp.AddGroupActivity;
import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightType;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightWifiData;
import com.tormetec.smartHome.LightApp.Equipment.Config.Timer;
import com.tormetec.smartHome.LightApp.Equipment.SetWifiActivity;
import com.tormetec.smartHome.LightApp.LightSetting.LightSettingActivity;
import com.tormetec.smartHome.LightApp.ModifyGroupActivity;
import com.tormetec.smartHome.LightApp.Timer_list_Activity;
import com.tormetec.smartHome.MainActivity;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.sqlite.DAO.DBOLDeviceGroup;
import com.tormetec.smartHome.sqlite.DAO.DBOLTimer;
import com.tormetec.smartHome.sqlite.Model.DBTimerModel;
import com.xtremeprog.xpgconnect.XPGWifiBinary;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The WiFi socket screen, its drawer and timers, on the Gizwits stand-in holding three sockets. */
@RunWith(RobolectricTestRunner.class)
public class WifiOutletTest {
    private Application app;
    /**
     * All three are reassigned in every setUp after resetStandIn, so a change a test makes, such
     * as setListener(null) or a new alias, is not carried into the next test.
     */
    private GizWifiDevice a, b, c; // a, b on the LAN (a on, b off); c reached through the cloud (off)
    private WifiOutletActivity act;
    /**
     * Kept beside act so a test can take the activity through pause, stop and destroy.
     */
    private ActivityController<WifiOutletActivity> screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These are static, so they are shared by every test in this class; without these resets,
        // devices, listeners or timer data from an earlier test would show up in this one.
        GizWifiSDK.resetStandIn();
        Constant.setDeviceListener(null);
        Constant.setWifiDeviceList(new ArrayList<GizWifiDevice>());
        Constant.setGroupDevices(new ArrayList<GizWifiDevice>());
        Constant.setLightType(null);
        LightWifiData.clearWifiData();
        LightWifiData.clearUnfonfirmData();
        // The MAC is also the row title until the socket is renamed. a and b are reachable over
        // the LAN and c only through the cloud, which decides which sockets get bound and which
        // may join a group.
        a = socket("AA0000000001", "didA", true, 1);
        b = socket("BB0000000002", "didB", true, 0);
        c = socket("CC0000000003", "didC", false, 0);
    }

    private static GizWifiDevice socket(String mac, String did, boolean lan, int onOff) {
        // Drops the entry Constant keeps for this MAC, the same call open() uses to end a socket's
        // login window, so nothing from an earlier test lingers.
        Constant.removeDeviceTime(mac);
        // Registers the device under the first of WifiOutletData's product keys, the key the
        // socket screen's discovery looks for.
        GizWifiDevice d = GizWifiSDK.addStandInDevice(mac, did, WifiOutletData.productKey.get(0), lan, true);
        // OnOff is 1 for on and 0 for off, which the screen shows as "On" and "Off".
        d.getStandInDataPoints().put("OnOff", onOff);
        return d;
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due by then, so
        // handler delays such as dialog timeouts pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the screen's discovery pool and the main looper run until both are quiet. */
    private void settle() throws Exception {
        // Three rounds because discovery passes work back and forth between the main looper and
        // the pool. In each round, idle runs the posted main-thread work, then an empty task
        // submitted to the pool and awaited with get() holds the test until the pool reaches it.
        for (int i = 0; i < 3; i++) {
            idle(200);
            act.pool.submit(new Runnable() { public void run() { } }).get();
        }
        // A last idle delivers whatever the final pool round posted back to the main thread.
        idle(200);
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls at most 100 times, each sleeping 20 ms of real time and advancing the looper by 50
        // ms: about 2 s real and 5 s looper time in all. The closing assert turns a timeout into a
        // failure rather than a silent return.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(20);
            idle(50);
        }
        assertTrue(done.call());
    }

    /** Main screen, Wifi Socket, Splash's sign-in, the socket screen; then the sockets' login window (20/60 s) ends. */
    private WifiOutletActivity open() throws Exception {
        // Granted up front so no runtime permission request interrupts the path from the main
        // screen.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This single click sets the light type to OUTLET and starts Splash, and both are checked
        // below.
        main.findViewById(R.id.btnWifiSocket).performClick();
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
        assertEquals(LightType.OUTLET, Constant.getLightType());
        Splash s = Robolectric.buildActivity(Splash.class, splash).setup().get();
        // Splash's hand-off is delayed, and one second of looper time lets it sign in, finish and
        // start the socket screen.
        idle(1000);
        assertTrue(s.isFinishing());
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(WifiOutletActivity.class.getName(), next.getComponent().getClassName());
        // The controller is kept in screen so a test can end the activity's lifecycle itself.
        screen = Robolectric.buildActivity(WifiOutletActivity.class, next).setup();
        act = screen.get();
        settle();
        // Removing each discovered socket's entry ends its login window at once instead of after
        // 20 or 60 s.
        for (GizWifiDevice d : Constant.getWifiDeviceList()) {
            Constant.removeDeviceTime(d.getMacAddress());
        }
        return act;
    }

    private View row(int position) {
        // Builds the row view afresh from the drawer's adapter, so clicks reach the listeners
        // getView attaches; each call returns a new view. With no group, positions 0 and 1 are the
        // two titles and 2 to 4 are a, b and c; a group added later takes position 1.
        WifiOutletLeftMenuFragment f = act.leftMenuFragment;
        return f.adapter.getView(position, null, f.listView);
    }

    private CharSequence text(int id) {
        return ((TextView) act.findViewById(id)).getText();
    }

    private static CharSequence message(Dialog d) {
        // Any dialog without a view under android.R.id.message makes getText throw a
        // NullPointerException here.
        return ((TextView) d.findViewById(android.R.id.message)).getText();
    }

    private List<Timer> timers(String did) {
        // A new DAO on each call reads the table as it stands now, including rows the app wrote in
        // between.
        return new DBOLTimer(app).getUserAllTimer(did);
    }

    /** The socket's TIMER data point read back as the app reads a report. */
    private static List<Timer> deviceTimers(GizWifiDevice d) throws Exception {
        // Wraps the raw TIMER value in the report shape the app receives, so the app's own parser
        // decodes what was written to the socket.
        return LightWifiData.getOLTimers(report("TIMER", d.getStandInDataPoints().get("TIMER")));
    }

    @Test
    public void wifiSocketButtonOpensTheSocketScreenAfterSignIn() throws Exception {
        open();
        // A non-empty uid shows Splash's sign-in stored a user before the screen opened.
        assertFalse(ShareSave.getInstance(app).getUid().isEmpty());
        assertEquals("Off", text(R.id.wifioutlet_state));
    }

    @Test
    public void findsTheSocketsBindsTheLanOnesLogsInAndAsksTheirState() throws Exception {
        open();
        String uid = ShareSave.getInstance(app).getUid();
        // Only the LAN sockets are bound to the signed-in uid; c stays unbound, yet it is still
        // subscribed and has its data recorded, as the loop checks.
        assertTrue(a.isBind(uid) && b.isBind(uid));
        assertFalse(c.isBind(uid));
        for (GizWifiDevice d : new GizWifiDevice[]{a, b, c}) {
            assertTrue(d.isSubscribed());
            assertTrue(LightWifiData.checkWifiData(d.getMacAddress()));
        }
        assertEquals(3, Constant.getOnlineWifiDeviceList().size());
        assertEquals(5, act.leftMenuFragment.adapter.getCount()); // 2 titles + 3 sockets
        assertTrue(act.drawer.isDrawerOpen(GravityCompat.START)); // nothing chosen yet
    }

    @Test
    public void anEmptyAnswerNoLongerStopsLaterScans() throws Exception {
        // Removes the three sockets setUp added, so the first discovery finds none.
        GizWifiSDK.resetStandIn();
        open();
        assertEquals(0, Constant.getOnlineWifiDeviceList().size());
        // Added after the empty result; the header button starts a new scan, which must still find
        // it.
        socket("DD0000000004", "didD", true, 1);
        act.findViewById(R.id.left_head_button).performClick();
        settle();
        assertEquals(1, Constant.getOnlineWifiDeviceList().size());
    }

    @Test
    public void choosingASocketShowsItsState() throws Exception {
        open();
        // Row 2 is a, which is on; row 3 is b, which is off.
        row(2).performClick();
        assertEquals("On", text(R.id.wifioutlet_state));
        assertEquals(a.getMacAddress(), act.getSupportActionBar().getTitle());
        row(3).performClick();
        assertEquals("Off", text(R.id.wifioutlet_state));
        // The delay control is visible for a single socket and turns INVISIBLE for a group, as the
        // group test checks.
        assertEquals(View.VISIBLE, act.findViewById(R.id.wifioutlet_snoone).getVisibility());
    }

    @Test
    public void switchIsConfirmedByTheSocketsReportOrFailsAfterItsTimeout() throws Exception {
        open();
        // Pressed before anything is chosen, the button only shows a warning.
        act.findViewById(R.id.btn_wifioutlet_ok).performClick();
        assertEquals("Please select devices to control!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        row(4).performClick(); // c, off, through the cloud
        act.findViewById(R.id.btn_wifioutlet_ok).performClick();
        // The sync dialog stays open until the socket's report confirms the new state; for c that
        // report arrives within 500 ms of looper time.
        Dialog sync = ShadowDialog.getLatestDialog();
        assertTrue(sync.isShowing());
        idle(500);
        assertFalse(sync.isShowing());
        assertEquals(1, c.getStandInDataPoints().get("OnOff"));
        assertEquals("On", text(R.id.wifioutlet_state));

        // Without a listener, c's reports never reach the app, so the second switch can end only
        // by timeout.
        c.setListener(null); // its reports are lost now
        act.findViewById(R.id.btn_wifioutlet_ok).performClick();
        sync = ShadowDialog.getLatestDialog();
        // At 6 s the dialog is still showing; by 16 s the 15 s allowed a cloud socket has passed
        // and a failure alert has replaced it, its text matched exactly as the app shows it.
        idle(6000);
        assertTrue(sync.isShowing()); // a remote socket gets 15 s
        idle(10000);
        assertFalse(sync.isShowing());
        assertEquals("Synchornizing to devices failed!", message(ShadowDialog.getLatestDialog()));
    }

    /** Picks the delay in the dialog and confirms it; returns the minute of day it was picked at. */
    private int delay(int hours, int minutes, boolean on) {
        // The delay control opens a dialog with hour and minute wheels and an on/off switch.
        act.findViewById(R.id.wifioutlet_snoone).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) d.findViewById(R.id.hourwheel)).setValue(hours);
        ((NumberPicker) d.findViewById(R.id.minutewheel)).setValue(minutes);
        ((Switch) d.findViewById(R.id.onoff_switch)).setChecked(on);
        // The clock is read just before confirming, so the minute returned can trail the app's own
        // reading by at most one, which assertMinute allows. At 13:45 it returns 825.
        Calendar now = Calendar.getInstance();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    }

    /** got is the minute of day of want, or the next one when the clock turned a minute meanwhile. */
    private static void assertMinute(int want, int got) {
        // The difference is taken modulo 1440 so a wrap past midnight still passes: want 1439 and
        // got 0 gives ((0-1439)%1440+1440)%1440 = 1, which is accepted; want 10 and got 9 gives
        // 1439 and fails.
        assertTrue(((got - want) % 1440 + 1440) % 1440 <= 1);
    }

    @Test
    public void delayedSwitchIsStoredAsAOneShotTimerWrittenToTheSocketWithACountDown() throws Exception {
        open();
        row(2).performClick();
        // 1 h 30 min on becomes a one-shot timer 90 minutes from now: isOpenOper true for on,
        // gradent 1 as the one-shot mark and group 255 for a single socket.
        int now = delay(1, 30, true);
        assertEquals("Will be on at  1:30 later", text(R.id.wifioutlet_tip));
        List<Timer> stored = timers("didA");
        assertEquals(1, stored.size());
        Timer t = stored.get(0);
        assertTrue(t.isOpenOper());
        assertEquals(1, t.getGradent());
        assertEquals(255, t.getGroupID());
        assertMinute(now + 90, t.getTime());
        // waitFor rather than one idle, because the write to the socket may land only after real
        // time has passed.
        waitFor(() -> a.getStandInDataPoints().containsKey("TIMER"));
        List<Timer> written = deviceTimers(a);
        assertEquals(1, written.size());
        assertEquals(1, written.get(0).getGradent());
        assertTrue(written.get(0).isOpenOper());
        // Only the chosen socket's did gets the timer.
        assertTrue(timers("didB").isEmpty());
        // One minute of looper time moves the countdown tip from 1:30 to 1:29.
        idle(60000);
        assertEquals("Will be on at  1:29 later", text(R.id.wifioutlet_tip));
    }

    @Test
    public void timerListShowsAndWritesTheChosenSocketsTimers() throws Exception {
        open();
        row(2).performClick();
        act.findViewById(R.id.wifioutlet_timerset).performClick();
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(Timer_list_Activity.class.getName(), intent.getComponent().getClassName());
        // Group 255 tells the timer list it works on the single chosen socket.
        assertEquals(255, intent.getIntExtra("group", 0));
        Timer_list_Activity list = Robolectric.buildActivity(Timer_list_Activity.class, intent).setup().get();
        ListView rows = list.findViewById(R.id.timer_list);
        assertEquals(0, rows.getAdapter().getCount());

        list.findViewById(R.id.btn_timer_add).performClick();
        Intent editor = shadowOf(list).getNextStartedActivityForResult().intent;
        // 450 is the minute of day, 07:30, and the week array marks one repeat day.
        Timer weekly = new Timer(50, 0, 255, true, 450, new int[]{0, 1, 0, 0, 0, 0, 0});
        // The editor never runs; its result is handed straight back as RESULT_OK with the timer
        // extra.
        shadowOf(list).receiveResult(editor, android.app.Activity.RESULT_OK, new Intent().putExtra("timer", weekly));
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(1, timers("didA").size());
        waitFor(() -> a.getStandInDataPoints().containsKey("TIMER"));
        assertEquals(1, deviceTimers(a).size());
        // The socket's report confirms the write, and the sync dialog closes within 500 ms.
        idle(500);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static Timer weekly(int time, boolean on, int day) {
        // One weekly repeat on the given day index, with 0 being the Sunday of the merge test, for
        // socket didA.
        int[] week = new int[7];
        week[day] = 1;
        Timer t = new Timer(50, 0, 255, on, time, week);
        t.setEquipID("didA");
        return t;
    }

    @Test
    public void theSocketsOwnTimersAreMergedIntoTheTableOnItsFirstReport() throws Exception {
        // Set by hand because no screen is open yet, and the format writeTimer uses depends on the
        // light type.
        Constant.setLightType(LightType.OUTLET);
        List<Timer> onSocket = new ArrayList<>();
        onSocket.add(weekly(450, true, 1));
        onSocket.add(weekly(1320, false, 5));
        // Puts two timers on the socket before the app starts, then clears what writeTimer left as
        // unconfirmed, as if another phone had written them.
        LightWifiData.writeTimer(a, onSocket); // as another phone set them
        LightWifiData.clearUnfonfirmData();
        DBOLTimer db = new DBOLTimer(app);
        // The table holds one timer equal to a socket timer, plus a Sunday one the socket lacks.
        db.newTimer(new DBTimerModel(weekly(450, true, 1)));
        Timer sunday = weekly(370, true, 0); // stored here only
        // Moved 1 ms so the two stored timers do not share a create date.
        sunday.setCreateDate(new java.util.Date(sunday.getCreateDate().getTime() + 1));
        db.newTimer(new DBTimerModel(sunday));

        open();
        // Merge result, three rows in all: the two socket timers enabled and equal to what was
        // written, and the local-only Sunday timer kept but disabled.
        waitFor(() -> timers("didA").size() == 3);
        for (Timer t : timers("didA")) {
            if (t.getTime() == 370) {
                assertFalse(t.isAble());
            } else {
                assertTrue(t.isAble());
                assertEquals(0, t.compareTo(t.getTime() == 450 ? weekly(450, true, 1) : weekly(1320, false, 5)));
            }
        }
    }

    @Test
    public void drawerGroupsAddChooseSwitchModifyAndDelete() throws Exception {
        open();
        act.findViewById(R.id.left_add).performClick();
        // The add dialog offers a group or a piece of equipment; this picks group.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.Left_add_alert_group).performClick();
        Intent add = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(AddGroupActivity.class.getName(), add.getComponent().getClassName());
        AddGroupActivity addGroup = Robolectric.buildActivity(AddGroupActivity.class, add).setup().get();
        ((EditText) addGroup.findViewById(R.id.addGroup_editText)).setText("Hall");
        ListView lanSockets = addGroup.findViewById(R.id.add_group_list);
        // Only a and b are offered, so c, reachable only through the cloud, cannot join a group.
        assertEquals(2, lanSockets.getAdapter().getCount()); // a and b: groups are LAN only
        lanSockets.getAdapter().getView(0, null, lanSockets).performClick();
        lanSockets.getAdapter().getView(1, null, lanSockets).performClick();
        idle(100);
        ((android.support.v7.widget.Toolbar) addGroup.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.menu_ok, 0);
        assertTrue(addGroup.isFinishing());
        // The group screen returns RESULT_CANCELED, yet the drawer still reloads and lists 2
        // titles + 1 group + 3 sockets = 6 rows.
        shadowOf(act).receiveResult(add, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(6, act.leftMenuFragment.adapter.getCount());

        row(1).performClick(); // choose the group
        assertEquals("Hall", act.getSupportActionBar().getTitle());
        // Choosing the group makes both its sockets current and hides the delay control.
        assertEquals(2, Constant.getCurrentDevices().size());
        assertEquals(View.INVISIBLE, act.findViewById(R.id.wifioutlet_snoone).getVisibility());
        CheckBox power = row(1).findViewById(R.id.item_powerImage);
        // The group's power box follows its first socket, a; one click turns both a and b off.
        assertTrue(power.isChecked()); // a, its first socket, is on
        power.performClick();
        idle(500);
        assertEquals(0, a.getStandInDataPoints().get("OnOff"));
        assertEquals(0, b.getStandInDataPoints().get("OnOff"));

        // In modify mode, a row click opens the editor for that group instead of choosing it.
        act.findViewById(R.id.left_modify).performClick();
        row(1).performClick();
        Intent modify = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(ModifyGroupActivity.class.getName(), modify.getComponent().getClassName());
        assertEquals("Hall", modify.getStringExtra("name"));

        // Delete mode lists only groups: the title and Hall.
        act.findViewById(R.id.left_delete).performClick();
        assertEquals(2, act.leftMenuFragment.adapter.getCount()); // title + the group
        row(1).performClick();
        // After confirming, the group is gone from the table and the drawer keeps only its title.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.Left_delete).performClick();
        assertTrue(new DBOLDeviceGroup(app).getAllGroup().isEmpty());
        assertEquals(1, act.leftMenuFragment.adapter.getCount());
    }

    @Test
    public void drawerSocketsPowerBoxRenameAddRescanAndSettings() throws Exception {
        open();
        // b's power box switches it on through a sync dialog without touching a.
        CheckBox power = row(3).findViewById(R.id.item_powerImage); // b, off
        power.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idle(500);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, b.getStandInDataPoints().get("OnOff"));
        assertEquals(1, a.getStandInDataPoints().get("OnOff"));

        // In modify mode a socket row opens a rename dialog whose OK refuses an empty name and a
        // name equal to another socket's shown name, here a's MAC.
        act.findViewById(R.id.left_modify).performClick();
        row(3).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        rename.findViewById(R.id.EditText_select).performClick();
        idle(100);
        assertEquals("Can not be null", ShadowToast.getTextOfLatestToast());
        ((EditText) rename.findViewById(R.id.name_EditText)).setText(a.getMacAddress());
        rename.findViewById(R.id.EditText_select).performClick();
        idle(100);
        assertEquals("Name cannot be repeated", ShadowToast.getTextOfLatestToast());
        ((EditText) rename.findViewById(R.id.name_EditText)).setText("Kettle");
        rename.findViewById(R.id.EditText_select).performClick();
        // A valid name goes into the device alias at once; back in power mode, the row's title
        // shows it.
        assertEquals("Kettle", b.getAlias());
        act.findViewById(R.id.left_power).performClick();
        row(3).performClick();
        assertEquals("Kettle", act.getSupportActionBar().getTitle());

        act.findViewById(R.id.left_add).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.Left_add_alert_equipment).performClick();
        Intent setWifi = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(SetWifiActivity.class.getName(), setWifi.getComponent().getClassName());
        // Registered while the setup screen is away; the RESULT_OK return and a rescan list it,
        // giving 2 titles + 4 sockets = 6.
        socket("DD0000000004", "didD", true, 0); // the socket set up there
        shadowOf(act).receiveResult(setWifi, android.app.Activity.RESULT_OK, null);
        act.findViewById(R.id.left_head_button).performClick();
        settle();
        assertEquals(6, act.leftMenuFragment.adapter.getCount());

        // On the title row at position 0, the power box is the settings gear.
        row(0).findViewById(R.id.item_powerImage).performClick(); // the gear
        assertEquals(LightSettingActivity.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backClosesTheDrawerThenAsksToExit() throws Exception {
        open();
        assertTrue(act.drawer.isDrawerOpen(GravityCompat.START));
        act.onBackPressed();
        // The drawer closes by animation: 60 frames of 16 ms, about 1 s, each followed by
        // computeScroll, let the slide finish.
        for (int i = 0; i < 60; i++) { // the frames that slide it shut
            idle(16);
            act.drawer.computeScroll();
        }
        assertFalse(act.drawer.isDrawerOpen(GravityCompat.START));
        // With the drawer shut, back asks to exit instead of finishing.
        act.onBackPressed();
        assertEquals("would you want to exit the program?", message(ShadowDialog.getLatestDialog()));
        assertFalse(act.isFinishing());
    }

    @Test
    public void outletWritesOnlyTheTimerPointAndConfirmsOnAMatchingReport() throws Exception {
        // No screen is opened; LightWifiData is called directly with the light type set by hand.
        Constant.setLightType(LightType.OUTLET);
        // One timer: off at minute 600 (10:00), no repeat days, gradent 1 for one-shot.
        Timer once = new Timer(50, 0, 255, false, 600, new int[7]);
        once.setGradent(1);
        List<Timer> list = new ArrayList<>();
        list.add(once);
        LightWifiData.writeTimer(a, list);
        Object timer = a.getStandInDataPoints().get("TIMER");
        // For OUTLET only the TIMER point is written, not the colour values.
        assertFalse(a.getStandInDataPoints().containsKey("TIMER_COL_VAL"));
        assertEquals((byte) 0x81, XPGWifiBinary.decode((String) timer)[0]); // the one-shot mark
        assertEquals(1, deviceTimers(a).get(0).getGradent());
        // A TIMER report that differs from what was written is no confirmation; the written value
        // itself is.
        assertFalse(LightWifiData.handeResponseData(a, report("TIMER", XPGWifiBinary.encode(new byte[120]))));
        assertTrue(LightWifiData.handeResponseData(a, report("TIMER", timer))); // no colour values needed

        // For a WIFI light the same write also carries TIMER_COL_VAL.
        Constant.setLightType(LightType.WIFI);
        LightWifiData.writeTimer(b, list);
        assertTrue(b.getStandInDataPoints().containsKey("TIMER_COL_VAL"));
    }

    @Test
    public void closingTheScreenWhileSyncingDropsBothTimeoutsAndTheDrawerRefresh() throws Exception {
        open();
        // With c's reports dropped, both the drawer's sync and the screen's sync can end only by
        // timeout.
        c.setListener(null); // its reports are lost
        row(4).findViewById(R.id.item_powerImage).performClick(); // the drawer's sync dialog
        act.findViewById(R.id.btn_wifioutlet_ok).performClick(); // the screen's own
        Dialog sync = ShadowDialog.getLatestDialog();
        // Destroying the screen must cancel both pending timeouts: 16 s later no failure dialog
        // has replaced the sync one, and the drawer's handler holds no pending message 0.
        screen.pause().stop().destroy();
        idle(16000);
        assertEquals(sync, ShadowDialog.getLatestDialog()); // no failure alert on the closed screen
        assertFalse(act.leftMenuFragment.mHandler.hasMessages(0));
    }

    private static ConcurrentHashMap<String, Object> report(String point, Object value) throws Exception {
        // The shape the app reads: a "data" string of JSON whose entity0 object holds the point's
        // value.
        ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<>();
        map.put("data", new JSONObject().put("entity0", new JSONObject().put(point, value)).toString());
        return map;
    }

    @Test
    public void aSocketChosenByItsRowSwitchIsGroup255ForItsTimersAndDelay() throws Exception {
        open();
        // Clicking only the row's power box, without choosing the row, still makes a the current
        // socket, so timers and delays use group 255.
        row(2).findViewById(R.id.item_powerImage).performClick(); // a, chosen by its switch only
        idle(500);
        act.findViewById(R.id.wifioutlet_timerset).performClick();
        assertEquals(255, shadowOf(act).getNextStartedActivity().getIntExtra("group", 0));
        // A 30 min delay stores its one-shot under group 255 as well.
        delay(0, 30, true);
        assertEquals(255, timers("didA").get(0).getGroupID());
    }

    @Test
    public void aDelayedSwitchReadBackFromTheSocketMatchesTheStoredOneShot() throws Exception {
        open();
        row(2).performClick();
        // 1 h 15 min on; the socket's timers are then merged into the table as a later start
        // would.
        delay(1, 15, true);
        waitFor(() -> a.getStandInDataPoints().containsKey("TIMER"));
        // As the next start merges the socket's timers into the table: no day, so no Sunday copy.
        LightWifiData.RefreshDeviceList merged = LightWifiData.compareTimerList(deviceTimers(a), timers("didA"));
        // The read-back one-shot matches the stored one, so the merge adds no row and only updates
        // the stored one, keeping it enabled.
        assertTrue(merged.newLIst.isEmpty());
        assertTrue(merged.updateLIst.get(0).isAble());
    }
}
