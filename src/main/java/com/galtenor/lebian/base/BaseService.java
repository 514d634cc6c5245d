/*
 * Runs queued intents on a worker thread to keep a downloadable SDK bundle current and to relay
 * work to a separate background service. onHandleIntent branches on the integer "from" extra and
 * on the action: startup checks, forwarded broadcasts, crash reports and wake-ups. downloadUpdates
 * asks the update server through queryUpdateInfo, which can refresh the domains through
 * checkDomain. It hands each entry to the shared DownloadManager, then blocks on that manager's
 * monitor until onTaskFinished has unpacked or discarded each file and called notifyAll. The
 * fields are reassigned at the start of every intent and are read later by that callback, so they
 * must be set before any download starts.
 */
package com.galtenor.lebian.base;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;

import com.galtenor.lebian.log.Logger;
import com.galtenor.lebian.preferences.PreferencesHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Implements DownloadListener so the downloader reports each finished task back to this instance
 * through onTaskFinished. IntentService handles one intent at a time, so the fields below belong
 * to the intent being handled.
 */
public class BaseService extends IntentService implements DownloadListener {

	private BaseUtil baseUtil;
	private DownloadManager downloader;
	/**
	 * Replaced per intent: a separate instance for from == 4 and the shared one otherwise.
	 * onTaskFinished records versions and flags in whichever instance is current.
	 */
	private SdkManager sdkManager;

    /**
     * The string passed to IntentService names its worker thread.
     */
    public BaseService() {
        super("BaseService");
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		// Returns before any extra is read, so a null intent does nothing.
		if(intent == null) {
			return;
		}

        // Set before any branch because downloadUpdates, checkDomain and onTaskFinished all read
        // these fields.
        baseUtil = BaseUtil.getInstance(getApplicationContext());
		downloader = DownloadManager.getInstance();

		int from = intent.getIntExtra("from", 0);
		String action = intent.getAction();
		Logger.log("BaseService", "from=" + from + ", action=" + action);

		// Only from == 4 gets its own manager from newInstance(…, true). downloadUpdates may then
		// fill it from the shared instance through copyFromCache.
		if(from == 4) {
			sdkManager = SdkManager.newInstance(getApplicationContext(), true);
		}
		else {
			sdkManager = SdkManager.getInstance(getApplicationContext());
		}

		if(from == 4) {
			// A missing "sdkVersion" extra reads as 0, which downloadUpdates compares with
			// BaseUtil.getBuildNumber().
			int sdkVersion = intent.getIntExtra("sdkVersion", 0);
			downloadUpdates(sdkVersion, true);
        }
		else if(from == 1) {
			// Taken before downloadUpdates runs, because that call can create the SDK through
			// prepare(). The branch below therefore reflects the state from before this round of
			// downloads.
			boolean sdkAbsent = !sdkManager.sdkExists();

			if(NetworkUtil.isConnected(this)) {
				downloadUpdates(BaseUtil.getBuildNumber(), false);

				if(sdkAbsent) {
					Bundle params = new Bundle();
					params.putBoolean("startGame", true);
					// "startQuery" is added only while the global AUTO_CHECK_NEWVER_ONSTART
					// setting is true, and it defaults to true when unset.
					if(GlobalSettingsHelper.getGlobalBoolean(this, "AUTO_CHECK_NEWVER_ONSTART", true)) {
						params.putBoolean("startQuery", true);
					}

					sdkManager.startBg(params);
				}
				else {
					try {
						// When isBwbxEnabled is true, the rescue request is held back by a fixed
						// 3000 ms pause on this worker thread.
						if(BaseUtil.isBwbxEnabled(this)) {
							Thread.sleep(3000);
						}
						// Wraps the whole incoming intent in a BGService intent that names a
						// "target". Later branches repeat this wrapping with other targets, and
						// they log any exception instead of failing the intent.
						Intent runIntent = new Intent("com.galtenor.lebian.action.BGService");
						runIntent.setComponent(new ComponentName(this, "com.galtenor.lebian.main.BGService"));
						runIntent.putExtra("target", "RescueService");
						runIntent.putExtra("intent", intent);
						runIntent.setPackage(getPackageName());
						BaseUtil.startService(runIntent, this);
					} catch(Exception e) {
						Logger.log("BaseService", "startBG ACTION_BGSERVICE_GENERIC e=" + e);
					}
				}
			}

			// These checks run whether or not the network is connected. Each one starts the prompt
			// activity only when it finds a problem.
			checkPermissions();
			checkAuthorities();

			// only checks that assets/lebianFlag.xml is present
			InputStream is = null;
			try{
				is = getAssets().open("lebianFlag.xml");
			}catch(IOException e){
					e.printStackTrace();
					// Reached only when the asset cannot be opened. The prompt carries
					// mergeErrType 3 and the missing asset path as its content.
					Intent intentPrompt = new Intent("com.galtenor.open.action.startPromptActivity");
					intentPrompt.setPackage(getPackageName());
					intentPrompt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_SINGLE_TOP );
					intentPrompt.putExtra("dialogtype", 6);
					intentPrompt.putExtra("mergeErrType", 3);
					intentPrompt.putExtra("errContent", "\r\nassets/lebianFlag.xml");
					startActivity(intentPrompt);
					
				}finally{
					try {
						if(is != null)
							is.close();
						is = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}

			// Compares the channel id with the selected area. For example, channel 700000 with
			// SELECTED_AREA 1 or 2 prompts with the CN text, and channel 900000 with area 0
			// prompts with the OVS/TW text. Channel exactly 800000 never prompts.
			int secSelectedArea = GlobalSettingsHelper.getGlobalInt(this, "SELECTED_AREA");
				int mainCh = BaseUtil.getInstance(this).getMainChannelId();
				Intent intentPrompt = new Intent("com.galtenor.open.action.startPromptActivity");
				intentPrompt.setPackage(getPackageName());
				intentPrompt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_SINGLE_TOP );
				intentPrompt.putExtra("dialogtype", 6);
				intentPrompt.putExtra("mergeErrType", 4);
				intentPrompt.putExtra("MainChId", mainCh);
				if (mainCh < 800000 && (secSelectedArea == 1 || secSelectedArea == 2)) {
					intentPrompt.putExtra("errContent", "LBConfig.AREA_CN");
					startActivity(intentPrompt);
				} else if (mainCh > 800000 && secSelectedArea == 0) {
					intentPrompt.putExtra("errContent", "LBConfig.AREA_OVS or LBConfig.AREA_TW");
					startActivity(intentPrompt);
				}

				String secId = baseUtil.getSecId();
				// A null secId and the literal "def.d" both raise dialog type 13 with the
				// LEBIAN_SECID message.
				if(secId==null || secId.equals("def.d")){
					Intent intentErrSecId = new Intent("com.galtenor.open.action.startPromptActivity");
					intentErrSecId.setPackage(getPackageName());
					intentErrSecId.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_SINGLE_TOP );
					intentErrSecId.putExtra("dialogtype", 13);
					intentErrSecId.putExtra("errMsg", "LEBIAN_SECID");
					startActivity(intentErrSecId);
				}

				// When USE_REGENG is true (the default), probes for the support-library
				// FileProvider by class name. A ClassNotFoundException raises a prompt naming the
				// missing jar.
				if(GlobalSettingsHelper.getGlobalBoolean(this, "USE_REGENG", true)){
					try {
						Class.forName("android.support.v4.content.FileProvider");
					} catch (ClassNotFoundException e) {
						Intent intent2 = new Intent("com.galtenor.open.action.startPromptActivity");
						intent2.setPackage(getPackageName());
						intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_SINGLE_TOP );
						intent2.putExtra("dialogtype", 6);
						intent2.putExtra("errContent", "android-support-v4.jar is missing which overinstall needs");
						startActivity(intent2);
					}
				}
			
		}
		else if(from == 2) {
			// from == 2 carries the original broadcast in the "intent" extra, and its action
			// decides the path below.
			Intent realIntent = intent.getParcelableExtra("intent");
			String realAction = realIntent.getAction();
			Logger.log("BaseService", "forwarded action=" + realAction);

			if(realAction.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
				Logger.log("BaseService", "connected=" + NetworkUtil.isConnected(this));
				if(NetworkUtil.isConnected(this)) {
					// Throttles connectivity-driven checks. With the default nw_interval of 60,
					// the window is 3,600,000 ms, so a connection 30 minutes after the last check
					// does nothing.
					long lastTime = PreferencesHelper.getLong(this, "lebian_module_base", "last_chk_nw", 0);
					long curr = System.currentTimeMillis();
					// interval is stored in minutes
					if(curr - lastTime > PreferencesHelper.getInt(this, "lebian_module_base", "nw_interval", 60) * 60 * 1000) {
						// The timestamp is saved before downloading, so a failed download still
						// waits out the full interval.
						PreferencesHelper.putLong(this, "lebian_module_base", "last_chk_nw", curr);

						downloadUpdates(BaseUtil.getBuildNumber(), false);

						if(sdkManager.sdkExists()) {
							Bundle params = new Bundle();
							params.putBoolean("checkPeriod", true);

							sdkManager.startBg(params);

							// Beyond the periodic check, the bwbxdla action with netChange is
							// started only while the app is not in the foreground and the try flag
							// is set.
							if(!BaseUtil.isAppOnTop(this) && BaseUtil.hasTryFlag(this)) {
								try {
									Intent bwbxIntent = new Intent("com.galtenor.open.action.bwbxdla");
									bwbxIntent.setPackage(getPackageName());
									bwbxIntent.setComponent(new ComponentName(this,
											"com.galtenor.lebian.main.BGService"));
									bwbxIntent.putExtra("netChange", true);
									BaseUtil.startService(bwbxIntent, this);
								} catch(Exception e) {
									Logger.log("BaseService", "startBG ACT_BWBX_DOWLOADALL e=" + e);
								}
							}
						}
					}
				}
			}
			else if(sdkManager.sdkExists()) {
				try {
					Intent runIntent = new Intent("com.galtenor.lebian.action.BGService");
					runIntent.setComponent(new ComponentName(this, "com.galtenor.lebian.main.BGService"));
					runIntent.putExtra("target", "ReceiverService");
					runIntent.putExtra("intent", realIntent);
					runIntent.setPackage(getPackageName());
					BaseUtil.startService(runIntent, this);
				} catch(Exception e) {
					Logger.log("BaseService", "startBG ACTION_BGSERVICE_GENERIC e=" + e);
				}
			}
		}
		else if(action != null && action.equals("com.galtenor.kxqp.platform.action.CRASH_REPORT")) {
			// Crash reports are relayed only when the SDK exists. Otherwise the intent is dropped
			// without a log entry.
			if(sdkManager.sdkExists()) {
				try {
					Intent runIntent = new Intent("com.galtenor.lebian.action.BGService");
					runIntent.setComponent(new ComponentName(this, "com.galtenor.lebian.main.BGService"));
					runIntent.putExtra("target", "CrashReportService");
					runIntent.putExtra("intent", intent);
					runIntent.setPackage(getPackageName());
					BaseUtil.startService(runIntent, this);
				} catch(Exception e) {
					Logger.log("BaseService", "startBG CRASH_REPORT_SERVICE_ACTION e=" + e);
				}
			}
		}
		else if(action != null && action.equals("com.galtenor.lebian.action.BaseService")) {
			// A "wakeup" reason routes to StartQueryService. Any other reason sends the intent
			// without a "target" extra, leaving BGService to decide.
			if(sdkManager.sdkExists()) {
				String target = null;
				String reason = intent.getStringExtra("reason");
				if(reason != null && reason.equals("wakeup")) {
					target = "StartQueryService";
				}
				try {
					Intent runIntent = new Intent("com.galtenor.lebian.action.BGService");
					runIntent.setComponent(new ComponentName(this, "com.galtenor.lebian.main.BGService"));
					if(target != null) {
						runIntent.putExtra("target", target);
					}
					runIntent.putExtra("intent", intent);
					runIntent.setPackage(getPackageName());
					BaseUtil.startService(runIntent, this);
				} catch(Exception e) {
					Logger.log("BaseService", "startBG ACTION_BGSERVICE_GENERIC e=" + e);
				}
			}
		}
	}

	/**
	 * Queries and downloads when fromSelf is false, or when the requested version differs from the
	 * build number. Otherwise it copies state from the shared manager. For example, from == 4 with
	 * sdkVersion equal to getBuildNumber() takes the copy path and makes no network call.
	 */
	private void downloadUpdates(int sdkVersion, boolean fromSelf) {
		if(!fromSelf || sdkVersion != BaseUtil.getBuildNumber()) {
			List<UpdateInfo> infos = queryUpdateInfo(sdkVersion, fromSelf);

			for(UpdateInfo info : infos) {
				// The file name is taken from the last path segment of the source plus ".dload".
				// For example, a source ending in "/pkg.zip" is saved as "pkg.zip.dload" in the
				// download directory.
				String target = info.source.substring(info.source.lastIndexOf('/') + 1) + ".dload";
				ResourceItem item = new ResourceItem(info.type, info.source, info.md5, sdkManager.getDownloadDir() + target,
                        this, info);

				// When fromSelf is true, "zip" entries are skipped after their item is built, so
				// they are never handed to the downloader.
				if(fromSelf && TextUtils.equals("zip", info.type)) {
					continue;
				}
				downloader.startTask(item, this);
			}

			// wait until every queried task has left the downloader; the check holds the lock, so a
			// finish (removeTask + notifyAll under it) cannot slip in between the check and the wait
			synchronized(downloader) {
				while(true) {
					// Keeps waiting while any queried type still has a nonzero status in the
					// downloader. It stops only when every type reports 0.
					boolean run = false;
					for(UpdateInfo info : infos) {
						Logger.log("BaseService", "type=" + info.type + " status=" + downloader.getStatus(info.type));
						if(downloader.getStatus(info.type) != 0) {
							run = true;
							break;
						}
					}

					if(run) {
						try {
							// wait() releases the downloader monitor, which lets onTaskFinished
							// enter its synchronized block, remove the task and wake this loop.
							downloader.wait();
						} catch(InterruptedException e) {
							e.printStackTrace();
						}
					}
					else {
						break;
					}
				}
			}

			// Runs after every download has left the downloader, so prepare() sees whatever
			// onTaskFinished unpacked.
			if (!sdkManager.sdkExists())
				sdkManager.prepare();
		}
		else {
			Logger.log("BaseService", "copy from cache");
			// Fills the per-intent manager from the shared instance instead of downloading the
			// same version again.
			SdkManager cachedMgr = SdkManager.getInstance(getApplicationContext());
			SdkManager.copyFromCache(cachedMgr, sdkManager);
		}
	}
	
	/**
	 * Looks through the providers this package declares. It reports the first one whose class name
	 * starts with "com.galtenor" and whose authority does not begin with "<package>:". The break
	 * limits the report to that single provider.
	 */
	private void checkAuthorities(){
		StringBuilder errContent = new StringBuilder();
		String pkgname = getPackageName();
		PackageManager packageManager = getPackageManager();
		if (packageManager != null) {
			PackageInfo packageInfo = null;
			try {
				packageInfo = packageManager.getPackageInfo(pkgname, PackageManager.GET_PROVIDERS);
			} catch (Exception e) {
				Logger.log("BaseService", "checkAuthorities");
				e.printStackTrace();
			}
			if (packageInfo != null && packageInfo.providers !=null) {
				for (ProviderInfo p: packageInfo.providers) {
					if (p.name != null && p.name.startsWith("com.galtenor") && p.authority != null&& !p.authority.startsWith(pkgname + ":")) {
						int end = p.authority.indexOf(":com");
						// Cuts the authority at ":com". For example, "other.app:com.galtenor.x" is
						// reported as "other.app", and an authority without ":com" is reported
						// whole.
						errContent.append("\r\n" + (end < 0 ? p.authority : p.authority.substring(0, end)));
						break;
					}
				}
			}
			if (!TextUtils.isEmpty(errContent.toString())) {
				Intent intent = new Intent("com.galtenor.open.action.startPromptActivity");
				intent.setPackage(pkgname);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_SINGLE_TOP );
				intent.putExtra("dialogtype", 6);
				intent.putExtra("mergeErrType", 2);
				intent.putExtra("errContent", errContent.toString());
				startActivity(intent);
			}
		}
	}

	private List<UpdateInfo> queryUpdateInfo(int sdkVersion, boolean fromSelf) {
		// The "v2_" prefix keeps separate timestamps for self-initiated queries, so they do not
		// throttle the regular ones.
		String prefix = fromSelf ? "v2_" : "";
		Logger.log("BaseService", "queryUpdateInfo entered..");

		long lastTime = PreferencesHelper.getLong(this, "lebian_module_base", prefix + "last_time", 0);
		long curr = System.currentTimeMillis();
		//default 1 hour
		if(curr - lastTime > 60 * 60 * 1000) {
			// Stale domain overrides are dropped, so a request after the one-hour window uses
			// whatever the base URL falls back to.
			PreferencesHelper.remove(this, "lebian_module_base", "sDomain");
			PreferencesHelper.remove(this, "lebian_module_base", "lDomain");
		}

		List<UpdateInfo> infoList = new ArrayList<>();
		// Requests are at least chksdk_interval ms apart (10000 by default). Math.abs makes a
		// clock set backwards also count as elapsed time. The timestamp is stored before the
		// request, so a failed request still counts.
		long interval = PreferencesHelper.getLong(this, "lebian_module_base", "chksdk_interval", 10000);
		if(Math.abs(curr - PreferencesHelper.getLong(this, "lebian_module_base",
				prefix + "last_chksdk", 0)) >= interval) {
			PreferencesHelper.putLong(this, "lebian_module_base", prefix + "last_chksdk", curr);
			// The query reports the current versions of each bundle part. Free-text values are
			// URL-encoded, and "+" is rewritten as "%20" so spaces are sent percent-encoded.
			StringBuilder url = new StringBuilder(baseUtil.getUrlRoot() + "chksdkupdate.php");
			url.append("?chid=" + String.valueOf(baseUtil.getMainChannelId()));
			url.append("&sdkver=" + sdkVersion);
			url.append("&mainver=" + sdkManager.getMainVer());
			url.append("&compver=" + sdkManager.getVMVer());
			url.append("&mustver=" + sdkManager.getMustVer());
			url.append("&uiver=" + sdkManager.getUIVer());

			try {
				url.append("&cpmeta=" + URLEncoder.encode(baseUtil.getClientChannelId(), "UTF-8").replaceAll("\\+", "%20"));
				url.append("&type=" + baseUtil.getAppCode());
				url.append("&pkg=" + getPackageName());
				url.append("&vercode=" + URLEncoder.encode(String.valueOf(baseUtil.
						getApkVersion(getPackageResourcePath(), false)), "UTF-8").replaceAll("\\+", "%20"));
				url.append("&api=" + Build.VERSION.SDK_INT);
				url.append("&release=" + Build.VERSION.RELEASE);

				String userId = PreferencesHelper.getString(this, "lebian_module_userinfo", "uid", null);
				if(userId != null) {
					url.append("&uid=" + userId);
				}

				// Sends the system property only when it reads "x86" (any case). Otherwise it
				// sends Build.CPU_ABI.
				String abi = BaseUtil.getSystemProperty("ro.product.cpu.abi");
				url.append("&abi=" + URLEncoder.encode(!"x86".equalsIgnoreCase(abi) ? Build.CPU_ABI :
						abi , "UTF-8").replaceAll("\\+", "%20"));
				url.append("&abi2=" + URLEncoder.encode(Build.CPU_ABI2, "UTF-8").replaceAll("\\+", "%20"));
				url.append("&abilist=" + URLEncoder.encode(BaseUtil.getSystemProperty("ro.product.cpu.abilist"), "UTF-8").replaceAll("\\+", "%20"));
				url.append("&abilist32=" + URLEncoder.encode(BaseUtil.getSystemProperty("ro.product.cpu.abilist32"), "UTF-8").replaceAll("\\+", "%20"));
				url.append("&abilist64=" + URLEncoder
						.encode(BaseUtil.getSystemProperty("ro.product.cpu.abilist64"), "UTF-8").replaceAll("\\+", "%20"));

				url.append("&brand=" + URLEncoder.encode(Build.BRAND, "UTF-8").replaceAll("\\+", "%20"));
				url.append("&manufacturer=" + URLEncoder
						.encode(Build.MANUFACTURER, "UTF-8").replaceAll("\\+", "%20"));
				url.append("&model=" + URLEncoder.encode(Build.MODEL, "UTF-8").replaceAll("\\+", "%20"));
				url.append("&product=" + URLEncoder.encode(Build.PRODUCT, "UTF-8").replaceAll("\\+", "%20"));

				ResultHolder res = NetworkUtil.request(url.toString(), this);
				// On any status other than 200, refreshes the domains and then retries. The retry
				// keeps everything from "chksdkupdate.php" onward and puts it after the value
				// getUrlRoot() returns after checkDomain.
				if(res.code != HttpURLConnection.HTTP_OK) {
					checkDomain();

					String str = url.toString();
					str = str.substring(str.indexOf("chksdkupdate.php"), str.length());
					res = NetworkUtil.request(baseUtil.getUrlRoot() + str, this);
				}
				if(res.code == HttpURLConnection.HTTP_OK) {
					ByteArrayInputStream bais = new ByteArrayInputStream(res.body.getBytes());
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(bais, "UTF-8");

					int event = parser.getEventType();
					while(event != XmlPullParser.END_DOCUMENT) {
						switch(event) {
							case XmlPullParser.START_DOCUMENT:
								break;
							case XmlPullParser.START_TAG:
								// Only "info" elements with all six attributes become entries. A
								// vcode or vsize that does not parse throws into the catch below,
								// which keeps the entries already added and drops the rest.
								if(parser.getName().equalsIgnoreCase("info")) {
									String typeStr = parser.getAttributeValue(null, "tp");
									String flag = parser.getAttributeValue(null, "flag");
									String source = parser.getAttributeValue(null, "source");
									String vcode = parser.getAttributeValue(null, "vcode");
									String vsize = parser.getAttributeValue(null, "vsize");
									String vmd5 = parser.getAttributeValue(null, "vmd5");
									if(typeStr != null && flag != null && source != null && vcode != null
											&& vsize != null && vmd5 != null) {
										Logger.log("BaseService", "queryUpdateInfo flag=" + flag
												+ ", source=" + source + ", vcode=" + vcode
												+ ", vsize=" + vsize
												+ ", vmd5=" + vmd5
												+ ", type=" + typeStr);

										infoList.add(new UpdateInfo(typeStr, flag, source, Integer.parseInt(vcode),
												Long.parseLong(vsize), vmd5));
									}
								}
								break;
							case XmlPullParser.END_TAG:
								break;
						}
						event = parser.next();
					}

					bais.close();
				}
			} catch(Exception e) {
				Logger.log("BaseService", "queryUpdateInfo e=" + e);
				e.printStackTrace();
			}
		}

		// Empty when the request was throttled, when both requests failed or when parsing failed
		// before the first entry.
		return infoList;
	}
	
	/**
	 * Checks the permissions the manifest requests, not whether they are granted at runtime. Each
	 * missing name is appended after a CRLF, so any non-empty result raises one prompt listing
	 * them all.
	 */
	private void checkPermissions(){
		StringBuilder missingPermissions = new StringBuilder();
		String[] neededPermissions = new String[]{
				"android.permission.GET_DETAILED_TASKS",
				"android.permission.REORDER_TASKS",
				"android.permission.INTERNET",
				"android.permission.WAKE_LOCK",
				"android.permission.ACCESS_NETWORK_STATE",
				"android.permission.ACCESS_WIFI_STATE",
				"android.permission.GET_TASKS"};
		String pkgName = getPackageName();
		PackageManager pm = getPackageManager();
		if (pm != null) {
			try {
				PackageInfo pi = pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
				if (pi != null) {
					List<String> requestedPermissions = pi.requestedPermissions == null ? new ArrayList<String>()
							: Arrays.asList(pi.requestedPermissions);
					for(String neededPerm :neededPermissions) {
						if (!requestedPermissions.contains(neededPerm)) {
							missingPermissions.append("\r\n" + neededPerm);
						}
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		if (!TextUtils.isEmpty(missingPermissions.toString())) {
			Intent intent = new Intent("com.galtenor.open.action.startPromptActivity");
			intent.setPackage(pkgName);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_SINGLE_TOP );
			intent.putExtra("dialogtype", 6);
			intent.putExtra("mergeErrType", 1);//1代表权限存在问题
			intent.putExtra("errContent", missingPermissions.toString());
			startActivity(intent);
		}
	}

	private void checkDomain() {
		Logger.log("BaseService", "checkDomain entered");

		// Builds the domain-lookup request from the channel, app code, build number and optional
		// user id. Its result only changes preferences that later requests read.
		StringBuilder url = new StringBuilder(baseUtil.getApiUrl());
		url.append("?chid=" + String.valueOf(baseUtil.getMainChannelId()));
		try {
			// An encoding failure leaves out the cpmeta parameter and the request goes on without
			// it.
			url.append("&cpmeta=" + URLEncoder.encode(baseUtil.getClientChannelId(), "UTF-8"));
		} catch(Exception e) {
		}

		url.append("&type=" + baseUtil.getAppCode());

		url.append("&sdkver=" + BaseUtil.getBuildNumber());

		String userId = PreferencesHelper.getString(this, "lebian_module_userinfo", "uid", null);
		if(userId != null) {
			url.append("&uid=" + userId);
		}
		// bssl is 0 only when USE_HTTP_OR_HTTPS reads 0. Every other value sends 1.
		if(GlobalSettingsHelper.getGlobalInt(this, "USE_HTTP_OR_HTTPS") == 0) {
			url.append("&bssl=0");
		}
		else {
			url.append("&bssl=1");
		}

		try{
			ResultHolder res = NetworkUtil.request(url.toString(), this);
			if(res.code == HttpURLConnection.HTTP_OK) {
				ByteArrayInputStream bais = new ByteArrayInputStream(res.body.getBytes());
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(bais, "UTF-8");

				int event = parser.getEventType();
				while(event != XmlPullParser.END_DOCUMENT) {
					switch(event){
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if(parser.getName().equalsIgnoreCase("dlist")) {
							// Only non-empty "sn" and "ln" values overwrite the stored domains.
							// "sl" is read only for logging.
							String sdomain = parser.getAttributeValue("", "sn");
							String ldomain = parser.getAttributeValue("", "ln");
							String sHttp = parser.getAttributeValue("", "sl");

							Logger.log("BaseService", "replace sDomain:" + sdomain + " lDomain: sHTTP:" + sHttp);

							if(sdomain != null && sdomain.length() > 0) {
								PreferencesHelper.putString(this, "lebian_module_base", "sDomain", sdomain);
							}

							if(ldomain != null && ldomain.length() > 0) {
                                PreferencesHelper.putString(this, "lebian_module_base", "lDomain", ldomain);
							}

							// Written for every "dlist" element. It restarts the one-hour window
							// that queryUpdateInfo uses to clear the domains.
							PreferencesHelper.putLong(this, "lebian_module_base", "last_time", System.currentTimeMillis());
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					}

					event = parser.next();
				}

				bais.close();
			}
		}catch(Exception e){
			// Network and parse failures are swallowed, so queryUpdateInfo retries with the
			// domains it already has.
			e.printStackTrace();
		}

	}

	@Override
	public final void onTaskFinished(ResourceItem item) {
		if(item.status == 4) {
			UpdateInfo info = (UpdateInfo) item.tag;
			String newDir;
			// "main", "must" and "ui" each get their own subdirectory and version setters. Any
			// other id is handled as the "vm" part, which also sets the vmupdate preference.
			if(item.id.equals("main")) {
				newDir = sdkManager.getDownloadDir() + "main/";
				sdkManager.setMainVer(info.versionCode);
				sdkManager.setMainFlag(info.flag);
			}
			else if(item.id.equals("must")) {
				newDir = sdkManager.getDownloadDir() + "must/";
				sdkManager.setMustVer(info.versionCode);
				sdkManager.setMustFlag(info.flag);
			}
			else if(item.id.equals("ui")) {
				newDir = sdkManager.getDownloadDir() + "ui/";
				sdkManager.setUIVer(info.versionCode);
				sdkManager.setUIFlag(info.flag);
			}
			else {
				newDir = sdkManager.getDownloadDir() + "vm/";
				sdkManager.setVMVer(info.versionCode);
				PreferencesHelper.putBoolean(this, "lebian_module_base", "vmupdate", true);
				sdkManager.setVMFlag(info.flag);
			}

			File newDirFile = new File(newDir);
			// The result of mkdirs is not checked. A directory that cannot be created shows up as
			// an exception from unzipTo.
			newDirFile.mkdirs();

			File file = new File(item.path);
			try {
				BaseUtil.unzipTo(file, newDir);
				// Reloads only after the unzip succeeds. The finally block deletes the downloaded
				// archive whether or not extraction worked.
				sdkManager.reload(false);
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				file.delete();
			}

			Logger.log("BaseService", "finish " + item.id);
		}
		else if(item.status == 5) {
			new File(item.path).delete();
		}

		synchronized (downloader) {
			// The removal and notifyAll share the lock that downloadUpdates holds while it checks
			// statuses, so the wake-up cannot fall between its check and its wait.
			downloader.removeTask(item.id);
			downloader.notifyAll();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// On API 26 and later, creates a low-importance channel with id "id" and starts in the
		// foreground with notification id 97, using the app icon. Every call goes through
		// reflection, so none of these newer API types are referenced directly.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				Class notificationChannelClass = Class.forName("android.app.NotificationChannel");
				Constructor notificationChannelConstructor = notificationChannelClass.getDeclaredConstructor(
						String.class, CharSequence.class, int.class);
				Object channel = notificationChannelConstructor.newInstance("id", "notification",
						NotificationManager.IMPORTANCE_LOW);
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				Method createNotificationChannelMethod = notificationManager.getClass()
						.getDeclaredMethod("createNotificationChannel", notificationChannelClass);
				createNotificationChannelMethod.setAccessible(true);
				createNotificationChannelMethod.invoke(notificationManager, channel);

				Class builderClass = Class.forName("android.app.Notification$Builder");
				Constructor builderConstructor = builderClass.getDeclaredConstructor(
						Context.class, String.class);
				Object builder = builderConstructor.newInstance(this, "id");

				Method setSmallIconMethod = builderClass.getDeclaredMethod("setSmallIcon", int.class);
				setSmallIconMethod.setAccessible(true);
				int iconResId = getPackageManager().getApplicationInfo(getPackageName(), 0).icon;
				builder = setSmallIconMethod.invoke(builder, iconResId);

				Method buildMethod = builderClass.getDeclaredMethod("build");
				buildMethod.setAccessible(true);
				Notification notification = (Notification) buildMethod.invoke(builder);
				startForeground(97, notification);
			} catch(Exception e) {
				// Any reflection or lookup failure is only logged, and the service keeps running
				// without a foreground notification.
				Logger.log("BaseService", "startForeground err: " + e);
			}
		}
	}

	@Override
	public void onDestroy() {
		Logger.log("BaseService", "onDestroy");

		// Passing true also removes the notification that onCreate posted.
		stopForeground(true);
		super.onDestroy();
	}
}
