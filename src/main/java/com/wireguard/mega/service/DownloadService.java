/*
 * Downloads an APK named by an intent extra into the public Downloads folder, showing a progress
 * notification while bytes arrive. When the copy ends, the same notification id is reused for a
 * notification whose tap opens a chooser to install the file through a FileProvider content URI.
 * IntentService runs onHandleIntent on a worker thread, so queued downloads run one after another.
 * Any exception logs the message and removes the notification.
 */
package com.wireguard.mega.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends IntentService {

    private static final String TAG = "DownloadService";
    /**
     * Callers put the download URL under this key; an intent without it does nothing.
     */
    public static final String EXTRA_APK_URL = "apk_url";

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String apkUrl = intent.getStringExtra(EXTRA_APK_URL);
        if (apkUrl != null) {
            downloadAndInstallApk(apkUrl);
        }
    }

    private static final String CHANNEL_ID = "download_channel";
    private static final String CHANNEL_NAME = "Download_Channel";
    /**
     * One id serves both the progress and the finished notification, so each notify replaces the
     * previous one.
     */
    private static final int NOTIFICATION_ID = 123;

    private void downloadAndInstallApk(String apkUrl) {
        try {
            URL url = new URL(apkUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // Length in bytes from the response, or -1 when unknown; used only for the percentage
            // below.
            int fileSize = connection.getContentLength();
            InputStream input = new BufferedInputStream(url.openStream());

            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // A fixed name, so each download truncates and overwrites the previous file.
            File outputFile = new File(downloadDir, "rd_tmp.apk");
            FileOutputStream output = new FileOutputStream(outputFile);

            byte data[] = new byte[1024];
            long total = 0;
            int count;

            // 获取NotificationManager
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder =null ;
            // Reads up to 1024 bytes per pass, and read returns -1 only at end of stream; a
            // notification is posted on every pass before the chunk is written.
            while ((count = input.read(data)) != -1) {
                // total is a long so total * 100 cannot overflow; with fileSize 2048 and 1024
                // bytes read, the bar shows 1024 * 100 / 2048 = 50.
                total += count;
                // With no length given (-1, or 0) the bar shows no amount.
                int progress = fileSize > 0 ? (int) (total * 100 / fileSize) : 0;
                // 创建通知
                builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle("Reddragon")
                        .setContentText("Downloading...")
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setProgress(100, progress, fileSize <= 0);
                // Creating a channel whose id already exists only updates its name, so repeating
                // this on each pass does not add channels.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8.0 及以上需要通知渠道
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                            CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                    notificationManager.createNotificationChannel(channel);}

                notificationManager.notify(NOTIFICATION_ID, builder.build());
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();

            // 下载完成后的处理
            Uri apkUri = FileProvider.getUriForFile(this, "com.megaforce.reddragon", outputFile);
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI; NEW_TASK is needed because a
            // service has no task of its own.
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // 创建用于安装的选择器 Intent
            Intent openDownloadIntent = Intent.createChooser(installIntent, "打开文件位置");
            openDownloadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // 创建 PendingIntent 用于点击通知后打开界面
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openDownloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // 创建新的通知
             builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("Reddragon")
                    .setContentText("click to Install")
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentIntent(pendingIntent) // 设置点击通知后的操作
                    .setAutoCancel(false); // 点击后不自动清除通知

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8.0 及以上需要通知渠道
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);}


            // 更新通知
            notificationManager.notify(NOTIFICATION_ID, builder.build());

        } catch (Exception e) {
            Log.e(TAG, "Error during APK download: " + e.getMessage());
            // No progress bar is left standing for a download that stopped.
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Starts the installer directly from the given context with the same URI and flags as the
     * notification path, printing rather than rethrowing any failure.
     */
    private void installApk(Context context, File outputFile) {
            try {
                // 使用FileProvider获取Uri
                Uri apkUri = FileProvider.getUriForFile(context, "com.megaforce.reddragon", outputFile);
                // 创建安装Intent
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // 启动安装界面
                context.startActivity(installIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }


    }
}
