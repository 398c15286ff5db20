/*
 * Holds one scheduled light action: a time of day in minutes after midnight, a weekday repeat
 * mask, and the brightness, color and group to apply, plus whether it turns the light on. Two
 * methods read the same minute count. updateDeadDate turns it into the next matching Date in
 * updateDate and re-enables the timer, and getTimeDisplay formats it as HH:mm. The week array
 * drives isOnce and getWeekDisplay, and a mask with no active day counts as a one-shot timer.
 * compareTo returns 0 only when the settings that define the action match, and it ignores id,
 * dates, enabled flag and gradent.
 */
package com.tormetec.smartHome.LightApp.Equipment.Config;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class Timer implements Serializable, Comparable {
    int brightness;
    int color;
    private int groupID = 0xff;
    /**
     * One entry per weekday, read by getWeekDisplay as index 0 for Sunday through 6 for Saturday;
     * an entry of 1 marks that day active.
     */
    private int[] week;
    private boolean isOpenOper;
    /**
     * Minutes after midnight, for example 450 is 07:30.
     */
    private int time;
    /**
     * Next moment the timer fires, recomputed by updateDeadDate and again whenever the timer is
     * re-enabled.
     */
    private Date updateDate = new Date();
    private Date createDate = new Date();
    private boolean isAble = true;
    private int id = 0;
    private String equipID = "";
    private int gradent = 0;


    /**
     * Calls updateDeadDate at once, so a new timer starts enabled and already points at its next
     * occurrence.
     */
    public Timer(int brightness, int color, int groupID, boolean isOpenOper, int time, int[] week) {
        this.brightness = brightness;
        this.color = color;
        this.groupID = groupID;
        this.isOpenOper = isOpenOper;
        this.time = time;
        this.week = week;
        updateDeadDate();
    }

    public Timer(Timer timer) {
        // The week array is shared, not duplicated, so changing an entry through either timer
        // changes both; the two Date fields are shared the same way.
        this.week = timer.week;
        this.groupID = timer.groupID;
        this.isOpenOper = timer.isOpenOper;
        this.time = timer.time;
        this.color = timer.color;
        this.brightness = timer.brightness;
        this.updateDate = timer.updateDate;
        this.createDate = timer.createDate;
        this.isAble = timer.isAble;
        this.id = timer.id;
        this.equipID = timer.equipID;
        this.gradent = timer.gradent;
    }

    /**
     * Returns true when no entry is non-zero; an empty array also counts as once.
     */
    public boolean isOnce() {
        boolean isOnce = true;
        for (int w : this.week
                ) {
            if (w != 0) {
                isOnce = false;
                break;
            }
        }
        return isOnce;
    }

    /**
     * Moves the timer to the next wall-clock occurrence of time. If that hour and minute have
     * already passed today, the day of month is bumped by one, and Calendar's default lenient mode
     * carries an overflow such as day 32 into the next month. Example: at 14:10, time 480 (08:00)
     * gives tomorrow at 08:00, while time 855 (14:15) stays today, as does a time equal to the
     * current minute. Seconds and milliseconds keep the values they had when the Calendar was
     * created.
     */
    public void updateDeadDate() {
        int timerHour = this.time / 60;
        int timerMinute = this.time % 60;
        Calendar calendar = Calendar.getInstance();
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);

        if (timerHour < currentHour) {
            currentDay += 1;
        } else if (timerHour == currentHour) {
            if (timerMinute < currentMinute) {
                currentDay += 1;
            }
        }
        calendar.set(Calendar.DAY_OF_MONTH, currentDay);
        calendar.set(Calendar.HOUR_OF_DAY, timerHour);
        calendar.set(Calendar.MINUTE, timerMinute);
        this.updateDate = calendar.getTime();
        this.isAble = true;
    }

    /**
     * Builds a label from the mask. Days whose entry is 1 are joined in Sunday-first order with a
     * trailing space, giving Once if no entry is 1 and Every day if every entry is 1. For
     * {0,1,0,1,0,0,0} the result is "Monday Wednesday ".
     */
    public String getWeekDisplay() {
        String result = "";
        String[] weekString = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        boolean isOnce = true;
        int count = 0;
        for (int i = 0; i < week.length; i++) {
            if (week[i] == 1) {
                isOnce = false;
                result += weekString[i] + " ";
                count += 1;
            }
        }
        if (isOnce) result = "Once";
        else if (count == week.length) result = "Every day";

        return result;
    }

    /**
     * Zero-pads hour and minute, so time 65 shows as 01:05.
     */
    public String getTimeDisplay() {
        return String.format("%02d", time / 60) + ":" + String.format("%02d", (time % 60));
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

    /**
     * Stores a color temperature in the same color field, offset by 200, so 50 becomes 250 and
     * getColor then returns 250.
     */
    public void setColortemp(int colortemp) {
        this.color = colortemp + 200;
    }

    public int getGroupID() {
        return groupID;
    }

    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }

    public boolean isOpenOper() {
        return isOpenOper;
    }

    public void setIsOpenOper(boolean openOper) {
        isOpenOper = openOper;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int[] getWeek() {
        return week;
    }

    public void setWeek(int[] week) {
        this.week = week;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public boolean isAble() {
        return isAble;
    }

    /**
     * Enabling also recomputes updateDate for the next occurrence, while disabling keeps the old
     * date.
     */
    public void setAble(boolean able) {
        isAble = able;
        if (able) {
            this.updateDeadDate();
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    /**
     * Works only as an equality check: it returns 0 when brightness, color, time, group and week
     * contents all match, and 1 otherwise, never a negative value. A non-Timer argument fails the
     * cast with ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        Timer t = (Timer) another;
        if (t.getBrightness() == this.brightness && t.getColor() == this.color && t.getTime() == this.time && t.getGroupID() == this.groupID && Arrays.equals(t.getWeek(), this.week)) return 0;
        else return 1;
    }
}
