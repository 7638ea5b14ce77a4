/*
 * Bound service that downloads the package at MyApplication's stored URL into the cache directory
 * and then opens the system installer. A client binds, gets the DownloadBinder and calls start,
 * which runs the download on a new thread. That thread posts message 1 with the File on success,
 * or 2 on any exception, to a Handler built on the looper of the thread that creates the service;
 * both outcomes stop the service.
 */
package com.quarevan.cheshishangcheng.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.quarevan.cheshishangcheng.application.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包并安装
 */
public class DownloadService extends Service {

    private DownloadBinder binder = new DownloadBinder();

    public class DownloadBinder extends Binder {
        //开始下载
        public void start() {
            Toast.makeText(DownloadService.this, "正在下载新版本...", Toast.LENGTH_SHORT).show();
            // The network work runs off the calling thread; its outcome comes back only through
            // handler.
            new Thread(download).start();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    Runnable download = new Runnable() {
        @Override
        public void run() {
            try {
                // A fixed name in the cache directory means each download overwrites the previous
                // one.
                File file = new File(getCacheDir(), "update.apk");
                // If the URL was never set, new URL(null) throws and the catch sends message 2.
                HttpURLConnection connection = (HttpURLConnection) new URL(MyApplication.getInstance().getApkurl()).openConnection();
                connection.setConnectTimeout(10000);
                InputStream input = connection.getInputStream();
                FileOutputStream output = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int len;
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                while ((len = input.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                }
                output.close();
                input.close();
                // The File rides along as msg.obj so the handler can build the install Uri from
                // it.
                handler.obtainMessage(1, file).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(2);
            }
        }
    };

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://下载完成，打开安装界面
                    // FileProvider wraps the cache file in a content Uri; the authority must match
                    // a provider declared for the app, and the read-grant flag below lets the
                    // installer open it.
                    Uri uri = FileProvider.getUriForFile(DownloadService.this, "com.cheshishangcheng.fileprovider", (File) msg.obj);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    // FLAG_ACTIVITY_NEW_TASK is needed because a Service has no activity task of
                    // its own.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // stopSelf ends the service once the installer is started, though it stays
                    // alive while clients remain bound.
                    stopSelf();
                    break;
                case 2:
                    Toast.makeText(DownloadService.this, "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    stopSelf();
                    break;
                default:
                    break;
            }
        }
    };
}
