/*
 * Callback that receives a resource item after its download thread ends.
 */
package com.galtenor.lebian.base;

interface DownloadListener {
    void onTaskFinished(ResourceItem rc);
}
