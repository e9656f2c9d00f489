/*
 * Gson model of one withdrawal, read through getters: the channel type, coins spent (JSON cost),
 * amount (JSON amount), result, description and time.
 */
package com.bradarix.toutiao.entity.mall;

import com.google.gson.annotations.SerializedName;

public class Order {

    // 1 支付宝提现，其它 微信提现
    private int type;

    // 花费金币
    @SerializedName("cost")
    private int count;

    // 提现金额
    @SerializedName("amount")
    private double money;

    /**
     * The success flag from JSON success.
     */
    @SerializedName("success")
    private boolean isSuccess;

    private String desc;

    // 秒
    private long timestamp;

    public int getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    public double getMoney() {
        return money;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public String getDesc() {
        return desc;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
