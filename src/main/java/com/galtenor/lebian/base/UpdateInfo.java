/*
 * Holds the values of one offered part as public mutable fields, all set together by the single
 * constructor and visible only within the package.
 */
package com.galtenor.lebian.base;

/**
 * One part offered by the update server: an <info> of the chksdkupdate.php list.
 */
class UpdateInfo {

    public String type;
    public String flag;
    public String source;
    public int versionCode;
    public long size;
    public String md5;

    public UpdateInfo(String type, String flag, String source, int versionCode, long size, String md5) {
        this.type = type;
        this.flag = flag;
        this.source = source;
        this.versionCode = versionCode;
        this.size = size;
        this.md5 = md5;
    }
}
