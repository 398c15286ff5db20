/*
 * Static helpers for the BLE SDK: choosing or creating a GATT characteristic from the service UUID
 * and a property value, formatting the Wi-Fi IPv4 address, building JSON array strings and
 * hex-logging bytes. Constructing a helper installs the scan result handler and the scan callback
 * into ELBtService's static fields, which ties scanning to this helper's service.
 */
package com.mivato;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BtHelper {

    /**
     * Passed into each BleScanResult that ScanCallback builds.
     */
    final ELBtService service;

    BtHelper(ELBtService service) {
        this.service = service;
        // The handler is bound to the main looper, so scan results are handled on the main thread;
        // a later helper replaces both static fields.
        ELBtService.callbackHandler = new BleScanResultHandler(this, Looper.getMainLooper());
        ELBtService.scanCallback = new ScanCallback(this);
    }

    /**
     * properties is the bitmask for a characteristic that has to be created. Under the 0x...1910
     * service, any value other than 26, 6 or 0xe picks the 1914 characteristic and is forced to 6.
     */
    static BluetoothGattCharacteristic findOrAddCharacteristic(BluetoothGattService bluetoothGattService, int properties, int i2) {
        UUID uuid;
        // The UUID follows from the service UUID and properties: for example, properties 6 under
        // the 19100d0c-... service gives 2b120d0c-..., and an unrecognised service falls back to
        // the 00002b1x UUIDs on the standard base.
        if (bluetoothGattService.getUuid().toString().equals("19100d0c-0b0a-0908-0706-050403020100")) {
            if (properties == 26) {
                uuid = UUID.fromString("2b100d0c-0b0a-0908-0706-050403020100");
            } else if (properties == 6) {
                uuid = UUID.fromString("2b120d0c-0b0a-0908-0706-050403020100");
            } else {
                uuid = UUID.fromString("2b110d0c-0b0a-0908-0706-050403020100");
            }
        } else if (bluetoothGattService.getUuid().toString().equals("00010203-0405-0607-0809-0a0b0c0d1910")) {
            if (properties == 26) {
                uuid = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1911");
            } else if (properties == 6) {
                uuid = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1913");
            } else if (properties == 0xe) {
                uuid = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");
            } else {
                uuid = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1914");
                properties = 6;
            }
        } else if (properties == 26) {
            uuid = UUID.fromString("00002b10-0000-1000-8000-00805f9b34fb");
        } else if (properties == 6) {
            uuid = UUID.fromString("00002b12-0000-1000-8000-00805f9b34fb");
        } else {
            uuid = UUID.fromString("00002b11-0000-1000-8000-00805f9b34fb");
        }

        if (uuid == null) {
            return null;
        }

        // An existing characteristic is returned as is, and properties is ignored. Permissions on a
        // created one are 0.
        BluetoothGattCharacteristic characteristic = bluetoothGattService.getCharacteristic(uuid);
        if (characteristic == null) {
            characteristic = new BluetoothGattCharacteristic(
                    uuid,
                    properties,
                    0);
            bluetoothGattService.addCharacteristic(characteristic);
            // The characteristic is fetched again after adding, so the caller gets what the
            // service reports holding; null here means the add did not take.
            characteristic = bluetoothGattService.getCharacteristic(uuid);
            if (characteristic == null) {
                // There was a problem adding the characteristic.
                Log.e("LedoBleSDK", "findOrAddGattCharacteristic Error:" + uuid.toString());
            } else {
                Log.d("LedoBleSDK", "@@@ Create Characteristic success");
            }
        }
        return characteristic;
    }


    static String getLocalIpAddress(Context context) {
        // getIpAddress packs the IPv4 address with the first octet in the low byte.
        int i_ip = ((WifiManager) context.getSystemService("wifi")).getConnectionInfo().getIpAddress();
        String ip_flag = null;
        Log.e("LedoBleSDK", "int ip " + i_ip);
        if (i_ip != 0) {
            ip_flag = ((i_ip & 0xFF) + "." + ((i_ip >> 8) & 0xFF) + "." + ((i_ip >> 16) & 0xFF) + "."
                    + (i_ip >>> 24));
        }
        return ip_flag;
    }

    /**
     * Finishes a list built with joinWithComma by appending ']', or returns "[]" when nothing was
     * joined (null or empty origin).
     */
    static String closeBracket(String origin) {
        return origin != null && origin.length() != 0 ? (new StringBuilder(String.valueOf(origin))).append("]").toString()
                : "[]";
    }

    /**
     * Appends one item, and a null or empty origin starts a new list with '['. Example:
     * joinWithComma(null, "a") gives "[a", joinWithComma("[a", "b") then gives "[a,b", and
     * closeBracket makes "[a,b]". Items are neither quoted nor escaped.
     */
    static String joinWithComma(String origin, String append) {
        return origin != null && origin.length() != 0 ? (new StringBuilder(String.valueOf(origin))).append(",").append(append).toString()
                : "[" + append;
    }

    /**
     * Every element must be a SongRecord, or a ClassCastException is thrown. title maps to
     * "name" and path to "url".
     */
    static String toJsonArray(ArrayList arraylist) {
        JSONArray jsonarray;
        JSONObject jsonobject;
        int j;
        jsonarray = new JSONArray();
        int i = arraylist.size();
        j = 0;

        // An element whose put throws is left out and the loop goes on; an empty list gives "[]".
        while (j < i) {
            jsonobject = new JSONObject();
            try {
                jsonobject.put("name", ((SongRecord) arraylist.get(j)).title);
                jsonobject.put("url", ((SongRecord) arraylist.get(j)).path);

                jsonarray.put(jsonobject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            j++;
        }

        return jsonarray.toString();

    }

    /**
     * Logs all bytes on one line as two-digit lowercase hex, each followed by a space; an empty
     * array logs an empty line.
     */
    static void logHex(String tag, byte data[]) {
        String line = "";
        int i = 0;
        do {
            if (i >= data.length) {
                Log.e(tag, line);
                return;
            }
            line = (new StringBuilder(String.valueOf(line))).append(String.format("%02x ", Byte.valueOf(data[i]))).toString();
            i++;
        } while (true);
    }
}
