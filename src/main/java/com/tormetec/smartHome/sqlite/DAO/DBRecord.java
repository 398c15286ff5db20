/*
 * Saves, deletes and lists body measurement records per user in the record table. Each method
 * opens its own handle from DBHelper into the shared db field. Reading converts each row back into
 * a DBRecordModel. Because values are truncated when written, a record read back can differ from
 * the one saved, to the tenth and to the second. DBUser.deleteUser also removes these rows by
 * user_id.
 */
package com.tormetec.smartHome.sqlite.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormetec.smartHome.sqlite.DBHelper;
import com.tormetec.smartHome.sqlite.Model.DBRecordModel;

import java.util.ArrayList;
import java.util.Date;

public class DBRecord {
    private final String tableName = "record";
    private DBHelper helper;
    private SQLiteDatabase db;

    public DBRecord(Context context){
        helper = new DBHelper(context);
    }

    // Values are stored as tenths in integer columns, datetime in seconds.
    public void newRecord(DBRecordModel recordModel){
        db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("user_id",recordModel.getUserid());
        // getTime is in milliseconds and integer division drops the rest, e.g. 1500 ms is stored
        // as 1.
        cv.put("datetime",recordModel.getDatetime().getTime()/1000);
        // The int cast truncates toward zero: a weight of 72.36 becomes 723 and is read back as
        // 72.3.
        cv.put("weight",(int)(recordModel.getWeight()*10));
        cv.put("bmi",(int)(recordModel.getBmi()*10));
        cv.put("bmr",(int)(recordModel.getBmr()*10));
        cv.put("fat",(int)(recordModel.getFat()*10));
        cv.put("bone",(int)(recordModel.getBone()*10));
        cv.put("muscle",(int)(recordModel.getMuscle()*10));
        cv.put("water",(int)(recordModel.getWater()*10));

        db.insert(tableName,null,cv);
        db.close();
    }

    /**
     * Removes the record with that id; an unknown id deletes nothing.
     */
    public void deleteRecord(int recordid){
        db = helper.getWritableDatabase();
        String where = "id=?";
        String[] wherevalue = { String.valueOf(recordid)};
        db.delete(tableName,where,wherevalue);
        db.close();

    }
    public ArrayList<DBRecordModel> getUserRecords(int userid){
        db = helper.getWritableDatabase();
        // userid is an int, so joining it into the selection adds no SQL text; a user with no
        // records yields an empty list.
        Cursor cursor = db.query(tableName,null,"user_id = "+userid,null,null,null,null);
        ArrayList<DBRecordModel> dbRecordModels = new ArrayList<>();
        if(cursor.moveToFirst()){
            do{
                // The first column is taken as the record id.
                int id = cursor.getInt(0);
                long datetime = cursor.getInt(cursor.getColumnIndex("datetime"));
                float weight = (float) (cursor.getInt(cursor.getColumnIndex("weight"))/10.0);
                float bmi =(float) (cursor.getInt(cursor.getColumnIndex("bmi"))/10.0);
                float bmr = (float) (cursor.getInt(cursor.getColumnIndex("BMR"))/10.0);
                float fat = (float) (cursor.getInt(cursor.getColumnIndex("fat"))/10.0);
                float bone = (float) (cursor.getInt(cursor.getColumnIndex("bone"))/10.0);
                float muscle = (float)(cursor.getInt(cursor.getColumnIndex("muscle"))/10.0);
                float water = (float)(cursor.getInt(cursor.getColumnIndex("water"))/10.0);
                // Seconds are multiplied back to milliseconds for the Date.
                DBRecordModel dbRecordModel = new DBRecordModel(id,userid,new Date(datetime*1000),weight,bmi,bmr,fat,bone,muscle,water);
                dbRecordModels.add(dbRecordModel);
            }while (cursor.moveToNext());
        }
        cursor.close();
        return dbRecordModels;
    }

}
