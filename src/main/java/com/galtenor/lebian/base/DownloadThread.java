/*
 * Downloads one resource item's URL into its file path on a dedicated thread, retrying until the
 * item verifies, then hands the item to the download manager. Each attempt sends a Range request
 * for an existing file and resumes when the server answers 206. Otherwise it either accepts an
 * already complete file that verifies or restarts from zero. The item's status field is shared
 * with the manager, and a status of 3 halts copying and further attempts.
 */
package com.galtenor.lebian.base;

import android.content.Context;

import com.galtenor.lebian.log.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadThread extends Thread {
    public static final String TAG = DownloadThread.class.getSimpleName();

    private ResourceItem task;
    private DownloadManager manager;
    private Context context;

    DownloadThread(DownloadManager mgr, ResourceItem rc, Context c) {
        super("DownloadThread" + rc.id);
        manager = mgr;
        task = rc;
        context = c;
    }

    // status values: 2 downloading, 3 cancelled, 4 succeeded, 5 failed
    @Override
    public void run() {
        // The count is incremented before the test, so starting from 0 the body runs for attempts
        // 1, 2 and 3 and stops at the fourth increment; reaching status 4 also ends the loop.
        while (++task.failCount <= 3
                && task.status != 4) {
            Logger.log(TAG, "url=" + task.url + ", save=" + task.path + ", retry=" + task.failCount);
            InputStream is = null;
            RandomAccessFile os = null;

            try {
                if (task.status == 3) {
                    break;
                } else {
                    task.status = 2;
                }

                URL url = new URL(task.url);
                HttpURLConnection conn = NetworkUtil.openConnection(url);
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(60000);
                conn.setReadTimeout(60000);
                conn.setRequestProperty("Accept-Encoding", "identity");
                File dest = new File(task.path);
                dest.getParentFile().mkdirs();
                long start = 0;

                if (dest.exists()) {
                    // On retries the leftover file is removed, so length() gives 0 and the Range
                    // header asks for the whole file.
                    if (task.failCount > 1) {
                        dest.delete();
                    }

                    // continue download
                    start = dest.length();
                    conn.setRequestProperty("Range", "bytes=" + start + "-");

                    // getResponseCode sends the ranged request. Example: the server ignores Range
                    // for a 1000-byte file already on disk. The fresh connection then reports
                    // length 1000, which equals start, so the task ends at status 4 if verify
                    // passes and nothing is downloaded.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                        conn.disconnect();
                        conn = NetworkUtil.openConnection(url);
                        conn.setConnectTimeout(60000);
                        conn.setReadTimeout(60000);
                        conn.setRequestProperty("Accept-Encoding", "identity");

                        // range request not honoured: check whether the file is already complete
                        if (start == conn.getContentLength() && task.verify()) {
                            task.status = 4;
                            conn.disconnect();
                            break;
                        } else {
                            dest.delete();
                            start = 0;
                        }
                    }
                }

                if (task.status != 4) {
                    conn.getContentLength();
                    is = new BufferedInputStream(conn.getInputStream());
                    os = new RandomAccessFile(dest, "rw");
                    // When resuming, writing starts after the bytes already present; with start 0
                    // the file was deleted, so it is written from the beginning.
                    os.seek(start);

                    byte[] buf = new byte[4096];
                    int read;

                    while ((read = is.read(buf)) != -1
                            && task.status != 3) {
                        os.write(buf, 0, read);
                    }

                    if (task.status != 3) {
                        // Only verify decides between success and failure; a cancelled task keeps
                        // status 3.
                        task.status = task.verify() ? 4 : 5;
                    }

                    conn.disconnect();
                }
            } catch (Exception e) {
                Logger.log(TAG, "url=" + task.url);

                // Any exception marks the attempt failed unless it was cancelled, and the loop
                // then tries again while attempts remain.
                if (task.status != 3) {
                    task.status = 5;
                }

                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }

                    if (os != null) {
                        os.close();
                    }
                } catch (Exception e) {
                }
            }
        }

        // Reached exactly once, after the retry loop ends for any reason.
        manager.finishTask(task);
    }
}
