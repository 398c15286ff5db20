/*
 * Timer record for storage, copied field by field to and from the Timer config class. The Timer
 * constructor takes the core fields, and toTimer applies the rest, including both dates, through
 * setters. groupID defaults to 255.
 */
package com.tormetec.smartHome.sqlite.Model;

import com.tormetec.smartHome.LightApp.Equipment.Config.Timer;

import java.util.Date;

public class DBTimerModel {
    int brightness;
    int color;
    String equipID = "";//设备mac 或者did
    int gradent = 0; //渐变
    int groupID = 255;
    int id;
    boolean isAble;
    boolean isOpenOper;
    int time;
    /**
     * Both dates default to the time this object is built. The 11-argument constructor replaces
     * only updateDate.
     */
    Date updateDate = new Date();
    Date createDate = new Date();
    /**
     * setWeek and the 11-argument constructor store the caller's array reference, so later changes
     * to that array show here.
     */
    int week[];


    public DBTimerModel() {
    }

    /**
     * createDate is not a parameter, so it keeps the time of construction.
     */
    public DBTimerModel(int brightness, int color, String equipID, int gradent, int groupID, int id, boolean isAble, boolean isOpenOper, int time, Date updateDate, int[] week) {
        this.brightness = brightness;
        this.color = color;
        this.equipID = equipID;
        this.gradent = gradent;
        this.groupID = groupID;
        this.id = id;
        this.isAble = isAble;
        this.isOpenOper = isOpenOper;
        this.time = time;
        this.updateDate = updateDate;
        this.week = week;
    }

    /**
     * Copies every field, including createDate. A null date from the timer replaces the default.
     */
    public DBTimerModel(Timer timer) {
        this.brightness = timer.getBrightness();
        this.color = timer.getColor();
        this.equipID = timer.getEquipID();
        this.gradent = timer.getGradent();
        this.groupID = timer.getGroupID();
        this.id = timer.getId();
        this.isAble = timer.isAble();
        this.isOpenOper = timer.isOpenOper();
        this.time = timer.getTime();
        this.updateDate = timer.getUpdateDate();
        this.createDate = timer.getCreateDate();
        this.week = timer.getWeek();
    }

    public Timer toTimer() {
        // Takes brightness, color, groupID, isOpenOper, time and week; the setters below apply the
        // remaining fields.
        Timer timer = new Timer(this.brightness, this.color, this.groupID, this.isOpenOper, this.time, this.week);
        timer.setEquipID(this.equipID);
        timer.setGradent(this.gradent);
        timer.setId(this.id);
        timer.setAble(this.isAble);
        timer.setUpdateDate(this.updateDate);
        timer.setCreateDate(this.createDate);
        return timer;
    }

    public int[] getWeek() {
        return week;
    }

    public void setWeek(int[] week) {
        this.week = week;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getEquipID() {
        return equipID;
    }

    public void setEquipID(String equipID) {
        this.equipID = equipID;
    }

    public int getGradent() {
        return gradent;
    }

    public void setGradent(int gradent) {
        this.gradent = gradent;
    }

    public int getGroupID() {
        return groupID;
    }

    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAble() {
        return isAble;
    }

    /**
     * Uses the setIsAble form, while toTimer calls setAble on Timer.
     */
    public void setIsAble(boolean isAble) {
        this.isAble = isAble;
    }

    public boolean isOpenOper() {
        return isOpenOper;
    }

    public void setIsOpenOper(boolean isOpenOper) {
        this.isOpenOper = isOpenOper;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    /**
     * Returns the stored Date object itself, so a caller that changes it changes this record.
     */
    public Date getUpdateDate() {
        return updateDate;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

}
