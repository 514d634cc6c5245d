/*
 * Describes one downloadable resource: its id, source URL, expected MD5 and local path, plus a
 * listener, a tag, a status and a failure count. verify checks the downloaded file on disk against
 * the expected MD5.
 */
package com.galtenor.lebian.base;

import java.io.File;

import com.galtenor.lebian.log.Logger;

final class ResourceItem {

    public int status;
    protected DownloadListener callback;
    public String id;   // 下载资源文件的标识
    public String url;
    public String md5;  // 资源文件的md5值
    public String path; // 下载后的本地存放地址
    protected int failCount;
    public Object tag;

    /**
     *
     * @param id   下载资源文件的标识
     * @param md5  资源文件的md5值
     * @param path 下载后的本地存放地址
     */
    public ResourceItem(String id, String url, String md5, String path,
                        DownloadListener listener, Object tag) {
        this.id = id;
        this.url = url;
        this.md5 = md5;
        this.path = path;
        this.callback = listener;
        this.tag = tag;
        // Every new item starts with status 1 and no failures.
        status = 1;
        failCount = 0;
    }

    /**
     * 校验本地存放的资源文件md5值是否与原始md5值一致
     *
     * @return 本地资源是否完整，true：完整，false：损坏
     */
    public final boolean verify() {
        boolean result = false;
        File file = new File(path);
        if (file.exists()) {
            String realMd5 = BaseUtil.getFileMd5(path);
            // String.equals is case-sensitive, so md5 must use the same letter case that
            // BaseUtil.getFileMd5 produces. A missing file returns false without logging.
            if (realMd5 != null && realMd5.equals(md5)) {
                result = true;
            } else {
                Logger.log(DownloadManager.TAG, "verify failed, id=" + id
                        + ", md5=" + md5 + ", real=" + realMd5);
            }
        }

        return result;
    }

}
