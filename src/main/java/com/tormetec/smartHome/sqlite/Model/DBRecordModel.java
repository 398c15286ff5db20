package com.tormetec.smartHome.sqlite.Model;

import java.io.Serializable;
import java.util.Date;

/**
 * One weighing of one user, a row of the record table. Weight and bone are in kg, fat, muscle and
 * water in percent, bmr in kcal. Serializable, as it travels in the "model" extra.
 */
public class DBRecordModel implements Serializable {
    private int id;
    private int userid;
    private Date datetime;
    private float weight;
    private float bmi;
    private float bmr;
    private float fat;
    private float bone;
    private float muscle;
    private float water;

    /**
     * A new measurement, before it is stored: id and the body values stay 0.
     */
    public DBRecordModel(int userid, Date datetime, float weight, float bmi) {
        this.userid = userid;
        this.datetime = datetime;
        this.weight = weight;
        this.bmi = bmi;
    }

    /**
     * A stored row, with every column.
     */
    public DBRecordModel(int id, int userid, Date datetime, float weight, float bmi, float bmr,
                         float fat, float bone, float muscle, float water) {
        this(userid, datetime, weight, bmi);
        this.id = id;
        this.bmr = bmr;
        this.fat = fat;
        this.bone = bone;
        this.muscle = muscle;
        this.water = water;
    }

    public int getId() {
        return id;
    }

    public int getUserid() {
        return userid;
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public float getBmi() {
        return bmi;
    }

    public void setBmi(float bmi) {
        this.bmi = bmi;
    }

    public float getBmr() {
        return bmr;
    }

    public void setBmr(float bmr) {
        this.bmr = bmr;
    }

    public float getFat() {
        return fat;
    }

    public void setFat(float fat) {
        this.fat = fat;
    }

    public float getBone() {
        return bone;
    }

    public void setBone(float bone) {
        this.bone = bone;
    }

    public float getMuscle() {
        return muscle;
    }

    public void setMuscle(float muscle) {
        this.muscle = muscle;
    }

    public float getWater() {
        return water;
    }

    public void setWater(float water) {
        this.water = water;
    }
}
