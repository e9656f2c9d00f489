/*
 * Gson model of a news item: name maps by field name, and worth holds the reading reward.
 */
package com.bradarix.toutiao.entity;

import com.google.gson.annotations.SerializedName;

public class News {

    private String name;

    // 阅读奖励
    @SerializedName("worth")
    private int worth;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getWorth() {
        return worth;
    }

    public void setWorth(int worth) {
        this.worth = worth;
    }
}
