/*
 * Stores light groups as rows of name and device list in one of several SQLite tables, chosen by
 * the light type at construction. Each call opens the database from the shared DBHelper into the
 * db field and closes it after a write. For types other than WIFI and OUTLET, newGroup asks
 * newBLEGroup to pick an id, and newBLEGroup reads through that same open db, so it may only run
 * inside newGroup. Subclasses reuse every method by replacing tableName after this constructor
 * runs.
 */
package com.tormetec.smartHome.sqlite.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormetec.smartHome.LightApp.Equipment.Config.Constant;
import com.tormetec.smartHome.LightApp.Equipment.Config.LightType;
import com.tormetec.smartHome.sqlite.DBHelper;
import com.tormetec.smartHome.sqlite.Model.DBDeviceGroupModel;

import java.util.ArrayList;
import java.util.List;

public class DBDeviceGroup {
    protected DBHelper helper;
    protected SQLiteDatabase db;
    /**
     * Default table; the constructor or a subclass overwrites it, and every query and write below
     * targets whatever it holds at call time.
     */
    protected String tableName = "DeviceGroup";


    public DBDeviceGroup(Context context){
        // The type is read once here, so a later change of light type does not move an existing
        // instance to another table; every type other than WIFI, OUTLET included, maps to
        // BLEDeviceGroup.
        if (Constant.getLightType() == LightType.WIFI){
            this.tableName = "DeviceGroup";
        }else {
            this.tableName = "BLEDeviceGroup";
        }
        helper = new DBHelper(context);
    }

    public int newGroup(DBDeviceGroupModel deviceGroupModel) {
        db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // WIFI and OUTLET rows carry no id, leaving it to the table; every other type gets an
        // explicit id from newBLEGroup.
        if(Constant.getLightType() == LightType.WIFI || Constant.getLightType() == LightType.OUTLET){
            cv.put("name",deviceGroupModel.getName());
            cv.put("DeviceList",deviceGroupModel.getDeviceList());
        }else{
            // newBLEGroup queries through db, so it must run after db is opened above and before
            // the close below.
            cv=newBLEGroup(deviceGroupModel);
        }

        db.insert(tableName,null,cv);
        db.close();
        int newId ;
        // Only BLE reports the chosen id, or -1 when no id is free; other types return 0, not the
        // inserted row id.
        if (Constant.getLightType() == LightType.BLE){
            newId = cv.containsKey("id") ? (Integer)cv.get("id") : -1;
        }else{
            newId = 0;
        }
        return newId;
    }

    // Picks the next free BLE group id (ids start at 2).
    private ContentValues newBLEGroup(DBDeviceGroupModel deviceGroupModel) {
        String sql = "SELECT id FROM BLEDeviceGroup ORDER BY id ASC";
        ContentValues cv;
        List<Integer> ids=new ArrayList<Integer>();
        Cursor c = db.rawQuery(sql,null);
        if (c.moveToFirst()) {
            do{
                ids.add(c.getInt(c.getColumnIndex("id")));
            }while (c.moveToNext());
        }
        c.close();
        int id=2;
        // With more than 59 existing groups the values come back empty, with no id key, which
        // newGroup then turns into -1.
        if (ids.size()>59){
            cv = new ContentValues();
            return cv;
        }else {
            if(ids.size()==0){
                id=2;
            }else {
                // Below 59 the next id follows the highest, e.g. 2,3,7 gives 8; from 59 up the
                // first gap is reused, e.g. 2,3,5 gives 4 because index 2 holds 5, which is above
                // 2+2, and with no gap the next id follows the highest, e.g. 2..59 gives 60.
                if (ids.get(ids.size()-1)>=59) {
                    id = ids.get(ids.size()-1) + 1;
                    // look for the first gap in the used ids
                    for (int i=0;i<ids.size();i++){
                        if (ids.get(i) > i+2){
                            id = i+2;
                            break;
                        }
                    }
                }else {
                    id = ids.get(ids.size()-1) + 1;
                }
            }
            cv = new ContentValues();
            cv.put("name",deviceGroupModel.getName());
            cv.put("id",id);
            cv.put("DeviceList",deviceGroupModel.getDeviceList());
            return cv;
        }
    }

    /**
     * Removes the row whose id matches; an unknown id deletes nothing.
     */
    public void deleteGroup(int groupid) {
        db = helper.getWritableDatabase();
        String where = "id=?";
        String[] wherevalue = { String.valueOf(groupid)};
        db.delete(tableName,where,wherevalue);
        db.close();

    }


    /**
     * Rewrites name and DeviceList of the row matching the model's id; the id itself never
     * changes, and no row is added when none matches.
     */
    public void updeviceGroup(DBDeviceGroupModel deviceGroupModel) {
        db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name",deviceGroupModel.getName());
        cv.put("DeviceList",deviceGroupModel.getDeviceList());
        String where = "id=?";
        String[] wherevalue = { String.valueOf(deviceGroupModel.getId())};
        db.update(tableName,cv,where,wherevalue);
        db.close();
    }



    public ArrayList<DBDeviceGroupModel> getAllGroup(){
        db = helper.getReadableDatabase();
        Cursor cursor = db.query(tableName, null, null, null, null, null, null );
        ArrayList<DBDeviceGroupModel> dbGroupModels = new ArrayList<>();
        if(cursor.moveToFirst()){
            do{
                DBDeviceGroupModel deviceGroupModel = new DBDeviceGroupModel();
                // Columns are read by position, so the table must keep id, name and DeviceList as
                // its first three columns in that order.
                deviceGroupModel.setId(cursor.getInt(0));
                deviceGroupModel.setName(cursor.getString(1));
                deviceGroupModel.setDeviceList(cursor.getString(2));
                dbGroupModels.add(deviceGroupModel);
            }while (cursor.moveToNext());
        }
        cursor.close();
        return dbGroupModels;
    }
}
