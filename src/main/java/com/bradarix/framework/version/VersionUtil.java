/*
 * Downloads an APK through the system DownloadManager and, when that download finishes
 * successfully, opens the package installer on the file. The shorter doDownLoadNewVersion
 * overloads fill in defaults (the app's label as the file name, mobile data allowed) and delegate
 * to the five-argument form. That form builds the request, chooses a destination, enqueues the
 * download and registers a one-shot receiver for ACTION_DOWNLOAD_COMPLETE. The receiver resolves
 * the file through getDownLoadNewVersionAPKPath and passes it to updateAPPVersion. The download ID
 * stays inside the receiver, and every overload returns -1.
 */
package com.bradarix.framework.version;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class VersionUtil {

    /**
     * appFilePath = "file:///mnt/sdcard/Download/"
     * 版本更新
     */
    public static void updateAPPVersion(Context context, String appFilePath) {
        VersionUtil.updateAPPVersion(context, Uri.parse(appFilePath));
    }

    /**
     * appFileUri = Uri.parse(file:///mnt/sdcard/Download/)
     * 版本更新
     */
    public static void updateAPPVersion(Context context, Uri appFileUri) {
        // ACTION_VIEW with the APK MIME type asks the system to open the file with the package
        // installer.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(appFileUri, "application/vnd.android.package-archive");
        // Required because this is also called with the broadcast receiver's context, which is not
        // an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 下载到
     * Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
     */
    public static long doDownLoadNewVersion(Context context, String downloadUrl) {
        // An empty path selects the public Downloads branch below.
        String downLoadedFilePath = "";
        // The file is named after the app's display label, so a label "Demo" gives "Demo.apk".
        return VersionUtil.doDownLoadNewVersion(context, downloadUrl, downLoadedFilePath, context.getApplicationInfo().loadLabel(context.getApplicationContext().getPackageManager()).toString(), true);
    }

    public static long doDownLoadNewVersion(Context context, String downloadUrl, String downLoadedFilePath) {
        return VersionUtil.doDownLoadNewVersion(context, downloadUrl, downLoadedFilePath, context.getApplicationInfo().loadLabel(context.getApplicationContext().getPackageManager()).toString(), true);
    }

    public static long doDownLoadNewVersion(Context context, String downloadUrl, String downLoadedFilePath, boolean isUsed_NETWORK_MOBILE) {
        return VersionUtil.doDownLoadNewVersion(context, downloadUrl, downLoadedFilePath, context.getApplicationInfo().loadLabel(context.getApplicationContext().getPackageManager()).toString(), isUsed_NETWORK_MOBILE);
    }

    /**
     * Apk下载
     *
     * @param downloadUrl            文件Url
     * @param downLoadedFilePath     下载后文件保存的路径, 例如:Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/";
     * @param appName                下载后文件保存的名称, 不含".apk"
     * @param isUsed_NETWORK_MOBILE  是否开启手机网络下载
     * @return 始终为-1
     */
    public static long doDownLoadNewVersion(Context context, String downloadUrl, String downLoadedFilePath, String appName, boolean isUsed_NETWORK_MOBILE) {
        // The application context is used for the service and the receiver so the registration is
        // not tied to the caller's lifetime.
        Context appContext = context.getApplicationContext();
        // A null URL is logged and nothing is enqueued or registered.
        if (downloadUrl == null) {
            Log.w("VersionUtil", "downFileUri is null");
            return -1;
        }
        //获取下载管理服务的引用
        DownloadManager downloadManager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));

        // Mobile and Wi-Fi flags are OR-ed so either network can carry the download.
        if (isUsed_NETWORK_MOBILE) {
            // 手机网络和Wifi网络下均可下载
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        } else {
            // Wifi网络下的下载
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        }

        // There are three destination cases: an empty path goes to the public Downloads directory;
        // a path ending in ".apk" is parsed as a full URI string; anything else is treated as a
        // filesystem path.
        if (TextUtils.isEmpty(downLoadedFilePath)) {
            // 未设置路径, 自动放置到下载目录
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, appName + ".apk");
        } else if (downLoadedFilePath.endsWith(".apk")) {
            // 说明是路径和文件名, 例如:
            // downLoadedFilePath = "file:///mnt/sdcard/Download/xxyy.apk"
            request.setDestinationUri(Uri.parse(downLoadedFilePath));
        } else {
            String downLoadedFileName;

            // 处理downLoadedFilePath
            File downLoadedFilePathFile = new File(downLoadedFilePath);
            // For an existing directory "/sdcard/Update" and appName "Demo", the name becomes
            // "/sdcard/Update/Demo.apk". Otherwise the given path is dropped and only "Demo.apk"
            // is kept.
            if (downLoadedFilePathFile.isDirectory()) {
                downLoadedFileName = downLoadedFilePathFile.getAbsolutePath() + "/" + appName + ".apk";
            } else {
                downLoadedFileName = appName + ".apk";
            }

            /**
             * context.getExternalFilesDir(type)
             * 获取SDCard中的Android/data/[包名]/files/下的[type]指定的目录
             * type如果没有指定, 则默认在Android/data/[包名]/files/目录下创建
             */
            if (downLoadedFilePathFile.isDirectory()) {
                request.setDestinationUri(Uri.fromFile(new File(downLoadedFileName)));
            } else {
                // A path that is not an existing directory, including one that does not exist,
                // lands here, and its text is discarded.
                request.setDestinationInExternalFilesDir(appContext, null, downLoadedFileName);
            }
        }

        request.setMimeType("application/vnd.android.package-archive");

        // The ID is final so the anonymous receiver can capture it and ignore other downloads.
        final long downId = downloadManager.enqueue(request);

        // 注册广播接收者，监听下载状态
        appContext.registerReceiver(new BroadcastReceiver() {
                                        @Override
                                        public void onReceive(Context context, Intent intent) {
                                            // Completion broadcasts for other downloads return
                                            // early; a missing extra reads as 0.
                                            long id = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                                            if (id != downId)
                                                return;
                                            // Unregistering on the matching broadcast makes the
                                            // receiver act at most once for this download.
                                            appContext.unregisterReceiver(this);
                                            String filePath = getDownLoadNewVersionAPKPath(context, id);
                                            // A null path, meaning the download did not succeed,
                                            // skips the installer.
                                            if (filePath != null) updateAPPVersion(context, Uri.parse(filePath));
                                        }
                                    }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        );
        return -1;
    }

    /**
     * 获取APK保存路径
     *
     * @param context           上下文
     * @param downloadManagerId 下载Id
     * @return 下载成功时为文件的本地Uri, 否则为null
     */
    public static String getDownLoadNewVersionAPKPath(Context context, long downloadManagerId) {
        // Returns null when the cursor is null, has no row for the ID, or its status is not
        // STATUS_SUCCESSFUL.
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadManagerId);
        Cursor cur = downloadManager.query(query);
        String downFilePath = null;
        if (cur != null) {
            int columnIndex = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (cur.moveToFirst() && cur.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_TITLE));
                // COLUMN_LOCAL_URI holds a URI string, which updateAPPVersion parses back into a
                // Uri.
                downFilePath = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            }
            cur.close();
        }
        return downFilePath;
    }

}
