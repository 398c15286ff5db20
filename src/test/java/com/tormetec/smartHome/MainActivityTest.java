/*
 * Checks the app's entry flow under Robolectric: the buttons on MainActivity, the permission gate
 * in front of it, Splash's hand-off and the light screen it leads to. Each test creates
 * MainActivity, taps a button and reads the intent it started. That intent is then created by
 * hand, since Robolectric does not start activities itself. setUp clears the class-level state of
 * GizWifiSDK, LightAdapter and Constant, so a light type or device left by one test cannot reach
 * the next.
 */
package com.tormetec.smartHome;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.mivato.StandInLight;
import com.telink.bluetooth.light.LightAdapter;
import com.tormetec.smartHome.LightApp.Account.ShareSave;
import com.tormetec.smartHome.LightApp.Account.Splash;
import com.tormetec.smartHome.LightApp.BLE.BLELightService;
import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightType;
import com.tormetec.smartHome.LightApp.LightMainActivity;
import com.tormetec.smartHome.Util.ToolbarFactory;
import com.tormetec.smartHome.WeighScale.home.homeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: MainActivity's buttons, its permission gate, Splash's sign-in and the light screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        // The application Robolectric builds from the manifest; ShareSave, the permission shadow
        // and the MyApplication cast all use it.
        app = RuntimeEnvironment.getApplication();
        GizWifiSDK.resetStandIn();
        LightAdapter.clearStandInLights();
        // Clearing the light type means the assertions after a tap can only pass if that tap set
        // the type.
        Constant.setLightType(null);
    }

    /**
     * Granting every permission in MainActivity.PERMISSIONS before the activity is created keeps
     * MainActivity from starting PermissionsActivity. If it did, the next started intent would be
     * the gate, not the tapped button's screen. The two permission tests create MainActivity
     * without this step.
     */
    private MainActivity startAllowed() {
        shadowOf(app).grantPermissions(MainActivity.PERMISSIONS);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle(int seconds) {
        // The main looper is paused, so posted and delayed work only runs when its clock is moved
        // on. This helper moves it by whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Returns null when the click started nothing. getNextStartedActivity also removes the intent
     * it returns, so a second call does not see it again.
     */
    private static Intent tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Splash as Android starts it; returns the screen it hands on to. */
    private static Intent runSplash(Intent splash) {
        // Splash gets the exact intent MainActivity started, so it sees whatever extras the tap
        // put there.
        Splash activity = Robolectric.buildActivity(Splash.class, splash).setup().get();
        // Two seconds lets Splash's posted work run, so it has finished and started the next
        // screen before the checks.
        idle(2);
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The light type is recorded at tap time, before Splash runs. Splash must store both a uid and
     * a token in ShareSave before it opens the light screen.
     */
    @Test
    public void wifiLightSignsInThroughSplashAndOpensTheLightScreen() {
        MainActivity main = startAllowed();
        Intent splash = tap(main, R.id.btnWifiLight);
        assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
        assertEquals(LightType.WIFI, Constant.getLightType());
        assertTrue(main.isFinishing());

        Intent next = runSplash(splash);
        assertFalse(ShareSave.getInstance(app).getUid().isEmpty());
        assertFalse(ShareSave.getInstance(app).getToken().isEmpty());
        assertEquals(LightMainActivity.class.getName(), next.getComponent().getClassName());
        LightMainActivity light = Robolectric.buildActivity(LightMainActivity.class, next).setup().get();
        // One more second runs the light screen's posted work before the colour picker is checked.
        idle(1);
        assertEquals(View.VISIBLE, light.findViewById(R.id.color_picker).getVisibility());
    }

    @Test
    public void bleLightGoesStraightToTheLightScreenWhichBindsTheMeshService() throws Exception {
        // The light is hosted and created before MainActivity, so it already exists when the light
        // screen's scan starts.
        StandInLight.host(app);
        new StandInLight("00:21:4D:08:03:94", 117); // its LedoBleSDK scan runs until it finds a light
        MainActivity main = startAllowed();
        Intent splash = tap(main, R.id.btnBLELight);
        assertEquals(LightType.BLE, Constant.getLightType());
        Intent next = runSplash(splash);
        assertEquals(LightMainActivity.class.getName(), next.getComponent().getClassName());
        LightMainActivity light = Robolectric.buildActivity(LightMainActivity.class, next).setup().get();
        // Services are started only after the light screen is created. The looper runs, the scan
        // is awaited, then six seconds pass so the mesh is set up before BLELightService and the
        // mesh are checked.
        StandInLight.startServices(app);
        idle(1);
        StandInLight.awaitScan();
        idle(6);
        assertNotNull(BLELightService.Instance());
        assertNotNull(((MyApplication) app).getMesh());
        assertNotNull(light.findViewById(R.id.searching));
    }

    @Test
    public void wifiSocketRecordsTheOutletTypeAndOpensSplash() {
        MainActivity main = startAllowed();
        Intent splash = tap(main, R.id.btnWifiSocket);
        assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
        assertEquals(LightType.OUTLET, Constant.getLightType());
    }

    @Test
    public void smartScaleOpensTheScaleStartScreen() {
        MainActivity main = startAllowed();
        Intent home = tap(main, R.id.btnSmartScale);
        assertEquals(homeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /**
     * MainActivity has no support action bar. setupHome must return without setting one and
     * without throwing.
     */
    @Test
    public void aToolbarMenuListenerOnAScreenWithoutAToolbarIsPassedOver() {
        MainActivity main = startAllowed();
        ToolbarFactory.setupHome(main, "Home", item -> true);
        assertNull(main.getSupportActionBar());
    }

    @Test
    public void permissionGateAsksAndADenialClosesTheApp() {
        // No permissions are granted, so onCreate starts PermissionsActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());

        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        int[] denied = new int[request.requestedPermissions.length];
        // -1 is PackageManager.PERMISSION_DENIED for every requested permission.
        java.util.Arrays.fill(denied, -1);
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertTrue(permissions.isFinishing());
        // Result code 1 marks the denial. Handing it back to MainActivity makes MainActivity
        // finish, which closes the app.
        assertEquals(1, shadowOf(permissions).getResultCode());

        shadowOf(main).receiveResult(ask, 1, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void permissionGateLetsTheAppOnWhenAllowed() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent ask = shadowOf(main).getNextStartedActivity();
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        // The permissions are granted as well as reported. A zero-filled results array is all
        // PERMISSION_GRANTED, because that constant is 0.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        assertEquals(0, shadowOf(permissions).getResultCode());

        shadowOf(main).receiveResult(ask, 0, null);
        // Result code 0 leaves MainActivity running.
        assertFalse(main.isFinishing());
    }
}
