/*
 * Gson model of one coin record, with its description, a type where 1 marks income, the coins from
 * JSON coin, and a time.
 */
package com.bradarix.toutiao.entity.user;

import com.google.gson.annotations.SerializedName;

public class IncomeDetails {

    private String desc;

    // 1 收入，其它 支出
    private int type;

    @SerializedName("coin")
    private int count;

    // 秒
    private long timestamp;

    public String getDesc() {
        return desc;
    }

    public int getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
