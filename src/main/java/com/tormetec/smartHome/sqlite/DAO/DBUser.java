/*
 * Stores user profiles in the user table, with each profile's measurements held in DBRecord's
 * record table under user_id. newUser inserts and then reads the new id back into the given model.
 * deleteUser removes the profile together with its records, and getAllUser maps rows back by
 * column position. Each method opens its own handle from DBHelper into the shared db field.
 */
package com.tormetec.smartHome.sqlite.DAO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tormetec.smartHome.sqlite.DBHelper;
import com.tormetec.smartHome.sqlite.Model.DBUserModel;

import java.util.ArrayList;

public class DBUser {
    private final String tableName = "user";
    private DBHelper helper;
    private SQLiteDatabase db;

    public DBUser(Context context){
        helper = new DBHelper(context);
    }

    /**
     * Returns the same model object it was given, with its id set from the table afterwards.
     */
    public DBUserModel newUser(DBUserModel userModel){
        db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name",userModel.getName());
        cv.put("gender",userModel.getGender());
        cv.put("birthday",userModel.getBirthday());
        cv.put("height",userModel.getHeight());
        cv.put("goals_weight",userModel.getGoalsWeight());
        cv.put("time_display_type",userModel.getTimeDisplayType());
        cv.put("height_weight_type",userModel.getHeightWeightType());
        cv.put("header",userModel.getHeader());

        db.insert(tableName,null,cv);
        // the last row is taken as the newly inserted user
        Cursor cursor = db.query(tableName, null, null, null, null, null, null );
        // moveToLast fails only on an empty table, in which case the model keeps the id it came
        // with.
        if(cursor.moveToLast()){
            userModel.setId(cursor.getInt(0));
            Log.i("id",String.valueOf(userModel.getId()));
        }
        cursor.close();
        db.close();
        return userModel;
    }

    public void deleteUser(int userid){
        db = helper.getWritableDatabase();
        String where = "id=?";
        String[] wherevalue = { String.valueOf(userid)};
        // The user row goes first and its records second, on the same open handle; the where value
        // array is reused because both deletions key on the same id.
        db.delete(tableName,where,wherevalue);

        where = "user_id=?";
        db.delete("record",where,wherevalue);

        db.close();

    }
    /**
     * Overwrites every profile column of the row with the model's id; no row is added when none
     * matches.
     */
    public void updateUser(DBUserModel userModel){
        db = helper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name",userModel.getName());
        cv.put("gender",userModel.getGender());
        cv.put("birthday",userModel.getBirthday());
        cv.put("height",userModel.getHeight());
        cv.put("goals_weight",userModel.getGoalsWeight());
        cv.put("time_display_type",userModel.getTimeDisplayType());
        cv.put("height_weight_type",userModel.getHeightWeightType());
        cv.put("header",userModel.getHeader());

        String where = "id=?";
        String[] wherevalue = { String.valueOf(userModel.getId())};
        db.update(tableName,cv,where,wherevalue);
        db.close();
    }

    public ArrayList<DBUserModel> getAllUser(){
        db = helper.getWritableDatabase();
        Cursor cursor = db.query(tableName, null, null, null, null, null, null );
        ArrayList<DBUserModel> dbUserModels = new ArrayList<>();
        if(cursor.moveToFirst()){
            do{
                DBUserModel userModel = new DBUserModel();
                // Columns are read by position, so the table must keep id, name, gender, birthday,
                // height, goals_weight, time_display_type, height_weight_type and header in that
                // order.
                userModel.setId(cursor.getInt(0));
                userModel.setName(cursor.getString(1));
                userModel.setGender(cursor.getInt(2));
                userModel.setBirthday(cursor.getString(3));
                userModel.setHeight(cursor.getInt(4));
                userModel.setGoalsWeight(cursor.getInt(5));
                userModel.setTimeDisplayType(cursor.getInt(6));
                userModel.setHeightWeightType(cursor.getInt(7));
                userModel.setHeader(cursor.getString(8));
                dbUserModels.add(userModel);
            }while (cursor.moveToNext());
        }
        cursor.close();

        return dbUserModels;
    }
}
