/*
 * Gson-mapped record of one check-in entry: its date text, whether it was signed, and its reward.
 * getDate_ parses the text as yyyy-MM-dd and returns the current time when parsing throws
 * ParseException.
 */
package com.bradarix.toutiao.entity.task;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CheckIn {

    @SerializedName("date")
    private String date;

    @SerializedName("signed")
    private boolean isCheckIn;

    @SerializedName("reward")
    private int money;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isCheckIn() {
        return isCheckIn;
    }

    public void setCheckIn(boolean checkIn) {
        isCheckIn = checkIn;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public Date getDate_() {
        Date date;
        try {
            // A new SimpleDateFormat is created on each call, so no formatter state is shared
            // between calls.
            date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).parse(getDate());
        } catch (ParseException e) {
            // Unparseable text yields the current moment, so a bad value reads as now.
            date = new Date();
        }
        return date;
    }
}
