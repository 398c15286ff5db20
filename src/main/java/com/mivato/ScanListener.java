/*
 * Callback that receives a scan status code and a device list string.
 */
package com.mivato;

interface ScanListener
{

    public abstract void onScanChanged(int status, String deviceList);
}
