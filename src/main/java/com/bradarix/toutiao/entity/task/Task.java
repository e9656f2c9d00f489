/*
 * Gson model of a task with its name, description, option, target code, status and reward. The
 * tens digit of goType picks the target area, so 23 gives 2, the video area.
 */
package com.bradarix.toutiao.entity.task;

import com.google.gson.annotations.SerializedName;

public class Task {

    private String name;

    private String desc;

    private Option option;

    // 十位为跳转的目标：1x 头条，2x 视频，3x 邀请/网页/任务，4x 设置/我的
    @SerializedName("go_type")
    private int goType;

    // 0 未完成
    private int status;

    private int reward;

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public Option getOption() {
        return option;
    }

    public int getGoType() {
        return goType;
    }

    public int getStatus() {
        return status;
    }

    public int getReward() {
        return reward;
    }

    /**
     * Holds an option's name and URL, filled from the nested option object.
     */
    public static class Option {

        private String name;

        private String url;

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
