/*
 * Downloads a URL to a new temporary file on its own thread and hands the file to the caller's
 * Handler as a message with what 1. The handler runs on its own looper, so the caller must not
 * block waiting. On any IOException the stack trace is printed and no message is sent.
 */
package com.lk361.ErpAppStone;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 下载文件
 */
public class DownLoadFile {

    /**
     * 在线程中下载文件到临时目录, 完成后发送 what==1, obj 为保存的文件
     *
     * @param handler 接收下载结果
     * @param url 文件地址
     */
    public void DoDownloadFile(final Handler handler, final String url) {
        new Thread() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    // A null suffix gives the default .tmp suffix in the JVM's temporary
                    // directory.
                    File saved = File.createTempFile("download", null);
                    try (OutputStream out = new FileOutputStream(saved)) {
                        byte[] buffer = new byte[8192];
                        for (int read; (read = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, read);
                        }
                    }
                    // Sent only after the inner try has closed the output stream, so the file is
                    // complete when the handler reads it.
                    handler.sendMessage(handler.obtainMessage(1, saved));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
