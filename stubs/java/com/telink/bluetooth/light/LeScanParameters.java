// Stand-in for the Telink BLE-mesh SDK's LeScanParameters: a plain local replacement; the real SDK
// and lights can't be had here.
package com.telink.bluetooth.light;

public class LeScanParameters extends Parameters {
    String meshName;
    String outOfMeshName;
    int timeoutSeconds = 10;
    boolean singleScan;

    LeScanParameters() {
    }

    public LeScanParameters setMeshName(String meshName) {
        this.meshName = meshName;
        return this;
    }

    public LeScanParameters setOutOfMeshName(String outOfMeshName) {
        this.outOfMeshName = outOfMeshName;
        return this;
    }

    public LeScanParameters setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
        return this;
    }

    /** true: stop at the first light found (LE_SCAN_COMPLETED), LE_SCAN_TIMEOUT if none. */
    public LeScanParameters setScanMode(boolean singleScan) {
        this.singleScan = singleScan;
        return this;
    }
}
