/*
 * Appends leveled log entries to a single file, LogA.log, in a directory that init chooses. init
 * sets the directory, the package name and the timestamp format. Until init has set a directory,
 * every logging call returns without writing. The public v, d, i, w, e and wtf overloads pass a
 * level and a message to writeLogToFile; when a throwable is given, its stack trace text becomes
 * the message or is added after it. writeLogToFile drops entries below the threshold set by
 * setLoggableLevel, formats the entry and hands it to log, which appends it to the file.
 */
package com.bradarix.framework.log;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 日志写入文件
 * <p>
 * 需要权限：android.permission.WRITE_EXTERNAL_STORAGE
 */

public class Log2File {
    public static final String TAG = Log2File.class.getSimpleName();
    /**
     * Values match the android.util.Log priority constants, so either set can be passed to
     * setLoggableLevel.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;
    private final static String logFileName = "LogA.log";
    private static String appName;
    private static DateFormat format;
    private static Map<Integer, String> types = new HashMap<>();

    static {
        types.put(VERBOSE, "VERBOSE");
        types.put(DEBUG, "DEBUG");
        types.put(INFO, "INFO");
        types.put(WARN, "WARN");
        types.put(ERROR, "ERROR");
        types.put(ASSERT, "ASSERT");

    }

    /**
     * Entries whose level is below this are dropped; the default VERBOSE lets all six levels
     * through.
     */
    private static int checkLevel = VERBOSE;
    /**
     * An empty path means file logging is off; init sets it only when the permission is held and
     * the directory exists afterwards.
     */
    private static String logPath = "";

    public static void init(Context context) {
        Log2File.init(context, null);
    }

    public static void init(Context context, String dirPath) {
        // Without the storage permission no directory is set and logging stays off, although the
        // package name and format below are still set.
        int write_log = ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (write_log == PackageManager.PERMISSION_GRANTED) {
            // A null or empty dirPath picks a logs folder in the internal cache when there is no
            // external cache directory, and otherwise one in the external files directory.
            if (TextUtils.isEmpty(dirPath)) {
                if (context.getExternalCacheDir() == null) {
                    dirPath = context.getCacheDir().getPath() + "/logs/";
                } else
                    dirPath = context.getExternalFilesDir("logs").getPath();
            }
            File dir = new File(dirPath);
            // mkdir creates only the last path segment; if the directory still doesn't exist,
            // logPath keeps its previous value.
            if (!dir.exists()) dir.mkdir();
            if (dir.exists()) logPath = dir.getPath();
        }
        appName = context.getPackageName();
        // SimpleDateFormat is not thread-safe; this one is only used inside the synchronized
        // writeLogToFile.
        Log2File.format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    }

    /**
     * Called only from writeLogToFile, which already holds the class lock; Java locks are
     * reentrant, so this does not block.
     */
    private static synchronized void log(String log) {
        if (TextUtils.isEmpty(logPath)) return;

        File f = new File(logPath, logFileName);
        if (!f.exists()) {
            try {
                // A failed create is ignored, and the exists check below then skips the write.
                f.createNewFile();
            } catch (IOException e) {
            }
        }
        if (f.exists()) {
            try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
                long length = raf.length();
                // Seeking to the current length turns each write into an append, so earlier
                // entries are kept.
                raf.seek(length);
                raf.write(log.getBytes("UTF-8"));
            } catch (IOException e) {
                Log.w("OnAppCrashLog2File", e);
            }
        }
    }

    public static void v(String logTag, String msg) {
        Log2File.writeLogToFile(VERBOSE, logTag, msg);
    }

    public static void d(String logTag, String msg) {
        Log2File.writeLogToFile(DEBUG, logTag, msg);
    }

    public static void i(String logTag, String msg) {
        Log2File.writeLogToFile(INFO, logTag, msg);
    }

    public static void w(String logTag, String msg) {
        Log2File.writeLogToFile(WARN, logTag, msg);
    }

    public static void e(String logTag, String msg) {
        Log2File.writeLogToFile(ERROR, logTag, msg);
    }

    public static void wtf(String logTag, String msg) {
        Log2File.writeLogToFile(ASSERT, logTag, msg);
    }

    public static void v(String logTag, Throwable tr) {
        Log2File.writeLogToFile(VERBOSE, logTag, Log.getStackTraceString(tr));
    }

    public static void d(String logTag, Throwable tr) {
        Log2File.writeLogToFile(DEBUG, logTag, Log.getStackTraceString(tr));
    }

    public static void i(String logTag, Throwable tr) {
        Log2File.writeLogToFile(INFO, logTag, Log.getStackTraceString(tr));
    }

    public static void w(String logTag, Throwable tr) {
        Log2File.writeLogToFile(WARN, logTag, Log.getStackTraceString(tr));
    }

    public static void e(String logTag, Throwable tr) {
        Log2File.writeLogToFile(ERROR, logTag, Log.getStackTraceString(tr));
    }

    public static void wtf(String logTag, Throwable tr) {
        Log2File.writeLogToFile(ASSERT, logTag, Log.getStackTraceString(tr));
    }

    public static void v(String logTag, String msg, Throwable tr) {
        Log2File.writeLogToFile(VERBOSE, logTag, msg + "\n" + Log.getStackTraceString(tr));
    }

    public static void d(String logTag, String msg, Throwable tr) {
        Log2File.writeLogToFile(DEBUG, logTag, msg + "\n" + Log.getStackTraceString(tr));
    }

    public static void i(String logTag, String msg, Throwable tr) {
        Log2File.writeLogToFile(INFO, logTag, msg + "\n" + Log.getStackTraceString(tr));
    }

    public static void w(String logTag, String msg, Throwable tr) {
        Log2File.writeLogToFile(WARN, logTag, msg + "\n" + Log.getStackTraceString(tr));
    }

    public static void e(String logTag, String msg, Throwable tr) {
        Log2File.writeLogToFile(ERROR, logTag, msg + "\n" + Log.getStackTraceString(tr));
    }

    public static void wtf(String logTag, String msg, Throwable tr) {
        Log2File.writeLogToFile(ASSERT, logTag, msg + "\n" + Log.getStackTraceString(tr));
    }

    public static void setLoggableLevel(int level) {
        Log2File.checkLevel = level;
    }

    private static synchronized void writeLogToFile(int type, String logTag, String msg) {
        if (TextUtils.isEmpty(logPath)) return;

        if (type >= Log2File.checkLevel) {
            // Each entry is a "--" line followed by the level name, time, package name and message
            // separated by tabs; e.g. calling e with the message timeout while the threshold is
            // VERBOSE writes a line that starts with ERROR and ends with timeout.
            String log = "--\n" + types.get(type) + "\t" + format.format(new Date()) + "\t" + appName + "\t" + msg + "\n";
            Log2File.log(log);
        }
    }
}
