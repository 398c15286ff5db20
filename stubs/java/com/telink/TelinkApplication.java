// Stand-in for the Telink BLE-mesh SDK's TelinkApplication: a plain local replacement; the real SDK
// and lights can't be had here. It binds the light service and hands events to listeners.
package com.telink;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.telink.bluetooth.light.LightService;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TelinkApplication extends Application {
    private static final String EVENT = "com.telink.bluetooth.light.";

    private final Map<String, List<EventListener<String>>> listeners = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean serviceStarted;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            dispatchEvent(new Event<>(TelinkApplication.this, EVENT + "EVENT_SERVICE_CONNECTED"));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            dispatchEvent(new Event<>(TelinkApplication.this, EVENT + "EVENT_SERVICE_DISCONNECTED"));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /** Nothing to prepare in the stand-in; subclasses set up their mesh here. */
    public void doInit() {
    }

    /** Unbinds the light service and removes every listener. */
    public void doDestroy() {
        if (serviceStarted) {
            serviceStarted = false;
            try {
                unbindService(connection);
            } catch (IllegalArgumentException e) {
                // not bound any more
            }
        }
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /** Binds the service once; its connection dispatches EVENT_SERVICE_CONNECTED. */
    public void startLightService(Class<? extends LightService> clazz) {
        if (serviceStarted) {
            return;
        }
        serviceStarted = bindService(new Intent(this, clazz), connection, Context.BIND_AUTO_CREATE);
    }

    public void addEventListener(String eventType, EventListener<String> listener) {
        synchronized (listeners) {
            List<EventListener<String>> list = listeners.get(eventType);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(eventType, list);
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public void removeEventListener(EventListener<String> listener) {
        synchronized (listeners) {
            for (List<EventListener<String>> list : listeners.values()) {
                list.remove(listener);
            }
        }
    }

    /**
     * Posts the event to the main looper; there it goes to the listeners registered for its type
     * at that moment, in registration order.
     */
    public void dispatchEvent(final Event<String> event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<EventListener<String>> targets;
                synchronized (listeners) {
                    List<EventListener<String>> list = listeners.get(event.getType());
                    targets = list == null ? new ArrayList<EventListener<String>>() : new ArrayList<>(list);
                }
                for (EventListener<String> listener : targets) {
                    listener.performed(event);
                }
            }
        });
    }
}
