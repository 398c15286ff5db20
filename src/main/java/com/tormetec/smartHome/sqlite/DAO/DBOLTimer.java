/*
 * Reuses DBTimer's timer storage against the OutletTimer table instead.
 */
package com.tormetec.smartHome.sqlite.DAO;

import android.content.Context;

public class DBOLTimer extends DBTimer{

    public DBOLTimer(Context context) {
        super(context);
        tableName = "OutletTimer";
    }

}
