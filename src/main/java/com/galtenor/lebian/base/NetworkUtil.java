/*
 * Performs simple GET requests and checks what kind of network is active. request derives a
 * certificate name from the URL and routes to requestHttp or requestHttps. When the platform
 * refuses cleartext traffic, requestHttp first sets GlobalSettings.USE_HTTP_OR_HTTPS to 1 and then
 * falls back to requestHttps, which then trusts only a certificate bundled in assets. Both request
 * paths return a ResultHolder whose code stays -1 until a response code arrives and whose body is
 * filled only for HTTP 200. openConnection separately prepares HTTPS connections, sharing one
 * lazily built TLS context, and isWifi decides whether the active link is a non-hotspot Wi-Fi or
 * Ethernet network.
 */
package com.galtenor.lebian.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.lebian.CompatSslSocketFactory;
import com.galtenor.lebian.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class NetworkUtil {

    /**
     * When true, openConnection logs the class of the default socket factory before replacing it.
     */
    public static boolean debug = false;

    public static final String LOG_TAG = NetworkUtil.class.getSimpleName();

    /**
     * Shared TLS context used by openConnection; it is built on the first HTTPS use and reused
     * afterwards.
     */
    private static SSLContext sslContext = null;

    public static ResultHolder request(String urlStr, Context context) {
        int posFrom = urlStr.indexOf(".") + 1;       // 第一个点在域名中的位置
        String file = null;                           // 包含不同域名的证书名
        // Any URL containing "aishengji" anywhere uses that fixed certificate name instead.
        if (urlStr.contains("aishengji")) {
            file = "aishengji";
        } else {
            file = urlStr.substring(posFrom, posFrom + 4);
        }
        if (urlStr.startsWith("https://")) {
            return requestHttps(urlStr, context, file);
        } else {
            return requestHttp(urlStr, context, file);
        }
    }

    private static ResultHolder requestHttp(String urlStr, Context context, String file) {
        ResultHolder holder = new ResultHolder();
        // The code stays -1 when the URL, the connection or getResponseCode fails, so -1 marks a
        // failure before any status was received.
        holder.code = -1;
        HttpURLConnection request = null;
        URL url;
        try {
            url = new URL(urlStr);
            request = (HttpURLConnection)url.openConnection();
            request.setRequestMethod("GET");
            // Only the connect timeout is set; no read timeout is set here.
            request.setConnectTimeout(1000 * 60);
            holder.code = request.getResponseCode();
            Logger.log(LOG_TAG, "responseCode=%d, url=%s", holder.code, url);
            // Non-200 statuses keep their code but leave body null, and the response stream is not
            // read.
            if (holder.code == HttpURLConnection.HTTP_OK) {
                byte[] buffer = new byte[1024];
                InputStream is = request.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int count = 0;
                while((count = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, count);
                }
                // Decodes the bytes with the platform default charset.
                holder.body = new String(baos.toByteArray());
                Logger.log(LOG_TAG, "response=%s", holder.body);
                is.close();
                baos.close();
            }
        } catch (Exception e) {
            Logger.log(LOG_TAG, "url=%s", urlStr);
            // The cleartext refusal is recognised only by its exception message text. Only that
            // case retries; any other failure returns the holder with its current code.
            if(e.toString().contains("Cleartext HTTP traffic") && e.toString().contains("not permitted")) {
                // Both the scheme and the host suffix are rewritten, so the retry goes over TLS to
                // a different host name.
                urlStr = urlStr.replace("http://", "https://");
                urlStr = urlStr.replace(".plain-host.example", ".tls-host.example");
                try {
                    Field field = Class.forName("com.galtenor.open.GlobalSettings", false, BaseUtil.getAppClassLoader(context)).getDeclaredField("USE_HTTP_OR_HTTPS");
                    // This must happen before requestHttps runs, because requestHttps reads the
                    // same setting and takes the bundled-certificate branch only when it is 1. The
                    // change also stays in effect for later requests. If setting it fails, the
                    // retry still runs with whatever value the setting already had.
                    field.setInt(null, 1);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                Logger.log(LOG_TAG, "reqHttp: change url to https");
                // The retry result replaces the holder; the finally below still disconnects the
                // original plain connection afterwards.
                holder = requestHttps(urlStr, context, file);
            }
        } finally {
            if (request != null) {
                request.disconnect();
            }
        }
        return holder;
    }

    /**
     * Creates the connection object without connecting it. Every HttpsURLConnection gets a
     * HostMatchVerifier for its own host, and from Lollipop on it also gets the socket factory of
     * the shared TLS context.
     */
    public static HttpURLConnection openConnection(URL url) throws IOException {
        String protocol = url.getProtocol();
        String schemaHttps = "https";
        if (protocol.startsWith(schemaHttps) &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                && !url.getHost().contains(".package-host.example")) {
            SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
            // The default factory is global to the process, and this type check makes sure
            // CompatSslSocketFactory is installed as the default at most once, only before
            // Lollipop and only for hosts outside ".package-host.example".
            if (!(factory instanceof CompatSslSocketFactory)) {
                if (debug) {
                    Logger.log(LOG_TAG, HttpsURLConnection.getDefaultSSLSocketFactory().getClass().toString());
                }
                HttpsURLConnection.setDefaultSSLSocketFactory(new CompatSslSocketFactory());
            }
        }
        HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
        if (protocol.startsWith(schemaHttps)) {
            boolean compatMode = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
            if (urlConnection instanceof HttpsURLConnection) {  //HttpsURLConnection是HttpURLConnection的子类
                // Built lazily and kept in the static field, so all later HTTPS connections reuse
                // the same context.
                if (sslContext == null) {
                    sslContext = createTlsContext();
                }
                // Before Lollipop the connection keeps the process default factory, which the
                // block above may have replaced.
                if (!compatMode) {
                    ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslContext.getSocketFactory());
                }
                ((HttpsURLConnection)urlConnection).setHostnameVerifier(
                        createHostnameVerifier(urlConnection.getURL().getHost())
                );
            }
        }
        return urlConnection;
    }

    private static HostnameVerifier createHostnameVerifier(String hostname) {
        return new HostMatchVerifier(hostname);
    }

    /**
     * Uses the default key and trust managers of the AndroidOpenSSL provider. Returns null if the
     * provider or the protocol is unavailable or init fails.
     */
    private static SSLContext createTlsContext() {
        SSLContext sslContext = null;

        try {
            sslContext = SSLContext.getInstance("TLS", "AndroidOpenSSL");
            sslContext.init(null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sslContext;
    }

    private static SSLContext createSelfSignedContext(Context context, String file) {
        SSLContext sslContext = null;
        KeyStore keyStore = null;

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = context.getAssets().open("lebian/crt" + File.separator + file + ".crt");
            Log.d(LOG_TAG, "getSSL: crt=crt" + File.separator + file + ".crt");
            Certificate ca = cf.generateCertificate(caInput);
            caInput.close();

            String keyStoreType = KeyStore.getDefaultType();
            keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) initializes an empty store; setCertificateEntry would throw on a
            // store that was never loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            KeyManagerFactory keyFactory = KeyManagerFactory.getInstance("X509");
            keyFactory.init(keyStore, null);
            KeyManager[] keyManagers = keyFactory.getKeyManagers();

            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            tmf.init(keyStore);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            sslContext = SSLContext.getInstance("TLS", "AndroidOpenSSL");
            sslContext.init(keyManagers, trustManagers, null);
        } catch (Exception e) {
            Log.d(LOG_TAG, "getSSL: " + e);
        }
        return sslContext;
    }

    /**
     * Reads WifiInfo.getMeteredHint through reflection. If the method is missing or cannot be
     * invoked, the result is false, so such a network counts as unmetered.
     */
    private static boolean isMeteredWifi(WifiInfo wifiInfo) {
        boolean metered = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Method getMeteredHint = WifiInfo.class.getMethod("getMeteredHint");
                getMeteredHint.setAccessible(true);
                metered = (boolean) getMeteredHint.invoke(wifiInfo);
                return metered;
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return metered;
    }

    /**
     * Has two modes, chosen by the USE_HTTP_OR_HTTPS global setting. A value of 1 uses the bundled
     * certificate named by file plus a HostMatchVerifier for the URL host; any other value uses
     * the platform's default HTTPS handling. The response is read the same way as in requestHttp.
     */
    private static ResultHolder requestHttps(final String urlStr, final Context context, final String file) {

        ResultHolder holder = new ResultHolder();
        holder.code = -1;
        HttpsURLConnection request = null;
        URL url;
        try {
            if (GlobalSettingsHelper.getGlobalInt(context, "USE_HTTP_OR_HTTPS") == 1) {
                Log.d(LOG_TAG, "reqHttps: HTTPS_SELF");
                SSLContext sslContext = createSelfSignedContext(context, file);
                if (sslContext == null) {
                    // Thrown into the catch below, so a missing certificate ends as code -1 rather
                    // than as a request with default trust.
                    throw new RuntimeException("Self Certificate Error");
                }

                url = new URL(urlStr);
                // The cast requires an https URL; any other scheme throws ClassCastException,
                // which is caught and leaves code -1.
                request = (HttpsURLConnection) url.openConnection();
                request.setSSLSocketFactory(sslContext.getSocketFactory());
                request.setHostnameVerifier(
                        createHostnameVerifier(url.getHost())
                );
            } else {
                url = new URL(urlStr);
                request = (HttpsURLConnection)url.openConnection();
            }
            request.setRequestMethod("GET");
            request.setConnectTimeout(1000 * 60);
            holder.code = request.getResponseCode();
            Logger.log(LOG_TAG, "responseCode=%d, url=%s", holder.code, url);
            if (holder.code == HttpURLConnection.HTTP_OK) {
                byte[] buffer = new byte[1024];
                InputStream is = request.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int count = 0;
                while((count = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, count);
                }
                holder.body = new String(baos.toByteArray());
                Logger.log(LOG_TAG, "response=%s", holder.body);
                is.close();
                baos.close();
            }
        } catch (Exception e) {
            Logger.log(LOG_TAG, "url=%s", urlStr);
            e.printStackTrace();
        } finally {
            if (request != null) {
                request.disconnect();
            }
        }
        return holder;
    }


    /**
     * True only when there is an active network and it reports connected; the network type is not
     * checked.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Returns true only for a connected Wi-Fi or Ethernet network that is not treated as a hotspot
     * and whose SSID is not one of the two excluded names.
     */
    public static boolean isWifi(Context context) {
        String trimmed = null;
        boolean wifi = false;
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if(info != null && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET)) {
            WifiInfo wifiInfo = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            boolean hotspot = false;
            if(wifiInfo != null) {
                boolean metered = isMeteredWifi(wifiInfo);
                boolean iphone = false;
                String ssid = wifiInfo.getSSID();
                // Example: an SSID reported as "\"My iPhone\"" loses its leading quote in the
                // first loop and its trailing quote in the second. That leaves My iPhone, whose
                // lowercase form ends with "iphone", so the network counts as a hotspot. An SSID
                // made only of separator characters leaves stripped null, and the name check is
                // skipped.
                if(ssid != null && ssid.length() != 0) {
                    // 去掉 SSID 首尾的引号、空格等字符后判断是否为 iPhone 热点
                    String separators = "*._ '\"";
                    String stripped = null;
                    for(int start = 0; start < ssid.length(); ++start) {
                        if(separators.indexOf(ssid.charAt(start)) == -1) {
                            stripped = ssid.substring(start, ssid.length());
                            break;
                        }
                    }

                    if(!TextUtils.isEmpty(stripped)) {
                        for(int end = stripped.length() - 1; end >= 0; --end) {
                            if(separators.indexOf(stripped.charAt(end)) == -1) {
                                trimmed = stripped.substring(0, end + 1);
                                break;
                            }
                        }

                        if(!TextUtils.isEmpty(trimmed)) {
                            iphone = trimmed.toLowerCase().endsWith("iphone");
                        }
                    }
                }

                // A metered hint alone also marks a hotspot, whatever the name.
                if(metered || iphone) {
                    hotspot = true;
                }
            }

            if(!hotspot) {
                WifiInfo currentInfo = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                // The names are compared with their surrounding double quotes, because getSSID
                // returns a UTF-8 SSID wrapped in quotes. These two networks never count as Wi-Fi.
                if(!currentInfo.getSSID().equals("\"ExampleWifiA\"")
                        && !currentInfo.getSSID().equals("\"ExampleWifiB\"")) {
                    wifi = true;
                }
            }
        }

        return wifi;
    }

}
