/*
 * Sends signed form POST requests on background threads and reports each reply to an
 * HttpResultLister, downloads bitmaps, and queues file downloads through the system
 * DownloadManager. In post, a url-plus-data key is registered in the shared PendingRequests so an
 * identical request is dropped while one is in flight, and the key is removed once a reply arrives
 * or the call fails. Fields from ShareManager, NormalUtil and the manifest are merged into the
 * caller's map, sorted, joined into a string that is signed, then percent-encoded as the body. A
 * non-200 reply or a failed connection retries through the address ServerAddressPresenter gives
 * for the url. getInstance installs the default TLS socket factory before the first instance
 * exists.
 */
package com.norvinor.sdk.http;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.norvinor.sdk.AiwuJNI;
import com.norvinor.sdk.admin.AiwuSDK;
import com.norvinor.sdk.httplister.HttpBitmapLister;
import com.norvinor.sdk.httplister.HttpResultLister;
import com.norvinor.sdk.model.Constant;
import com.norvinor.sdk.presenter.NormalUtil;
import com.norvinor.sdk.presenter.ServerAddressPresenter;
import com.norvinor.sdk.presenter.ShareManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequester {
    public static String logTag = "AiwuSDK_http_request";
    public static HttpRequester instance = null;

    /**
     * Lazy singleton: the first call installs the TLS factory once, then creates the instance that
     * retries in post reach through the static field.
     */
    public static HttpRequester getInstance() {
        if (instance == null) {
            HttpRequester.initSslContext();
            instance = new HttpRequester();
        }
        return instance;
    }

    public static void initSslContext() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // 使用系统默认的证书校验
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
        }
    }

    public void post(final String url, final Map<String, String> data, final HttpResultLister lister) {
        String dataKey = data.toString();
        //防重复提交,Init.aspx不受限制
        if (!url.contains("Init.aspx") && PendingRequests.getInstance().contains(url + dataKey)) {
            // A duplicate returns silently, so its listener is never called.
            return;
        } else {
            // Completion removes this url+data key (see PendingRequests.remove).
            PendingRequests.getInstance().add(url + dataKey);
        }

        if (AiwuSDK.getDebugModel()){
            // Like the fields below, this is written into the caller's own map, so a retry that
            // passes the same map on re-puts them over the earlier values.
            data.put("isDebug", "true");
        }

        String token = ShareManager.getToken(AiwuSDK.getApplicationContext());
        ApplicationInfo appInfo = NormalUtil.getAppInfo(AiwuSDK.getApplicationContext());

        data.put("Token", token);
        data.put("Serial", NormalUtil.getUniquePsuedo());
        // This expects aiwu.GameId in the manifest meta-data. If it or all meta-data is absent,
        // 0 is still sent.
        data.put("GameId", (appInfo.metaData == null ? 0 : appInfo.metaData.getInt("aiwu.GameId")) + "");

        final StringBuilder result = new StringBuilder();
        StringBuilder signContent = new StringBuilder();
        // TreeMap orders keys by case-sensitive String order, so capitalised keys come first:
        // "Token" sorts before "amount".
        SortedMap<String, String> posts = new TreeMap<>(data);

        posts.put("VersionCode", "" + NormalUtil.getSdkVersionCode());
        Set<String> set = posts.keySet();
        // Seconds since the epoch; the same value goes into the Time field and into the signing
        // call, so the two always match.
        long time = System.currentTimeMillis() / 1000L;
        posts.put("Time", time + "");

        // set is a live view of posts, so Time, added just above, is included. Keys with empty
        // values are skipped: {a=1, b=, c=3} gives "a=1&c=3&", with the trailing '&' cut off
        // before signing.
        for (Iterator<String> iterator = set.iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            if (!NormalUtil.isEmpty(posts.get(key))) {
                signContent.append(key + "=" + posts.get(key) + "&");
            }
        }

        // post returns at once; the task runs on a new thread and is not kept, so call()'s return
        // value and any exception it throws are never read.
        FutureTask<String> futureTask = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                HttpURLConnection httpConn = null;
                BufferedReader reader = null;
                boolean replied = false;
                try {
                    URL murl = new URL(url);
                    httpConn = (HttpURLConnection) murl.openConnection();
                    // Both timeouts are 5000 ms; exceeding either throws into the catch below,
                    // which treats it as a failed attempt.
                    httpConn.setConnectTimeout(5000);
                    httpConn.setReadTimeout(5000);
                    // 设置是否向HttpURLConnection输出
                    httpConn.setRequestMethod("POST");
                    httpConn.setDoOutput(true);
                    httpConn.setDoInput(true);
                    httpConn.setUseCaches(false);

                    httpConn.setInstanceFollowRedirects(true);
                    httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    httpConn.connect();
                    DataOutputStream out = new DataOutputStream(httpConn.getOutputStream());

                    StringBuilder bodyContent = new StringBuilder();
                    // The signature covers the raw, unencoded values. Sign is added to posts only
                    // afterwards, so it is not part of the signed string, yet it does appear in
                    // the body.
                    String sign = AiwuJNI.a().wlbHt(signContent.toString().substring(0, signContent.length() - 1), time);
                    posts.put("Sign", sign);
                    Set<String> set = posts.keySet();
                    for (Iterator<String> iterator = set.iterator(); iterator.hasNext(); ) {
                        String key = iterator.next();
                        if (!NormalUtil.isEmpty(posts.get(key))) {
                            // Only values are percent-encoded in UTF-8; keys go out as they are.
                            // Sign lands in its sorted position, between Serial and Time.
                            bodyContent.append(key + "=" + URLEncoder.encode(posts.get(key), "UTF-8") + "&");
                        }
                    }
                    String body = bodyContent.toString().substring(0, bodyContent.length() - 1);

                    // writeBytes keeps only the low byte of each char; the encoded values are
                    // plain ASCII, so they pass through unchanged.
                    out.writeBytes(body);
                    out.flush();
                    out.close();    // flush and close
                    String line = null;
                    InputStream is = null;
                    // A 200 reply is read from the input stream and a 500 from the error stream;
                    // any other code leaves result empty.
                    if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        is = httpConn.getInputStream();
                        reader = new BufferedReader(new InputStreamReader(is));

                        while ((line = reader.readLine()) != null) {
                            result.append(line);
                        }
                    }

                    if (httpConn.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        is = httpConn.getErrorStream();
                        reader = new BufferedReader(new InputStreamReader(is));

                        while ((line = reader.readLine()) != null) {
                            result.append(line);
                        }
                    }

                    // The key is dropped before any listener runs, so a listener may resubmit the
                    // same request. PendingRequests.remove deletes the last stored entry that
                    // contains this key.
                    PendingRequests.getInstance().remove(url + dataKey);
                    // From here on, an exception skips the failover in the catch block.
                    replied = true;
                    if (lister != null) {
                        // A reply of "Unknown", or any reply with no '{' (an empty one included),
                        // is replaced by what AiwuJNI.a().a returns for the sign and that reply,
                        // and the replacement is what the listener receives.
                        if (result.toString().equals("Unknown")
                                || isNotJson(result.toString())) {
                            String decryptStr = AiwuJNI.a().a(sign, result.toString());
                            if (AiwuSDK.getDebugModel()){
                                Log.d(logTag, "POST:" + "\n" + "url:" + url + "\n" + "body:" + body + "\n" + "decryptStr:" + decryptStr);
                            }

                            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                try {
                                    // The parse only checks the reply so a JSON failure can be
                                    // logged. Success is called either way, with the unparsed
                                    // string.
                                    new JSONObject(decryptStr);
                                } catch (Exception e) {
                                    if (e instanceof JSONException) {
                                        e.printStackTrace();
                                        Log.e("AIWU_SDK", "检查到签名与AiwuSDK.setDebugModel关联不统一，请验证debug模式！如还有问题，请联系爱吾SDK技术人员");
                                    }
                                }
                                lister.Success(httpConn.getResponseCode(), decryptStr);
                            } else {
                                // A non-200 reply tries the backup address, unless this url is the
                                // server-address lookup itself, which would otherwise retry
                                // through its own backup.
                                if (!url.equals(Constant.REQUEST_SERVER_ADDRESS_URL)) {
                                    String tempAddress = getBackupAddress(url);
                                    if (!tempAddress.equals("")) {
                                        instance.post(tempAddress, data, lister);
                                    } else {
                                        lister.Error(new Exception("网络异常，请稍后再试"));
                                    }
                                } else {
                                    lister.Error(new Exception("网络异常，请稍后再试"));
                                }
                            }
                        } else {

                            if (AiwuSDK.getDebugModel()){
                                Log.d(logTag, "POST:" + "\n" + "url:" + url + "\n" + "body:" + body + "\n" + "response:" + result.toString());
                            }
                            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                try {
                                    new JSONObject(result.toString());
                                } catch (Exception e) {
                                    if (e instanceof JSONException) {
                                        e.printStackTrace();
                                        Log.e("AIWU_SDK", "检查到签名与AiwuSDK.setDebugModel关联不统一，请验证debug模式！！如还有问题请联系爱吾SDK技术人员");
                                    }
                                }
                                lister.Success(httpConn.getResponseCode(), result.toString());
                            } else {
                                if (!url.equals(Constant.REQUEST_SERVER_ADDRESS_URL)) {
                                    String tempAddress = getBackupAddress(url);
                                    if (!tempAddress.equals("")) {
                                        instance.post(tempAddress, data, lister);
                                    } else {
                                        lister.Error(new Exception("网络异常，请稍后再试"));
                                    }
                                } else {
                                    lister.Error(new Exception("网络异常，请稍后再试"));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception thrown after the reply was handed on, for example inside a
                    // listener callback, is only printed.
                    if (replied) {
                        // The reply was read and handed on, so nothing is retried.
                        e.printStackTrace();
                        return result.toString();
                    }
                    // A connection or write failure frees the key, then follows the same failover
                    // as a non-200 reply. On the server-address url the original exception goes to
                    // the listener.
                    PendingRequests.getInstance().remove(url + dataKey);
                    Log.d(logTag, "POST:" + "\n" + "url:" + url + "\n" + "body:" + e.toString());
                    if (!url.equals(Constant.REQUEST_SERVER_ADDRESS_URL)) {
                        String tempAddress = getBackupAddress(url);
                        if (!tempAddress.equals("")) {
                            instance.post(tempAddress, data, lister);
                        } else if (lister != null) {
                            lister.Error(new Exception("网络异常，请稍后再试"));
                        }
                    } else if (lister != null) {
                        lister.Error(e);
                    }

                    e.printStackTrace();
                } finally {
                    // 关闭资源
                    if (null != reader) {
                        // Only the last reader assigned is closed. disconnect releases the
                        // connection whether the attempt succeeded or failed.
                        reader.close();
                    }

                    if (null != httpConn) {
                        httpConn.disconnect();
                    }
                }
                return result.toString();
            }

        });
        new Thread(futureTask).start();
    }

    /**
     * Any '{' anywhere counts as JSON: "err{x" returns false, while "" and "Unknown" return true.
     */
    private boolean isNotJson(String result) {
        if (result.contains("{")) {
            return false;
        }
        return true;
    }

    /**
     * An empty string means no backup is known, and the callers then report an error instead of
     * retrying.
     */
    private String getBackupAddress(String url) {
        return ServerAddressPresenter.getInstance().getServerAddress(url);
    }

    // 使用HttpURLConnection实现图片的下载
    public void loadBitmap(String url, final HttpBitmapLister lister) {
        FutureTask<Bitmap> lFuture = new FutureTask<>(new Callable<Bitmap>() {
            @Override
            public Bitmap call() {
                Bitmap bitmap = null;
                try {

                    String tempUrl = url;
                    // A url with neither scheme text is treated as a path on the fixed image host,
                    // so "/img/a.png" becomes that host followed by "/img/a.png".
                    if (!(url.contains("http:") || url.contains("https:"))) {
                        tempUrl = "https://p.image-host.example" + url;
                    }
                    URL picurl = new URL(tempUrl);
                    // 获取到连接
                    HttpURLConnection conn = (HttpURLConnection) picurl.openConnection();
                    conn.setRequestProperty("Referer", "http://www.referer-site.example/");
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    // BitmapFactory.decodeStream returns null for data it cannot decode, so
                    // Success can receive null.
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    if (lister != null) {
                        lister.Success(bitmap);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    if (lister != null) {
                        lister.Error(e);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (lister != null) {
                        lister.Error(e);
                    }
                }
                return bitmap;
            }
        });

        new Thread(lFuture).start();
    }

    public static void downloadFile(Context activity, String url, String fileName) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The file is saved under fileName in the public Downloads directory.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        // 获取系统服务
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // 加入下载队列
        downloadManager.enqueue(request);
        // The toast is shown right after the request is queued, before DownloadManager has run the
        // download.
        NormalUtil.showToast(activity, "下载完成，请至处/storage/emulated/0/download/" + fileName + " 查看文件");
    }
}
