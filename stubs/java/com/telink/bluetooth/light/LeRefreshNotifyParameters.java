// Stand-in for the Telink BLE-mesh SDK's LeRefreshNotifyParameters: a plain local replacement; the
// real SDK and lights can't be had here.
package com.telink.bluetooth.light;

public class LeRefreshNotifyParameters extends Parameters {
    int repeatCount;
    int intervalMs = 1000;

    LeRefreshNotifyParameters() {
    }

    public LeRefreshNotifyParameters setRefreshRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
        return this;
    }

    public LeRefreshNotifyParameters setRefreshInterval(int intervalMs) {
        this.intervalMs = intervalMs;
        return this;
    }
}
