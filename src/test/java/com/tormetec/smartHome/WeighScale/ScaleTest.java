/*
 * Drives the smart scale's screens under Robolectric. Each screen is started with a serialized
 * user under the extra "user", and the test follows the intents it starts, while StandInScale
 * plays the Bluetooth scale. It then checks what reached the SQLite tables behind DBUser, DBRecord
 * and DBManager. setUp clears the DeviceScan instance and every known equipment entry and
 * initialises DBManager before the DAOs are made, so each test starts with no linked scale.
 * Helpers tap views, return a finished screen's result to its caller, confirm the latest alert
 * dialog and turn WheelView pickers. measureWithScale switches the scale on before measureActivity
 * exists.
 */
package com.tormetec.smartHome.WeighScale;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tormetec.smartHome.LightApp.le.DeviceScan;
import com.tormetec.smartHome.R;
import com.tormetec.smartHome.WeighScale.Chart.WeightChartView;
import com.tormetec.smartHome.WeighScale.Chart.chartActivity;
import com.tormetec.smartHome.WeighScale.history.RecordListActivity;
import com.tormetec.smartHome.WeighScale.history.historyActivity;
import com.tormetec.smartHome.WeighScale.home.homeActivity;
import com.tormetec.smartHome.WeighScale.measure.measureActivity;
import com.tormetec.smartHome.WeighScale.settings.SetUserList;
import com.tormetec.smartHome.WeighScale.settings.edit_user_Activity;
import com.tormetec.smartHome.WeighScale.settings.goal_weightActivity;
import com.tormetec.smartHome.WeighScale.settings.height_weightActivity;
import com.tormetec.smartHome.WeighScale.settings.settingsActivity;
import com.tormetec.smartHome.WeighScale.settings.time_displayActivity;
import com.tormetec.smartHome.sqlite.DAO.DBRecord;
import com.tormetec.smartHome.sqlite.DAO.DBUser;
import com.tormetec.smartHome.sqlite.DBManager;
import com.tormetec.smartHome.sqlite.Model.DBRecordModel;
import com.tormetec.smartHome.sqlite.Model.DBUserModel;
import com.tormetec.smartHome.tools.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The smart scale's jobs, from the screen each starts on, with the stand-in scale; then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScaleTest {
    /**
     * The address most tests give the scale. The saved-scale assertions compare DBManager's rows
     * against it.
     */
    private static final String MAC = "00:11:22:33:44:55";
    private Application app;
    private DBUser users;
    private DBRecord records;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The scale link and the known scales live in process-wide singletons.
        ReflectionHelpers.setStaticField(DeviceScan.class, "instance", null);
        // Entries are removed while walking the list this call returns, not the map it is built
        // from.
        for (Equip equip : EquipManager.getInstance().copyEquipMapToEquipList()) {
            EquipManager.getInstance().RemoveEquip(equip._mac);
        }
        // DBManager is initialised before the DAOs are made, so they work on the database of this
        // test's application.
        DBManager.getInstance().Init(app);
        users = new DBUser(app);
        records = new DBRecord(app);
    }

    /**
     * Every user is 175 cm with a goal weight of 60, born on the same day. The last argument is
     * the unit: 0 shows kg and cm, 1 shows lb and feet, as the US-user tests assert. These fixed
     * values drive the BMI, goal and height numbers below.
     */
    private DBUserModel user(String name, int unit) {
        return users.newUser(new DBUserModel(name, "", 0, "1990-01-01", 175, 60, 0, unit));
    }

    /**
     * Records share one month and a time of 14:30, which the history list shows as 02:30 PM. The
     * fixed fields hold BMI 22.5, fat 20, BMR 1500, bone 3, muscle 40 and water 55, so only the
     * day and weight vary between records.
     */
    private DBRecordModel record(DBUserModel user, int day, float kg) {
        Calendar at = Calendar.getInstance();
        at.set(2026, Calendar.JANUARY, day, 14, 30, 0);
        records.newRecord(new DBRecordModel(0, user.getId(), at.getTime(), kg, 22.5f, 1500, 20, 3, 40, 55));
        return records.getUserRecords(user.getId()).get(0);
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() runs create, start and resume, and makes the window visible, so findViewById and
        // clicks work straight away.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private <T extends Activity> T start(Class<T> screen, DBUserModel user) {
        // The user model goes in as a Serializable extra, which the screens read back with
        // getSerializableExtra.
        return start(screen, new Intent(app, screen).putExtra("user", user));
    }

    private static Intent tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(View parent, int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void yes() {
        // Takes the most recent alert dialog shown. Idling a second afterwards runs work the
        // positive button posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
    }

    /** Result of a finished screen back to the one that started it. */
    private static void back(Activity caller, Intent started, Activity finished) {
        // The finishing check comes first, so a screen that never finished fails here instead of
        // handing an unset result to its caller.
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The user turns the wheel to this item (or only touches it) and lets go. */
    private static void turn(WheelView wheel, int item) {
        // Each row is taken to be as tall as the first, so scrolling to item × row height puts
        // that item at the top. ACTION_UP ends the touch, and the wheel settles on the item during
        // the idle second.
        View row = ((ViewGroup) wheel.getChildAt(0)).getChildAt(0);
        wheel.scrollTo(0, item * row.getHeight());
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(1);
    }

    private measureActivity measureWithScale(DBUserModel user, StandInScale scale) {
        // The scale is switched on before measureActivity is created. The two idle seconds let the
        // screen find and link it, which the isLinked check requires.
        scale.switchOn();
        measureActivity measure = start(measureActivity.class, user);
        idle(2);
        assertTrue(scale.isLinked());
        return measure;
    }

    @Test
    public void homeShowsACardPerUserAndATapMeasuresAsThatUser() {
        user("Ann", 0);
        user("Bob", 0);
        homeActivity home = Robolectric.buildActivity(homeActivity.class).setup().get();
        ViewGroup cards = home.findViewById(R.id.home_user_LinearLayout);
        // Two stored users give three children, one more than there are users. Index 1 is the
        // second user, Bob.
        assertEquals(3, cards.getChildCount());
        assertEquals("Bob", text(cards.getChildAt(1), R.id.home_user_name));
        cards.getChildAt(1).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(measureActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Bob", ((DBUserModel) next.getSerializableExtra("user")).getName());
        // Tapping a card finishes home and passes that user, as a serialized model, to
        // measureActivity.
        assertTrue(home.isFinishing());
    }

    @Test
    public void addUserWithGalleryPhotoStoresItAndStartsMeasuring() throws Exception {
        // External storage is mounted, because the picked photo is written there on save.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // as on a phone
        homeActivity home = Robolectric.buildActivity(homeActivity.class).setup().get();
        Intent add = tap(home, R.id.add_user);
        add_user_activity form = start(add_user_activity.class, add);
        ((EditText) form.findViewById(R.id.add_UserName)).setText("Cleo");
        form.findViewById(R.id.add_Gender).performClick();
        // Item 1 of the gender dialog is stored as gender 1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        form.findViewById(R.id.add_Birthday).performClick();
        DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months start at 0, so MAY is 4 here and the stored birthday shows month 5, with
        // no zero padding.
        birthday.updateDate(1990, Calendar.MAY, 6);
        birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        form.findViewById(R.id.add_Height).performClick();
        idle(1);
        yes(); // the cm wheel stands at 170
        assertEquals("170cm", text(form, R.id.add_Height));
        form.findViewById(R.id.add_User_us).performClick();
        // Switching units converts 170 cm: 170 / 2.54 is 66.93 inches, which rounds to 67, shown
        // as 5 ft 7 in.
        assertEquals("5'7''", text(form, R.id.add_Height));
        form.findViewById(R.id.add_Height).performClick();
        idle(1);
        yes(); // the wheels stand at 5 ft and 7 inches
        assertEquals("5'7''", text(form, R.id.add_Height));

        form.findViewById(R.id.add_headImage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        // The photo is picked through a started-for-result ACTION_GET_CONTENT, so the file comes
        // back through receiveResult as a file URI.
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The gallery app hands back the picture the user picked.
        File picture = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Saving finishes the form. Its result makes home start measuring as the new user.
        form.findViewById(R.id.add_User_Save).performClick();
        back(home, add, form);

        Intent measure = shadowOf(home).getNextStartedActivity();
        assertEquals(measureActivity.class.getName(), measure.getComponent().getClassName());
        DBUserModel stored = users.getAllUser().get(0);
        assertEquals(stored.getId(), ((DBUserModel) measure.getSerializableExtra("user")).getId());
        assertEquals("Cleo", stored.getName());
        assertEquals(1, stored.getGender());
        assertEquals("1990-5-6", stored.getBirthday());
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1990), text(form, R.id.add_Age));
        assertEquals(170, stored.getHeight()); // 5'7'' is 170.18 cm
        assertEquals(1, stored.getHeightWeightType());
        // The stored header is a file name relative to smartHome on external storage, and the
        // copied photo must exist there.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "smartHome/" + stored.getHeader()).isFile());
    }

    @Test
    public void userListEditsAUserAndDeletesAnotherButNeverTheCurrentOne() {
        DBUserModel ann = user("Ann", 0);
        DBUserModel bob = user("Bob", 0);
        bob.setGoalsWeight(80);
        bob.setTimeDisplayType(1);
        users.updateUser(bob);
        record(bob, 1, 80);
        // Settings is started as Ann, so she is the current user whom the list must refuse to
        // delete.
        settingsActivity settings = start(settingsActivity.class, ann);
        SetUserList list = start(SetUserList.class, tap(settings, R.id.User));
        ViewGroup rows = list.findViewById(R.id.set_user_list);

        rows.getChildAt(1).performClick();
        add_user_activity edit = start(add_user_activity.class, shadowOf(list).getNextStartedActivity());
        // Tapping a row opens add_user_activity in edit mode, titled Edit User.
        assertEquals("Edit User", text(edit, R.id.title));
        ((EditText) edit.findViewById(R.id.add_UserName)).setText("Robert");
        edit.findViewById(R.id.add_User_Save).performClick();
        assertTrue(edit.isFinishing());
        DBUserModel robert = users.getAllUser().get(1);
        assertEquals("Robert", robert.getName());
        // Goal weight and time display are not on the form, so an edit must keep the stored
        // values.
        assertEquals(80, robert.getGoalsWeight()); // kept by an edit
        assertEquals(1, robert.getTimeDisplayType());

        // Row 0 is Ann, the current user. Delete shows a toast and asks nothing.
        rows.getChildAt(0).performClick();
        start(add_user_activity.class, shadowOf(list).getNextStartedActivity()).findViewById(R.id.delete_user).performClick();
        idle(1);
        assertEquals("Can't delete the logining user! ", ShadowToast.getTextOfLatestToast());
        rows.getChildAt(1).performClick();
        add_user_activity delete = start(add_user_activity.class, shadowOf(list).getNextStartedActivity());
        delete.findViewById(R.id.delete_user).performClick();
        yes();
        assertTrue(delete.isFinishing());
        assertEquals(1, users.getAllUser().size());
        // Deleting Bob, after the yes, also removes his stored records.
        assertTrue(records.getUserRecords(bob.getId()).isEmpty());
    }

    @Test
    public void measureShowsTheScalesFrameTurnsTheDialSavesAndClears() {
        StandInScale scale = new StandInScale(MAC, StandInScale.NAME);
        measureActivity measure = measureWithScale(user("Ann", 0), scale);
        // measure returns true once the scale has sent the frame. The idle seconds let the screen
        // handle it.
        assertTrue(scale.measure(70, 20.5f, 3.1f, 40.2f, 55.3f, 1500));
        idle(2);
        assertEquals("70.0", text(measure, R.id.current_weight));
        // BMI is 70 / 1.75² = 22.86, shown to one decimal as 22.9.
        assertEquals("22.9", text(measure, R.id.bmi_view)); // 70 kg at 175 cm
        // Balance to goal is 70 - 60 = 10.0.
        assertEquals("10.0", text(measure, R.id.balance_to_goal));
        assertEquals("1500 kcal", text(measure, R.id.body_bmr));
        assertEquals("20.5 %", text(measure, R.id.body_fat));
        assertEquals("3.1 kg", text(measure, R.id.body_bone));
        assertEquals("40.2 %", text(measure, R.id.body_muscle));
        assertEquals("55.3 %", text(measure, R.id.body_water));
        assertEquals(View.VISIBLE, measure.findViewById(R.id.body_part).getVisibility());
        assertEquals(-110f, measure.findViewById(R.id.measure_dial).getRotation(), 0.01f);
        assertEquals(app.getResources().getColor(R.color.bluetooth_icon_color_on),
                ((FloatingActionButton) measure.findViewById(R.id.measure_bluetooth)).getBackgroundTintList().getDefaultColor());

        // Save writes one record for the user with the frame's weight and fat.
        measure.findViewById(R.id.save_bt).performClick();
        List<DBRecordModel> saved = records.getUserRecords(users.getAllUser().get(0).getId());
        assertEquals(1, saved.size());
        assertEquals(70f, saved.get(0).getWeight(), 0.01f);
        assertEquals(20.5f, saved.get(0).getFat(), 0.01f);
        assertEquals("save success", ShadowToast.getTextOfLatestToast());

        // Clear puts weight back to 0.0, hides the body panel and returns the dial to 0 degrees.
        // The scale stays saved in DBManager under its address.
        measure.findViewById(R.id.clear_bt).performClick();
        idle(2);
        assertEquals("0.0", text(measure, R.id.current_weight));
        assertEquals(View.GONE, measure.findViewById(R.id.body_part).getVisibility());
        assertEquals(0f, measure.findViewById(R.id.measure_dial).getRotation(), 0.01f);
        assertEquals(MAC, DBManager.getInstance().searchAllData().get(0)._mac);
    }

    @Test
    public void historyListsRecordsOpensOneAndDeletesOneOnALongPress() {
        DBUserModel ann = user("Ann", 0);
        record(ann, 5, 70.5f);
        record(ann, 6, 69.8f);
        historyActivity history = start(historyActivity.class, ann);
        ViewGroup cells = history.findViewById(R.id.userHistoryList);
        // One list cell per record; the earlier day is first.
        assertEquals(2, cells.getChildCount());
        // Time display 0 gives the 12-hour format.
        assertEquals("2026-01-05 02:30 PM", text(cells.getChildAt(0), R.id.date));
        assertEquals("70.5KG", text(cells.getChildAt(0), R.id.weight));
        assertEquals("22.5", text(cells.getChildAt(0), R.id.BMI));

        cells.getChildAt(0).performClick();
        Intent open = shadowOf(history).getNextStartedActivity();
        RecordListActivity record = start(RecordListActivity.class, open);
        assertEquals("70.5", text(record, R.id.weight_view));
        assertEquals("20.0 %", text(record, R.id.body_fat));
        assertEquals(View.VISIBLE, record.findViewById(R.id.body_part).getVisibility());
        // Opened from history, a record shows its body panel and hides the editing part.
        assertEquals(View.GONE, record.findViewById(R.id.edit_part).getVisibility());

        // A long press and yes delete the second record, the 69.8 kg one. The 70.5 kg record
        // stays.
        cells.getChildAt(1).performLongClick();
        yes();
        assertEquals(1, cells.getChildCount());
        assertEquals(70.5f, records.getUserRecords(ann.getId()).get(0).getWeight(), 0.01f);
        assertEquals(1, records.getUserRecords(ann.getId()).size());
    }

    @Test
    public void chartTabDrawsTheWeightsInTheUsersUnitAndItsTabsCarryTheUser() {
        DBUserModel sam = user("Sam", 1);
        record(sam, 5, 70);
        record(sam, 9, 72);
        historyActivity history = start(historyActivity.class, sam);
        Intent open = tap(history, R.id.tab_chart);
        // Switching tabs finishes the history screen and carries the user into chartActivity.
        assertTrue(history.isFinishing());
        chartActivity chart = start(chartActivity.class, open);
        WeightChartView view = chart.findViewById(R.id.chart_view);
        // Sam's unit is 1, so the chart uses pounds.
        assertEquals("Weight LB", text(chart, R.id.chart_unit));
        // A 400 × 300 bitmap gives the view a size to draw into. The canvas shadow records each
        // circle and text it draws.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        // two points, scaled between the goal (60 kg = 132.3 lb) and the highest weight (72 kg = 158.7 lb), one lb of room each side
        ShadowLegacyCanvas shown = (ShadowLegacyCanvas) Shadow.extract(canvas);
        assertEquals(2, shown.getCirclePaintHistoryCount());
        // The top label is 158.7 + 1 = 159.7 and the bottom is 132.3 - 1 = 131.3.
        assertEquals("159.7", shown.getDrawnTextEvent(0).text);
        assertEquals("131.3", shown.getDrawnTextEvent(1).text);

        // The settings tab also passes on the same user and finishes the chart.
        Intent settings = tap(chart, R.id.tab_set);
        assertEquals(settingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(sam.getId(), ((DBUserModel) settings.getSerializableExtra("user")).getId());
        assertTrue(chart.isFinishing());
    }

    @Test
    public void settingsSetGoalWeightUnitsAndTimeDisplay() {
        settingsActivity settings = start(settingsActivity.class, user("Ann", 0));
        Intent open = tap(settings, R.id.Goals_Weight);
        goal_weightActivity goal = start(goal_weightActivity.class, open);
        goal.findViewById(R.id.Goal).performClick();
        idle(1);
        WheelView wheel = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.wheel_view_wv);
        View row = ((ViewGroup) wheel.getChildAt(0)).getChildAt(0);
        // The wheel's item index maps one-to-one to kilograms here, so index 72 reads 72KG.
        wheel.scrollTo(0, 72 * row.getHeight()); // the user turns the wheel to 72 and lets go
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(1);
        yes();
        assertEquals("72KG", text(goal, R.id.Goal));
        goal.findViewById(R.id.save_Goal_Weight).performClick();
        // Each settings sub-screen saves, finishes and returns a result. The settings screen reads
        // that result, so it shows inch/lb after the units screen.
        back(settings, open, goal);

        open = tap(settings, R.id.height_weight);
        height_weightActivity units = start(height_weightActivity.class, open);
        units.findViewById(R.id.inch_lb).performClick();
        back(settings, open, units);
        assertEquals("inch/lb", text(settings, R.id.cm_kg));

        open = tap(settings, R.id.TimeDisplay_TimeDisplay);
        time_displayActivity time = start(time_displayActivity.class, open);
        time.findViewById(R.id.hour24).performClick();
        back(settings, open, time);

        DBUserModel stored = users.getAllUser().get(0);
        assertEquals(72, stored.getGoalsWeight());
        assertEquals(1, stored.getHeightWeightType());
        assertEquals(1, stored.getTimeDisplayType());
    }

    @Test
    public void onlyAFullFrameWithFatOpensTheBodyPanelAndALostLinkShows() {
        StandInScale scale = new StandInScale(MAC, StandInScale.NAME);
        measureActivity measure = measureWithScale(user("Ann", 0), scale);
        // A frame with only weight updates the reading but keeps the body panel hidden.
        assertTrue(scale.weigh(65));
        idle(2);
        assertEquals("65.0", text(measure, R.id.current_weight));
        assertEquals(View.GONE, measure.findViewById(R.id.body_part).getVisibility());
        // Fat of 0 keeps the panel hidden even though the other body values are set.
        assertTrue(scale.measure(66, 0, 2, 30, 50, 1400));
        idle(2);
        assertEquals(View.GONE, measure.findViewById(R.id.body_part).getVisibility());

        // Switching the scale off turns the Bluetooth icon to its off colour. EquipManager still
        // lists one entry for argument 0.
        scale.switchOff();
        idle(1);
        assertEquals(app.getResources().getColor(R.color.bluetooth_icon_color_off),
                ((FloatingActionButton) measure.findViewById(R.id.measure_bluetooth)).getBackgroundTintList().getDefaultColor());
        assertEquals(1, EquipManager.getInstance().copyEquipMapToEquipList(0).size());
    }

    @Test
    public void aUsUserSeesPoundsAllOverTheDetailPageAndTheDialStopsAt150() {
        StandInScale scale = new StandInScale(MAC, StandInScale.NAME);
        measureActivity measure = measureWithScale(user("Sam", 1), scale);
        assertTrue(scale.measure(70, 20, 3, 40, 55, 1500));
        idle(2);
        assertEquals("LB", text(measure, R.id.unit_view));
        // 70 kg × 2.2046 is 154.32 lb, shown as 154.3 in both the detail and the current reading.
        assertEquals("154.3", text(measure, R.id.weight_view));
        assertEquals("154.3", text(measure, R.id.current_weight));
        assertEquals("132.3", text(measure, R.id.goal_weight));
        // The goal of 60 kg is 132.3 lb, so the balance is 154.3 - 132.3 = 22.0.
        assertEquals("22.0", text(measure, R.id.balance_to_goal));
        // At 154.3 lb the dial stands at -270 degrees; in kilograms, 70 kg gave -110.
        assertEquals(-270f, measure.findViewById(R.id.measure_dial).getRotation(), 0.01f);
    }

    @Test
    public void theBluetoothIconOpensTheScaleListWithTheLinkedScale() {
        measureActivity measure = measureWithScale(user("Ann", 0), new StandInScale(MAC, StandInScale.NAME));
        EquipmentActivity list = start(EquipmentActivity.class, tap(measure, R.id.measure_bluetooth));
        ListView connected = list.findViewById(R.id.equip_listView);
        // The linked scale is the only row in the connected list, named as it advertised.
        assertEquals(1, connected.getCount());
        assertEquals(StandInScale.NAME, text(connected.getChildAt(0), R.id.equip_name_et));
        assertEquals(0, ((ListView) list.findViewById(R.id.equip_history_listView)).getCount());
    }

    @Test
    public void settingsWorkOnTheUserAsStoredWhenTheyComeBack() {
        DBUserModel ann = user("Ann", 0);
        ActivityController<settingsActivity> settings = Robolectric.buildActivity(settingsActivity.class,
                new Intent(app, settingsActivity.class).putExtra("user", ann)).setup();
        // Settings is paused and stopped, as when another screen covers it, while Ann is renamed
        // in the database.
        settings.pause().stop(); // the user list in front renames her
        DBUserModel anne = users.getAllUser().get(0);
        anne.setName("Anne");
        users.updateUser(anne);
        settings.restart().start().resume();
        // The time display change must not write back the old name. The settings screen works on
        // the user as stored once it resumes.
        Intent open = tap(settings.get(), R.id.TimeDisplay_TimeDisplay);
        time_displayActivity time = start(time_displayActivity.class, open);
        time.findViewById(R.id.hour24).performClick();
        back(settings.get(), open, time);
        assertEquals("Anne", users.getAllUser().get(0).getName());
        assertEquals(1, users.getAllUser().get(0).getTimeDisplayType());
    }

    @Test
    public void aHeightPickedInFeetComesBackTheSame() {
        add_user_activity form = start(add_user_activity.class, new Intent(app, add_user_activity.class));
        form.findViewById(R.id.add_User_us).performClick();
        form.findViewById(R.id.add_Height).performClick();
        idle(1);
        ((WheelView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.wheel_view_Right)).setSeletion(9);
        yes(); // 5'9''
        form.findViewById(R.id.add_User_metric).performClick();
        // 5'9'' is 69 inches × 2.54 = 175.26 cm, which rounds to 175.
        assertEquals("175cm", text(form, R.id.add_Height)); // 5'9'' is 175.26 cm
        form.findViewById(R.id.add_User_us).performClick();
        // 175 / 2.54 is 68.9 inches, which rounds back to 69, so the feet view shows the same
        // height.
        assertEquals("5'9''", text(form, R.id.add_Height));
        form.findViewById(R.id.add_Height).performClick();
        idle(1);
        // Reopening the picker puts the inch wheel at the stored 9''.
        assertEquals("9''", ((WheelView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.wheel_view_Right)).getSeletedItem());
    }

    @Test
    public void aSavedScaleIsNotSavedAgainAndOtherDevicesAreIgnored() {
        // The scale is saved before measuring, so linking it again must not add a second row.
        DBManager.getInstance().add(StandInScale.NAME, EquipManager.ET_WEIGH_AT, MAC);
        // A device with a different name is switched on too and must stay unlinked.
        StandInScale other = new StandInScale("66:77:88:99:AA:BB", "OtherBand");
        other.switchOn();
        measureWithScale(user("Ann", 0), new StandInScale(MAC, StandInScale.NAME));
        assertFalse(other.isLinked());
        assertEquals(1, DBManager.getInstance().searchAllData().size());
    }

    @Test
    public void theEditScreenShowsTheStoredHeightAndKeepsItInFeetAndInches() {
        edit_user_Activity edit = start(edit_user_Activity.class, user("Ann", 0));
        // The stored 175 cm shows as it is.
        assertEquals("175cm", text(edit, R.id.Height));
        edit.findViewById(R.id.Height).performClick();
        idle(1);
        turn(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.wheel_view_wv), 170);
        yes();
        edit.findViewById(R.id.edit_User_us).performClick();
        // 170 / 2.54 is 66.93 inches, which rounds to 67, shown as 5'7''.
        assertEquals("5'7''", text(edit, R.id.Height)); // 170 cm is 66.9 inches
        edit.findViewById(R.id.Height).performClick();
        idle(1);
        WheelView inches = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.wheel_view_Right);
        // Saving with the inch wheel only touched stores 5'7'', which is 170.18 cm and rounds to
        // 170.
        turn(inches, 7); // touched, not changed
        edit.findViewById(R.id.Edit_User_Save).performClick();
        assertEquals(170, users.getAllUser().get(0).getHeight());
        turn(inches, 6);
        edit.findViewById(R.id.Edit_User_Save).performClick();
        // Turning the inches to 6 gives 66 × 2.54 = 167.64 cm, which rounds to 168.
        assertEquals(168, users.getAllUser().get(0).getHeight()); // 5'6'' is 167.64 cm
    }

    @Test
    public void theEditScreenSavesOnlyWhatItEditsAndLeavesOnlyOnYes() {
        DBUserModel ann = user("Ann", 1);
        ann.setHeader("ann.jpg");
        ann.setTimeDisplayType(1);
        users.updateUser(ann);
        edit_user_Activity edit = start(edit_user_Activity.class, ann);
        // Ann uses feet, so 175 cm shows as 69 inches, 5'9''.
        assertEquals("5'9''", text(edit, R.id.Height)); // 175 cm is 68.9 inches
        ((TextView) edit.findViewById(R.id.UserName)).setText("Anne");
        edit.findViewById(R.id.Edit_User_Save).performClick();
        DBUserModel anne = users.getAllUser().get(0);
        assertEquals("Anne", anne.getName());
        // The form edits only the name, so header, unit, goal and time display keep their stored
        // values.
        assertEquals("ann.jpg", anne.getHeader());
        assertEquals(1, anne.getHeightWeightType());
        assertEquals(60, anne.getGoalsWeight());
        assertEquals(1, anne.getTimeDisplayType());

        edit.findViewById(R.id.Edit_User_Cancel).performClick();
        // The negative button leaves the edit screen open; only yes finishes it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(edit.isFinishing());
        edit.findViewById(R.id.Edit_User_Cancel).performClick();
        yes();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void theFindThreadLinksAScaleOnceClosesALostLinkAndSaysWhenThereIsNoBluetooth() throws Exception {
        StandInScale scale = new StandInScale(MAC, StandInScale.NAME);
        scale.switchOn();
        EquipFindThread find = new EquipFindThread();
        find.SetContext(app);
        // The scan callback is read from the thread's private field. Calling it directly acts as
        // the system reporting the device, without running the thread.
        BluetoothAdapter.LeScanCallback scan = ReflectionHelpers.getField(find, "mLeScanCallback");
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        scan.onLeScan(device, -60, new byte[0]);
        scan.onLeScan(device, -60, new byte[0]); // seen again before the link is up
        idle(1);
        assertTrue(scale.isLinked());
        // The second sighting, before the link is up, must not open another GATT connection.
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        scale.switchOff();
        // Losing the scale closes the single GATT.
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());

        // With Bluetooth unsupported, the thread's run ends with a toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        EquipFindThread alone = new EquipFindThread();
        alone.SetContext(app);
        alone.start();
        // join waits for the thread to end. The idle second then runs the toast it posted on the
        // main looper.
        alone.join();
        idle(1);
        assertEquals("the drive not find bluetooth", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateDataSetsTheIdOfTheSavedScaleOfThatName() {
        DBManager.getInstance().add(StandInScale.NAME, EquipManager.ET_WEIGH_AT, MAC);
        // updateData takes the new id as a string and the scale name it matches.
        DBManager.getInstance().updateData("7", StandInScale.NAME);
        assertEquals(7, DBManager.getInstance().searchData(StandInScale.NAME).get(0)._id);
    }
}
