/*
 * Gson model of an update-check reply, read through getters. It holds whether a newer version
 * exists, its name, a note, the download URL and whether updating is forced.
 */
package com.bradarix.toutiao.entity;

import com.google.gson.annotations.SerializedName;

public class Version {

    @SerializedName("has_new")
    private boolean hasNew;

    @SerializedName("new_version")
    private String newVersion;

    private String note;

    @SerializedName("download_url")
    private String downloadUrl;

    // 强制更新
    @SerializedName("force_update")
    private boolean forceUpdate;

    public boolean isHasNew() {
        return hasNew;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public String getNote() {
        return note;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }
}
