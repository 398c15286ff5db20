/*
 * Persists light timers, one row each, and turns rows back into Timer objects through
 * DBTimerModel.toTimer. Writes store booleans as 1 or 0 and the seven week flags as one packed
 * integer, and the readers reverse both. Rows are found three ways: updateTimer by createDate, one
 * deleteRecord by id, the other by groupID, time and createDate together, so createDate must not
 * change during a timer's life. Every method is synchronized on the instance because all of them
 * share the db field, and DBOLTimer reuses them on another table by replacing tableName.
 */
package com.tormetec.smartHome.sqlite.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormetec.smartHome.LightApp.Equipment.Config.Timer;
import com.tormetec.smartHome.sqlite.DBHelper;
import com.tormetec.smartHome.sqlite.Model.DBTimerModel;

import java.util.ArrayList;
import java.util.Date;

public class DBTimer {
    /**
     * Default table; it is read at each call, so a subclass constructor may replace it.
     */
    protected String tableName = "Timer";
    protected DBHelper helper;
    protected SQLiteDatabase db;

    public DBTimer(Context context) {
        helper = new DBHelper(context);
    }

    /**
     * Returns the new row id from insert, which is -1 when the insert fails.
     */
    public synchronized long newTimer(DBTimerModel timerModel) {
        db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("isOpenOper",timerModel.isOpenOper()?1:0);
        cv.put("time",timerModel.getTime());
        cv.put("groupID",timerModel.getGroupID());
        cv.put("color",timerModel.getColor());
        cv.put("brightness",timerModel.getBrightness());
        cv.put("isAble",timerModel.isAble()?1:0);
        cv.put("gradent",timerModel.getGradent());
        cv.put("equipID",timerModel.getEquipID());
        // Dates are stored as millisecond longs; createDate is the key that updateTimer and
        // deleteRecord(Timer) match on later.
        cv.put("createDate",timerModel.getCreateDate().getTime());
        cv.put("updateDate",timerModel.getUpdateDate().getTime());
        cv.put("week",arrayToInt(timerModel.getWeek()));
        long id=db.insert(tableName,null,cv);
        db.close();
        return id;

    }

    /**
     * Leaves equipID and createDate untouched and finds the row by createDate, so every row
     * sharing that createDate is overwritten.
     */
    public synchronized void updateTimer(DBTimerModel timerModel) {
        db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("isOpenOper",timerModel.isOpenOper()?1:0);
        cv.put("time",timerModel.getTime());
        cv.put("groupID",timerModel.getGroupID());
        cv.put("color",timerModel.getColor());
        cv.put("brightness",timerModel.getBrightness());
        cv.put("isAble",timerModel.isAble()?1:0);
        cv.put("gradent",timerModel.getGradent());
        cv.put("updateDate",timerModel.getUpdateDate().getTime());
        cv.put("week",arrayToInt(timerModel.getWeek()));

        String where = "createDate=?";
        String[] wherevalue = { String.valueOf(timerModel.getCreateDate().getTime())};
        db.update(tableName,cv,where,wherevalue);
        db.close();
    }

    /**
     * Removes by row id; an unknown id deletes nothing.
     */
    public synchronized void deleteRecord(int recordid) {
        db = helper.getWritableDatabase();
        String where = "id=?";
        String[] wherevalue = { String.valueOf(recordid)};
        db.delete(tableName,where,wherevalue);
        db.close();

    }

    /**
     * All three values must match, so a timer whose time or group was changed in memory no longer
     * finds its row.
     */
    public synchronized void deleteRecord(Timer timer) {
        db = helper.getWritableDatabase();
        String where = "groupID=? and time=? and createDate=?";
        String[] wherevalue = { String.valueOf(timer.getGroupID()),String.valueOf(timer.getTime()),String.valueOf(timer.getCreateDate().getTime())};
        db.delete(tableName,where,wherevalue);
        db.close();

    }

    /**
     * Only rows with groupID 255 for this equipment are returned; timers under other groups need
     * getUserAllTimer or getUserTimer(int).
     */
    public synchronized ArrayList<Timer> getUserTimer(String equipID){
        db = helper.getReadableDatabase();
        Cursor cursor = db.query(tableName,null,"equipID = ? and groupID = 255",new String[]{String.valueOf(equipID)},null,null,null);
        ArrayList<Timer> timers = new ArrayList<>();
        if(cursor.moveToFirst()){
            do{
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                int groupID = cursor.getInt(cursor.getColumnIndex("groupID"));
                int time = cursor.getInt(cursor.getColumnIndex("time"));
                int isOpenOper = cursor.getInt(cursor.getColumnIndex("isOpenOper"));
                int color = cursor.getInt(cursor.getColumnIndex("color"));
                int brightness = cursor.getInt(cursor.getColumnIndex("brightness"));
                int isAble = cursor.getInt(cursor.getColumnIndex("isAble"));
                int gradent = cursor.getInt(cursor.getColumnIndex("gradent"));
                int week = cursor.getInt(cursor.getColumnIndex("week"));
                long createDate = cursor.getLong(cursor.getColumnIndex("createDate"));
                long updateDate = cursor.getLong(cursor.getColumnIndex("updateDate"));

                // A stored 1 maps to true and any other value to false; week is unpacked into
                // seven flags before the model is built.
                DBTimerModel timerModel = new DBTimerModel(brightness,color,equipID,gradent,groupID,id,isAble==1?true:false,isOpenOper==1?true:false,time,new Date(updateDate),IntToArray(week));
                timerModel.setCreateDate(new Date(createDate));
                timers.add(timerModel.toTimer());
            }while (cursor.moveToNext());
        }
        cursor.close();
        return timers;
    }


    /**
     * Same row conversion as getUserTimer(String), but without the groupID filter.
     */
    public synchronized ArrayList<Timer> getUserAllTimer(String equipID){
        db = helper.getReadableDatabase();
        Cursor cursor = db.query(tableName,null,"equipID = ?",new String[]{String.valueOf(equipID)},null,null,null);
        ArrayList<Timer> timers = new ArrayList<>();
        if(cursor.moveToFirst()){
            do{
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                int groupID = cursor.getInt(cursor.getColumnIndex("groupID"));
                int time = cursor.getInt(cursor.getColumnIndex("time"));
                int isOpenOper = cursor.getInt(cursor.getColumnIndex("isOpenOper"));
                int color = cursor.getInt(cursor.getColumnIndex("color"));
                int brightness = cursor.getInt(cursor.getColumnIndex("brightness"));
                int isAble = cursor.getInt(cursor.getColumnIndex("isAble"));
                int gradent = cursor.getInt(cursor.getColumnIndex("gradent"));
                int week = cursor.getInt(cursor.getColumnIndex("week"));
                long createDate = cursor.getLong(cursor.getColumnIndex("createDate"));
                long updateDate = cursor.getLong(cursor.getColumnIndex("updateDate"));

                DBTimerModel timerModel = new DBTimerModel(brightness,color,equipID,gradent,groupID,id,isAble==1?true:false,isOpenOper==1?true:false,time,new Date(updateDate),IntToArray(week));
                timerModel.setCreateDate(new Date(createDate));
                timers.add(timerModel.toTimer());
            }while (cursor.moveToNext());
        }
        cursor.close();
        return timers;
    }

    public synchronized ArrayList<Timer> getUserTimer(int groupID){
        db = helper.getReadableDatabase();
        // Grouping by createDate returns one row per createDate value, so timers sharing a
        // createDate come back once; groupID is an int, so joining it adds no SQL text.
        Cursor cursor = db.query(tableName,null,"groupID = "+groupID,null,"createDate",null,null);
        ArrayList<Timer> timers = new ArrayList<>();
        if(cursor.moveToFirst()){
            do{
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                int time = cursor.getInt(cursor.getColumnIndex("time"));
                int isOpenOper = cursor.getInt(cursor.getColumnIndex("isOpenOper"));
                int color = cursor.getInt(cursor.getColumnIndex("color"));
                int brightness = cursor.getInt(cursor.getColumnIndex("brightness"));
                int isAble = cursor.getInt(cursor.getColumnIndex("isAble"));
                int gradent = cursor.getInt(cursor.getColumnIndex("gradent"));
                int week = cursor.getInt(cursor.getColumnIndex("week"));
                // equipID comes from the row here, since this overload filters by group only.
                String equipID = cursor.getString(cursor.getColumnIndex("equipID"));
                long createDate = cursor.getLong(cursor.getColumnIndex("createDate"));
                long updateDate = cursor.getLong(cursor.getColumnIndex("updateDate"));
                DBTimerModel timerModel = new DBTimerModel(brightness,color,equipID,gradent,groupID,id,isAble==1?true:false,isOpenOper==1?true:false,time,new Date(updateDate),IntToArray(week));
                timerModel.setCreateDate(new Date(createDate));
                timers.add(timerModel.toTimer());
            }while (cursor.moveToNext());
        }
        cursor.close();
        return timers;
    }
    // Packs the week flags into decimal digits, first day as the lowest digit.
    private int arrayToInt(int[] array){
        int result=0;
        for (int i=0;i<array.length;i++){
            // Math.pow gives a double, and += casts the sum back to int; e.g. {1,0,1,0,0,0,1}
            // gives 1+100+1000000 = 1000101. Each flag must stay within 0..9, as 10 or more would
            // carry into the next day's digit.
            result+=array[i]*Math.pow(10,i);
        }
        return result;
    }
    // Unpacks the seven decimal digits written by arrayToInt.
    private int[] IntToArray(int num){
        int[] result=new int[7];
        for (int i=0;i<7;i++){
            // Divides by 10^i and keeps the last digit, e.g. 1000101 yields 1,0,1,0,0,0,1; only
            // seven digits are read, so any entries past the seventh are lost.
            result[i]=(int)(num/Math.pow(10,i)%10);
        }
        return result;
    }
}
