/*
 * Appends each crash's stack trace to ALog.log in a log directory, but only when
 * WRITE_EXTERNAL_STORAGE is granted. It always returns true, so the restart handler still shows
 * its toast.
 */
package com.bradarix.framework.appcrash;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 将异常堆栈追加写入日志文件ALog.log，协助定位异常
 */
public class OnAppCrashLog2FileCallBack implements IOnAppCrashCallBack {
    private String logPath;
    private final String logFileName = "ALog.log";

    /**
     * @param logPath 日志目录，为空时使用应用缓存下的logs目录
     */
    public OnAppCrashLog2FileCallBack(String logPath) {
        this.logPath = logPath;
    }

    @Override
    public boolean handleException(Context appContext, Throwable ex) {
        //仅在有写存储权限时保存日志
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // The default directory is stored in the field, so later crashes reuse it.
            if (TextUtils.isEmpty(logPath)) {
                if (appContext.getExternalCacheDir() == null) {
                    logPath = appContext.getCacheDir().getPath() + "/logs/";
                } else {
                    logPath = appContext.getExternalFilesDir("logs").getPath() + "/";
                }
            }
            File dir = new File(logPath);
            if (!dir.exists()) {
                // mkdir creates only the last path level, which is why existence is checked again
                // below.
                dir.mkdir();
            }
            if (dir.exists()) {
                File file = new File(logPath + logFileName);
                if (!file.exists()) { //新增文件
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                    }
                }
                if (file.exists()) {
                    // The try-with-resources closes the file even when writing fails.
                    try (RandomAccessFile randomFile = new RandomAccessFile(logPath + logFileName, "rw")) {
                        long fileLength = randomFile.length();
                        // Seeking to the current length appends, keeping earlier traces in the
                        // file.
                        randomFile.seek(fileLength);
                        randomFile.write(Log.getStackTraceString(ex).getBytes("UTF-8"));
                    } catch (IOException e) {
                        Log.w("OnAppCrashLog2File", e);
                    }
                }
            }
        }
        return true;
    }
}
