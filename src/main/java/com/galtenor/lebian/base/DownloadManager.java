/*
 * Keeps one shared registry of resource items keyed by id and starts one download thread per id.
 * The thread reports back through finishTask when it ends. getStatus reads a registered item's
 * status and returns 0 for unknown ids.
 */
package com.galtenor.lebian.base;

import android.content.Context;

import java.util.Hashtable;
import java.util.Map;

public class DownloadManager {
    public static final String TAG = DownloadManager.class.getSimpleName();

    private static DownloadManager instance;

    private Map<String, ResourceItem> tasks = new Hashtable<String, ResourceItem>();

    private DownloadManager() { }

    public synchronized static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public final void finishTask(ResourceItem rc) {
        if (rc.callback != null) {
            rc.callback.onTaskFinished(rc);
        } else {
            // Without a callback the item is dropped at once, so a later startTask with that id
            // downloads again. With a callback, the item stays registered until removeTask is
            // called.
            tasks.remove(rc.id);
        }
    }

    public final void startTask(ResourceItem rc, Context c) {
        ResourceItem r = tasks.get(rc.id);

        if (r == null) {
            tasks.put(rc.id, rc);
            new DownloadThread(this, rc, c).start();
        }
    }

    public final void removeTask(String id) {
        tasks.remove(id);
    }

    public final int getStatus(String id) {
        ResourceItem rc = tasks.get(id);

        if (rc != null) {
            return rc.status;
        } else {
            // no such task
            return 0;
        }
    }
}
