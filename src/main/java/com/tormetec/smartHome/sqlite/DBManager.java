/*
 * Wraps one writable handle to the info table of DBHelper's database as a process-wide singleton.
 * Init must run with a Context before any other call, since every method uses the db field it
 * opens, and closeDB releases that handle. Rows are added and removed with insert and delete, and
 * read back as Equip objects filled column by column.
 */
package com.tormetec.smartHome.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tormetec.smartHome.WeighScale.Equip;

import java.util.ArrayList;

public class DBManager {
    private SQLiteDatabase db;
    private DBHelper helper;
    public void Init(Context context){
        helper = new DBHelper(context);
        // getWritableDatabase需要已初始化的context
        db = helper.getWritableDatabase();
    }

    private static DBManager dbManager;
    public static DBManager getInstance(){
        // The instance is created lazily on the first call, before Init has run, so getInstance
        // alone leaves db null.
        if (dbManager == null){
            dbManager = new DBManager();
        }
        return dbManager;
    }
    // 增加一条记录
    public void add(String name, int type, String mac) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("type", type);
        cv.put("mac", mac);
        db.insert("info", null, cv);
    }
    // 删除一条记录
    public void delData(Integer id) {
        String whereClause = new String("_id=?");
        String[] whereArgs = { String.valueOf(id) };
        // Removes only the row whose _id matches; an id with no row deletes nothing.
        db.delete("info", whereClause, whereArgs);
    }
    // 清除数据表
    public void clearData() {
        // This goes through ExecSQL, so a failure is logged and not thrown to the caller.
        ExecSQL("DELETE FROM info");
    }
    // 按名称查询记录,返回ArrayList<Equip>
    public ArrayList<Equip> searchData(String keys) {
        String sql = "SELECT * FROM info WHERE name =?";
        // String.valueOf turns a null key into the text "null", so a null search matches only a
        // row with that literal name.
        return ExecSQLForEquips(sql, new String[]{ String.valueOf(keys) });
    }
    // 查询所有数据
    public ArrayList<Equip> searchAllData() {
        String sql = "SELECT * FROM info";
        return ExecSQLForEquips(sql, null);
    }

    // 数据更新
    public void updateData(String newValues, String keys) {
        // Sets _id to newValues on every row whose name equals keys. A failure, such as a
        // duplicate _id, is only logged by ExecSQL.
        String sql = "UPDATE info SET  _id=? WHERE name =?";
        ExecSQL(sql, String.valueOf(newValues), String.valueOf(keys));
    }
    // 将查询结果转换为Equip列表
    private ArrayList<Equip> ExecSQLForEquips(String sql, String[] selectionArgs) {
        ArrayList<Equip> list = new ArrayList<Equip>();
        Cursor c = ExecSQLForCursor(sql, selectionArgs);
        // An empty result skips the loop and returns an empty list. The cursor is closed once the
        // loop finishes.
        while (c.moveToNext()) {
            Equip info = new Equip();
            info._id = c.getInt(c
                    .getColumnIndex("_id"));
            info._name = c.getString(c
                    .getColumnIndex("name"));
            info._equipType = c.getInt(c
                    .getColumnIndex("type"));
            info._mac = c.getString(c
                    .getColumnIndex("mac"));
            list.add(info);
        }
        c.close();
        return list;
    }
    /**
     * 执行Sql 语句.
     */
    private void ExecSQL(String sql, Object... bindArgs) {
        try {
            db.execSQL(sql, bindArgs);
            Log.i("execSql: ", sql);
        } catch (Exception e) {
            Log.e("ExecSQL Exception", e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * 获得Cousor 的反馈
     */
    private Cursor ExecSQLForCursor(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }

    /**
     * 关闭数据库
     */
    public void closeDB() {
        // After this, calls on the held db fail until Init opens a new handle.
        db.close();
    }
}
