/*
 * Extends the user profile with account data parsed by Gson: master status, invite code, phone,
 * birthday, age, a numeric sex code, and three binding flags. getSexStr turns the sex code into a
 * string resource, and isHasRecommendMeCode derives its answer from hasMaster.
 */
package com.bradarix.toutiao.entity.user;

import android.content.Context;

import cn.belmemex.toutiao.R;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserInfo extends User implements Serializable {

    @SerializedName("has_master")
    private boolean hasMaster;         // 当前用户是否有师傅
    /**
     * age and sex have no annotation, so Gson maps them by their field names.
     */
    private String age;
    /**
     * The code is read by getSexStr: 1 and 2 select their own labels, and any other value,
     * including the default 0, selects setting_six_0.
     */
    private int sex;
    @SerializedName("code")
    private String recommendCode;      // 当前用户的邀请码
    @SerializedName("cell")
    private String phone;          // 手机号码
    @SerializedName("birth")
    private String birthday;       // 生日

    @SerializedName("qq_bind")
    private boolean isBindedQQ;

    @SerializedName("wechat_bind")
    private boolean isBindedVX;

    @SerializedName("alipay_bind")
    private boolean isBindedZFB;

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRecommendCode() {
        return recommendCode;
    }

    public void setRecommendCode(String recommendCode) {
        this.recommendCode = recommendCode;
    }

    /**
     * A null context returns an empty string instead of looking up a resource.
     */
    public String getSexStr(Context context) {
        if (context == null) {
            return "";
        }
        switch (getSex()) {
            case 1:
                return context.getString(R.string.setting_six_1);
            case 2:
                return context.getString(R.string.setting_six_2);
            default:
                return context.getString(R.string.setting_six_0);
        }
    }

    public boolean isHasMaster() {
        return hasMaster;
    }

    public void setHasMaster(boolean hasMaster) {
        this.hasMaster = hasMaster;
    }

    /**
     * There is no separate field for this; it returns the same value as isHasMaster.
     */
    public boolean isHasRecommendMeCode() {
        // 已有师傅即视为已填写邀请码
        return hasMaster;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public boolean isBindedQQ() {
        return isBindedQQ;
    }

    public void setBindedQQ(boolean bindedQQ) {
        isBindedQQ = bindedQQ;
    }

    public boolean isBindedVX() {
        return isBindedVX;
    }

    public void setBindedVX(boolean bindedVX) {
        isBindedVX = bindedVX;
    }

    public boolean isBindedZFB() {
        return isBindedZFB;
    }

    public void setBindedZFB(boolean bindedZFB) {
        isBindedZFB = bindedZFB;
    }
}
