/*
 * Reuses DBDeviceGroup's group storage against the OutletDeviceGroup table instead.
 */
package com.tormetec.smartHome.sqlite.DAO;

import android.content.Context;

public class DBOLDeviceGroup extends DBDeviceGroup {

    public DBOLDeviceGroup(Context context) {
        super(context);
        tableName = "OutletDeviceGroup";
    }

}
