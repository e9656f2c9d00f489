/*
 * Serializable, Gson-mapped user profile holding a name, an avatar and three integer income
 * counters. @SerializedName maps JSON keys that differ from the field names; name has no
 * annotation, so it maps by its field name. UserInfo extends this class with account details.
 */
package com.bradarix.toutiao.entity.user;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class User implements Serializable {

    /**
     * With no annotation, Gson reads this field from the JSON key "name".
     */
    private String name;

    @SerializedName("icon")
    private String headerImg;

    // 累计收入 历史累计收入
    @SerializedName("income_total")
    private int incomeTotal;

    // 可提现余额 当前金额
    @SerializedName("income_remaining")
    private int incomeSurplus;

    // 今日收益
    @SerializedName("income_today")
    private int incomeToday;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeaderImg() {
        return headerImg;
    }

    public void setHeaderImg(String headerImg) {
        this.headerImg = headerImg;
    }

    public int getIncomeTotal() {
        return incomeTotal;
    }

    public void setIncomeTotal(int incomeTotal) {
        this.incomeTotal = incomeTotal;
    }

    public int getIncomeSurplus() {
        return incomeSurplus;
    }

    public void setIncomeSurplus(int incomeSurplus) {
        this.incomeSurplus = incomeSurplus;
    }

    public int getIncomeToday() {
        return incomeToday;
    }

    public void setIncomeToday(int incomeToday) {
        this.incomeToday = incomeToday;
    }
}
