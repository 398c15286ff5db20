/*
 * Keeps a display name per device key in the equipment table, with mac as the lookup column.
 * getEquipName reads through get. update calls get before it writes and inserts a row first when
 * get reports none. get closes the shared db when it is done, which is why update opens it again
 * afterwards.
 */
package com.tormetec.smartHome.sqlite.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormetec.smartHome.sqlite.DBHelper;
import com.tormetec.smartHome.sqlite.Model.DBEquipmentModel;

public class DBEquipment {
    private final String tableName = "equipment";
    private DBHelper helper;
    private SQLiteDatabase db;

    public DBEquipment(Context context){
        helper = new DBHelper(context);
    }

    public void add(DBEquipmentModel dbEquipmentModel){

        db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("mac",dbEquipmentModel.getMac());
        cv.put("name",dbEquipmentModel.getName());
        db.insert(tableName,null,cv);

        db.close();

    }
    public void update(DBEquipmentModel dbEquipmentModel){
        if(get(dbEquipmentModel.getMac()).getMac()==""){
            add(dbEquipmentModel);
        }
        // get has closed db by now, so a writable handle is fetched again before the update.
        db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name",dbEquipmentModel.getName());

        String where = "mac=?";
        String[] whereValue = {dbEquipmentModel.getMac()};
        db.update(tableName,cv,where,whereValue);

        db.close();
    }

    private DBEquipmentModel get(String mac){
        // Reuses a handle that is still open, otherwise opens a writable one; either way it is
        // closed below.
        if (db==null || !db.isOpen()){
            db = helper.getWritableDatabase();
        }

        Cursor cursor = db.query(tableName,null,"mac = ?",new String[]{String.valueOf(mac)},null,null,null);

        DBEquipmentModel dbEquipmentModel = new DBEquipmentModel();
        if(cursor.moveToFirst()){
            // Columns are read by position: mac first, name second.
            dbEquipmentModel.setMac(cursor.getString(0));
            dbEquipmentModel.setName(cursor.getString(1));
        }

        cursor.close();
        db.close();

        return dbEquipmentModel;
    }


    // Looks up the stored name by id, falling back to mac when none is stored.
    public String getEquipName(String mac,String id){
        String name = get(id).getName();
        if (name.equals("")){
            name = mac;
        }
        return name;
    }

    /**
     * Each call builds a new DBEquipment and DBHelper, so nothing is cached between calls.
     */
    public static String getEquipName(Context context,String mac,String id){
        DBEquipment dbEquipment = new DBEquipment(context);
        return dbEquipment.getEquipName(mac,id);

    }

    /**
     * mac is not used; the row is keyed by id, the same key getEquipName looks up.
     */
    public static void updateEquipName(Context context,String mac,String id,String name){
        DBEquipment dbEquipment = new DBEquipment(context);
        dbEquipment.update(new DBEquipmentModel(id,name));
    }
}
