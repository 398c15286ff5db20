// Stand-in for the Telink BLE-mesh SDK's LightService: a plain local replacement; the real SDK and
// lights can't be had here. Every call goes to mAdapter, which the subclass creates and starts.
package com.telink.bluetooth.light;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class LightService extends Service {
    protected LightAdapter mAdapter;
    protected IBinder mBinder;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            mAdapter.stop();
        }
    }

    public void startScan(Parameters params) {
        if (mAdapter != null) {
            mAdapter.startScan((LeScanParameters) params);
        }
    }

    public void autoConnect(Parameters params) {
        if (mAdapter != null) {
            mAdapter.autoConnect((LeAutoConnectParameters) params);
        }
    }

    public void updateMesh(Parameters params) {
        if (mAdapter != null) {
            mAdapter.updateMesh((LeUpdateParameters) params);
        }
    }

    public void idleMode(boolean disconnect) {
        if (mAdapter != null) {
            mAdapter.idleMode(disconnect);
        }
    }

    /** Sends a command to light dst (1..255), group dst (0x8000|n) or all (0xFFFF); false unless logged in. */
    public boolean sendCommand(byte opcode, int address, byte[] params) {
        return mAdapter != null && mAdapter.sendCommand(opcode, address, params);
    }

    public void autoRefreshNotify(boolean enable, Parameters params) {
        if (mAdapter != null) {
            mAdapter.autoRefreshNotify(enable, (LeRefreshNotifyParameters) params);
        }
    }

    public void enableNotification() {
        if (mAdapter != null) {
            mAdapter.enableNotification();
        }
    }

    public int getMode() {
        return mAdapter == null ? -1 : mAdapter.getMode();
    }

    public boolean connect(String mac, int timeoutSeconds) {
        return mAdapter != null && mAdapter.connect(mac, timeoutSeconds);
    }

    public void startOta(Parameters params) {
        if (mAdapter != null) {
            mAdapter.startOta((LeOtaParameters) params);
        }
    }

    public boolean startOta(byte[] firmware) {
        return mAdapter != null && mAdapter.startOta(firmware);
    }
}
