/*
 * Serializable user profile record: an id, name, avatar value, gender, birthday string, height,
 * target weight and two display-type settings. The no-argument constructor keeps the field
 * defaults: empty strings, a fixed birthday, height 170, target weight 50 and both types 0. The
 * eight-argument constructor leaves id at 0, and the nine-argument one sets it.
 */
package com.tormetec.smartHome.sqlite.Model;

import java.io.Serializable;

public class DBUserModel implements Serializable {
    private int id;
    //    用户名
    private String name = "";
    //    头像
    private String header = "";
    //    性别
    private int gender = 0;
    /**
     * Kept as a plain string in year-month-day form rather than a date type, so it holds whatever
     * text callers store.
     */
    private String birthday = "1997-01-01";
    //    身高
    private int height = 170;
    //    目标体重
    private int goalsWeight = 50;
    //    时间显示类型
    private int timeDisplayType = 0;
    //    身高体重单位类型
    private int heightWeightType = 0;

    public DBUserModel() {
    }

    /**
     * Sets every field, including id.
     */
    public DBUserModel(int id, String name, String header, int gender, String birthday,
                       int height, int goalsWeight, int timeDisplayType, int heightWeightType) {
        this.id = id;
        this.name = name;
        this.header = header;
        this.gender = gender;
        this.birthday = birthday;
        this.height = height;
        this.goalsWeight = goalsWeight;
        this.timeDisplayType = timeDisplayType;
        this.heightWeightType = heightWeightType;
    }

    /**
     * Same as the nine-argument constructor, except that id stays 0.
     */
    public DBUserModel(String name, String header, int gender, String birthday,
                       int height, int goalsWeight, int timeDisplayType, int heightWeightType) {
        this.name = name;
        this.header = header;
        this.gender = gender;
        this.birthday = birthday;
        this.height = height;
        this.goalsWeight = goalsWeight;
        this.timeDisplayType = timeDisplayType;
        this.heightWeightType = heightWeightType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    /**
     * No format check: any string, including null, is stored.
     */
    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public int getHeight() {
        return height;
    }

    /**
     * No range check: zero or negative values are stored as given.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    public int getGoalsWeight() {
        return goalsWeight;
    }

    /**
     * Like height, stored as given with no range check.
     */
    public void setGoalsWeight(int goalsWeight) {
        this.goalsWeight = goalsWeight;
    }

    public int getTimeDisplayType() {
        return timeDisplayType;
    }

    public void setTimeDisplayType(int timeDisplayType) {
        this.timeDisplayType = timeDisplayType;
    }

    public int getHeightWeightType() {
        return heightWeightType;
    }

    public void setHeightWeightType(int heightWeightType) {
        this.heightWeightType = heightWeightType;
    }
}
