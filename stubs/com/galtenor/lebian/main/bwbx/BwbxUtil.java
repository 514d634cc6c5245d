// Stand-in for the SDK's main part (the update server delivers it): keeps what it is told and answers from it; downloads nothing.
package com.galtenor.lebian.main.bwbx;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.galtenor.lebian.base.BaseUtil;

import java.util.ArrayList;
import java.util.List;

public class BwbxUtil {

    public static final String TAG = "LebianMain";

    // state, also read by name (BwbxUtilHelper.getBoolean/getInt/getString)
    public static String cachePath;
    public static boolean smallPkg;
    public static boolean showProgressImmediately;
    public static boolean downloadAllRequested;
    public static boolean showProgressDialog;
    public static boolean vpnStatus;
    public static boolean fullResRequested;
    public static boolean remainingResShown;
    public static boolean downloadFinished;
    public static long currentDlSize;
    public static long totalSize;
    public static int singleFileStatus;
    public static final List<String> singleFiles = new ArrayList<String>();
    public static int actionState;
    public static int actionNum;
    public static int clickState;
    public static int clickNum;
    public static int userDownloads;
    public static int userRetries;

    public static void init(Context context, Application app) {
        cachePath = context.getFilesDir().getAbsolutePath();
        smallPkg = BaseUtil.isBwbxEnabled(context);
        Log.i(TAG, "BwbxUtil.init(app=" + app + ") cachePath=" + cachePath + ", smallPkg=" + smallPkg);
    }

    public static void downloadAll(boolean showProgressDialog) {
        Log.i(TAG, "BwbxUtil.downloadAll(showProgressDialog=" + showProgressDialog + ")");
        downloadAllRequested = true;
        BwbxUtil.showProgressDialog = showProgressDialog;
    }

    public static void downloadAllControl(Context context, boolean vpnStatus) {
        Log.i(TAG, "BwbxUtil.downloadAllControl(vpnStatus=" + vpnStatus + ")");
        BwbxUtil.vpnStatus = vpnStatus;
    }

    public static void downloadFullRes(Context context) {
        Log.i(TAG, "BwbxUtil.downloadFullRes()");
        fullResRequested = true;
    }

    public static long getCurrentDlSize() {
        Log.i(TAG, "BwbxUtil.getCurrentDlSize() = " + currentDlSize);
        return currentDlSize;
    }

    public static String getCurrCachePath() {
        Log.i(TAG, "BwbxUtil.getCurrCachePath() = " + cachePath);
        return cachePath;
    }

    public static long getTotalSize(boolean vpnStatus) {
        Log.i(TAG, "BwbxUtil.getTotalSize(vpnStatus=" + vpnStatus + ") = " + totalSize);
        return totalSize;
    }

    public static boolean isDownloadFinished(Context context) {
        Log.i(TAG, "BwbxUtil.isDownloadFinished() = " + downloadFinished);
        return downloadFinished;
    }

    public static boolean isSmallPkg() {
        Log.i(TAG, "BwbxUtil.isSmallPkg() = " + smallPkg);
        return smallPkg;
    }

    public static void setShowProgressImmediately(boolean show) {
        Log.i(TAG, "BwbxUtil.setShowProgressImmediately(show=" + show + ")");
        showProgressImmediately = show;
    }

    public static void showDownloadRemainingRes(Context context) {
        Log.i(TAG, "BwbxUtil.showDownloadRemainingRes()");
        remainingResShown = true;
    }

    public static int singleFileDownload(String index) {
        Log.i(TAG, "BwbxUtil.singleFileDownload(index=" + index + ") = " + singleFileStatus);
        synchronized (singleFiles) {
            singleFiles.add(index);
        }
        return singleFileStatus;
    }

    public static void userAction(int state, int num) {
        Log.i(TAG, "BwbxUtil.userAction(state=" + state + ", num=" + num + ")");
        actionState = state;
        actionNum = num;
    }

    public static void userClick(int state, int num) {
        Log.i(TAG, "BwbxUtil.userClick(state=" + state + ", num=" + num + ")");
        clickState = state;
        clickNum = num;
    }

    public static void userDownload() {
        Log.i(TAG, "BwbxUtil.userDownload()");
        userDownloads++;
    }

    public static void userRetry() {
        Log.i(TAG, "BwbxUtil.userRetry()");
        userRetries++;
    }
}
