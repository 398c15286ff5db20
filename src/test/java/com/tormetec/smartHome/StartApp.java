package com.tormetec.smartHome;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gizwits.gizwifisdk.api.GizWifiSDK;
import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.WifiOutlet.Config.WifiOutletData;
import com.telink.bluetooth.light.LightAdapter;
import com.mivato.StandInLight;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test): runs the app under Robolectric as Android would, from the
 * application and the launcher activity of the manifest, and prints what each screen shows.
 * Android's part is played where the app asks for it: a started activity is created, a permission
 * request is allowed as by a user, and a finished activity's result goes back to its caller.
 * The phone has Bluetooth LE on, with one stand-in Ledo light (com.mivato.StandInLight, which also
 * creates the services the Ledo SDK starts).
 * Arguments: the ids of views to tap in turn, e.g. "btnWifiLight". The property start.wifiDevices=N
 * gives the stand-in cloud N WiFi lights and N sockets, each with its product's key; start.bleLights
 * sets how many lights the stand-in mesh holds.
 */
public class StartApp {
    public static void main(String[] args) {
        // Robolectric loads the test classes again in its own class loader: hand the taps on as a property.
        System.setProperty("start.clicks", String.join(" ", args).trim());
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            for (int i = 1; i <= Integer.getInteger("start.wifiDevices", 0); i++) {
                GizWifiSDK.addStandInDevice(String.format("ACCF2300000%d", i), "did" + i, Constant.specialProductKey.get(0), true, true);
                GizWifiSDK.addStandInDevice(String.format("ACCF2400000%d", i), "socket" + i, WifiOutletData.productKey.get(0), true, true);
            }
            for (int i = 1; i <= Integer.getInteger("start.bleLights", 0); i++) {
                LightAdapter.addStandInLight(String.format("A4:C1:38:00:00:0%d", i), "smart_light", "321", i);
            }
            System.out.println("Application: " + app.getClass().getName());
            StandInLight.host(app);
            new StandInLight("00:21:4D:08:03:94", 117);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = follow(null, launch);
            String clicks = System.getProperty("start.clicks", "");
            for (String click : clicks.isEmpty() ? new String[0] : clicks.split("[\\s,]+")) {
                int id = app.getResources().getIdentifier(click, "id", app.getPackageName());
                View view = id == 0 ? null : screen.findViewById(id);
                if (view == null) {
                    System.out.println("No view '" + click + "' on " + screen.getClass().getSimpleName());
                    break;
                }
                System.out.println("> tap " + click);
                view.performClick();
                settle();
                Intent next = nextStarted(screen);
                if (next != null) {
                    screen = follow(screen, next);
                } else {
                    print(screen);
                }
            }
        }

        /** Creates the started activity, plays the user's part in a permission request, prints it. */
        private Activity follow(Activity caller, Intent intent) throws Exception {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) cls, intent).setup().get();
            settle();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null) {
                System.out.println(activity.getClass().getSimpleName() + " asks for "
                        + String.join(", ", request.requestedPermissions) + ": allowed");
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                settle();
            }
            Intent next = nextStarted(activity);
            if (next != null) {
                Activity after = follow(activity, next);
                if (after != activity) {
                    return after;
                }
            }
            if (activity.isFinishing() && caller != null) {
                ShadowActivity shadow = shadowOf(activity);
                shadowOf(caller).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
                settle();
                return caller;
            }
            print(activity);
            return activity;
        }

        /** The next activity of this app that was started; system screens are only named. */
        private Intent nextStarted(Activity activity) {
            Intent next;
            while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() == null) {
                System.out.println("(system screen: " + next.getAction() + ")");
            }
            return next;
        }

        private void settle() throws ClassNotFoundException {
            StandInLight.startServices(RuntimeEnvironment.getApplication());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }

        private void print(Activity activity) {
            System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
            print(activity.getWindow().getDecorView(), "  ");
        }

        private void print(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                String id = view.getId() > 0 ? safeName(view) : "";
                System.out.println(indent + view.getClass().getSimpleName() + id + ": " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i), indent);
                }
            }
        }

        private String safeName(View view) {
            try {
                return " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                return "";
            }
        }
    }
}
