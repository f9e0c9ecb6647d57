/*
 * Checks HttpRequester and its helpers against a local SdkServer under Robolectric: the signed
 * fields of a post in debug and release mode, dropping a repeated post while it is pending,
 * PendingRequests under two threads, retry at a backup address, the choice of the next kept
 * address, image loading and downloads. Each test gets a fresh server whose lookup answers its own
 * address, then reruns init so that the kept list points there. Lister outcomes reach the test
 * thread through one shared queue.
 */
package com.norvinor.sdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.norvinor.sdk.admin.AiwuSDK;
import com.norvinor.sdk.httplister.HttpBitmapLister;
import com.norvinor.sdk.httplister.HttpResultLister;
import com.norvinor.sdk.model.Constant;
import com.norvinor.sdk.presenter.NormalUtil;
import com.norvinor.sdk.presenter.ServerAddressPresenter;
import com.sun.net.httpserver.HttpServer;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {
    /**
     * The message the tests expect from Error when a request fails and there is no kept address
     * left to retry at.
     */
    private static final String NETWORK_ERROR = "网络异常，请稍后再试";

    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private final Recorder recorder = new Recorder();
    private Application app;
    private SdkServer server;

    /** Puts what reaches a lister in results: "code body", "widthxheight" or the exception. */
    private class Recorder implements HttpResultLister, HttpBitmapLister {
        @Override
        public void Success(int code, String result) {
            results.add(code + " " + result);
        }

        @Override
        public void Success(Bitmap bitmap) {
            results.add(bitmap.getWidth() + "x" + bitmap.getHeight());
        }

        @Override
        public void Error(Exception e) {
            results.add(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new SdkServer();
        server.addresses.add(server.address);
        app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putInt("aiwu.GameId", 7);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // Reset for each test, because a test may point this static field at a dead address.
        Constant.REQUEST_SERVER_ADDRESS_URL = server.address + "/Api/ServerAddress.aspx";
        AiwuSDK.setDebugModel(false);
        init();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** AiwuSDK.init, then waits for the lookup's worker, the unnamed thread that HttpRequester starts. */
    private void init() throws InterruptedException {
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        AiwuSDK.init(app);
        for (Thread worker : Thread.getAllStackTraces().keySet()) {
            // A new thread with a default Thread- name is taken to be the lookup's worker. Joining
            // it means the kept addresses are loaded before the test runs, with a wait of 10
            // seconds at most per thread.
            if (!running.contains(worker) && worker.getName().startsWith("Thread-")) {
                worker.join(10000);
            }
        }
    }

    private void post(String url) {
        // The amount holds a space, non-ASCII text, & and =, so it only comes back whole if the
        // form encoding escapes them.
        post(url, "6 元&x=1");
    }

    private void post(String url, String amount) {
        Map<String, String> form = new HashMap<>();
        form.put("Amount", amount);
        HttpRequester.getInstance().post(url, form, recorder);
    }

    private Object result() throws InterruptedException {
        return results.poll(10, TimeUnit.SECONDS);
    }

    private JSONObject successData() throws Exception {
        String reply = String.valueOf(result());
        assertTrue(reply, reply.startsWith("200 "));
        // Drops the four-character "200 " prefix and returns Data, the fields the server received
        // minus Sign.
        return new JSONObject(reply.substring(4)).getJSONObject("Data");
    }

    private static String deadAddress() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    @Test
    public void postInDebugModeSendsSignedFieldsAndGetsPlainReply() throws Exception {
        // Stored where ShareManager reads it; commit writes at once, so the token is there before
        // the post.
        app.getSharedPreferences("AiwuSDK", Context.MODE_PRIVATE).edit().putString("Token", "token-1").commit();
        // With isDebug sent as true, the server replies in plain JSON, and the token is sent too.
        AiwuSDK.setDebugModel(true);
        post(server.address + "/Api/Pay.aspx");
        JSONObject data = successData();
        assertEquals("6 元&x=1", data.getString("Amount"));
        // GameId 7 comes from the meta-data set in setUp, and VersionCode 1 from
        // Constant.SDK_VERSION_CODE.
        assertEquals("7", data.getString("GameId"));
        assertEquals("1", data.getString("VersionCode"));
        assertEquals(NormalUtil.getUniquePsuedo(), data.getString("Serial"));
        assertTrue(data.getString("Time").matches("\\d+"));
        assertEquals("true", data.getString("isDebug"));
        assertEquals("token-1", data.getString("Token"));
    }

    @Test
    public void postInReleaseModeDecryptsTheReply() throws Exception {
        // Without isDebug, the server encrypts its reply under the request's Sign, so readable
        // fields here show that the reply was decrypted with the same Sign.
        post(server.address + "/Api/Pay.aspx");
        JSONObject data = successData();
        assertEquals("6 元&x=1", data.getString("Amount"));
        assertTrue(!data.has("isDebug") && !data.has("Token"));
    }

    @Test
    public void duplicatePostIsDroppedWhilePendingUnlessInit() throws Exception {
        AtomicInteger arrived = new AtomicInteger();
        CountDownLatch secondArrived = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer holding = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets both held requests be handled at once; with one thread, the first
        // would block while it waits for the second.
        holding.setExecutor(Executors.newCachedThreadPool());
        holding.createContext("/", exchange -> {
            arrived.incrementAndGet();
            try {
                // The second form waits for the release, and any other form waits until the second
                // has arrived, so both are known to be in flight together.
                if (new String(exchange.getRequestBody().readAllBytes()).contains("Amount=second")) {
                    secondArrived.countDown();
                    release.await(10, TimeUnit.SECONDS);
                } else {
                    secondArrived.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        holding.start();
        String base = "http://127.0.0.1:" + holding.getAddress().getPort();
        post(base + "/Api/Pay.aspx", "first");
        post(base + "/Api/Pay.aspx", "second");
        assertEquals("200 {}", result());
        // The first reply frees the first form's key and leaves the second's pending.
        post(base + "/Api/Pay.aspx", "first");
        // secondArrived is already at zero, so this repeat answers at once.
        assertEquals("200 {}", result());
        // Still pending, so this repeat is dropped: it gets no callback, and nothing reaches the
        // server.
        post(base + "/Api/Pay.aspx", "second");
        // Init.aspx posts go out even while an identical one is pending, so both arrive and block
        // on the release.
        post(base + "/Api/Init.aspx", "second");
        post(base + "/Api/Init.aspx", "second");
        release.countDown();
        for (int i = 0; i < 3; i++) {
            assertEquals("200 {}", result());
        }
        // Nothing more arrives within a second, so the dropped post never called back.
        assertNull(results.poll(1, TimeUnit.SECONDS));
        // The five are first, second, first again and the two Init posts; the dropped repeat never
        // arrived.
        assertEquals(5, arrived.get());
        holding.stop(0);
    }

    @Test
    public void pendingKeysStayWholeWhileThreadsAddAndRemove() throws Exception {
        // Two threads each add and remove their own key a million times. Any RuntimeException in
        // the worker is collected, while one in the caller would fail the test directly.
        PendingRequests pending = new PendingRequests();
        BlockingQueue<Object> failures = new LinkedBlockingQueue<>();
        Thread worker = new Thread(() -> {
            try {
                for (int i = 0; i < 1000000; i++) {
                    pending.add("worker");
                    pending.remove("worker");
                }
            } catch (RuntimeException e) {
                failures.add(e);
            }
        });
        worker.start();
        for (int i = 0; i < 1000000; i++) {
            pending.add("caller");
            pending.remove("caller");
        }
        worker.join();
        assertEquals("[]", failures.toString());
        assertTrue(!pending.contains("caller") && !pending.contains("worker"));
    }

    @Test
    public void failedPostIsRetriedAtTheBackupAddress() throws Exception {
        String dead = deadAddress();
        // This base is not kept, so the request moves to the first kept address, the server, and
        // succeeds there.
        post(dead + "/Api/Pay.aspx");
        assertEquals("6 元&x=1", successData().getString("Amount"));

        // The server answers a non-.aspx path with 404, and its own address is the last kept one,
        // so there is nowhere to retry and Error gets the network message.
        post(server.address + "/Api/Missing.php");
        assertEquals(NETWORK_ERROR, ((Exception) result()).getMessage());

        Constant.REQUEST_SERVER_ADDRESS_URL = dead + "/Api/ServerAddress.aspx";
        // A failing lookup URL is expected to give its raw ConnectException rather than move to a
        // backup.
        post(Constant.REQUEST_SERVER_ADDRESS_URL);
        assertTrue(result() instanceof ConnectException);
    }

    @Test
    public void serverAddressIsTheNextKeptOne() throws Exception {
        server.addresses.clear();
        server.addresses.addAll(Arrays.asList("http://a.example", "https://b.example:8443", "http://c.example"));
        init();
        ServerAddressPresenter presenter = ServerAddressPresenter.getInstance();
        // other.example:81 is not kept, so index -1 plus one picks the first, a.example, and the
        // path and query stay.
        assertEquals("http://a.example/Api/Pay.aspx?x=1", presenter.getServerAddress("http://other.example:81/Api/Pay.aspx?x=1"));
        // b is at index 1, so the url moves to c at index 2.
        assertEquals("http://c.example/Api/Pay.aspx", presenter.getServerAddress("https://b.example:8443/Api/Pay.aspx"));
        // c is last, so there is no next address and the result is empty.
        assertEquals("", presenter.getServerAddress("http://c.example/Api/Pay.aspx"));
        ServerAddressPresenter.instance = null;
        // A new presenter keeps no addresses, so next is 0 against size 0 and any url gives an
        // empty result.
        assertEquals("", ServerAddressPresenter.getInstance().getServerAddress("http://a.example/Api/Pay.aspx"));
    }

    @Test
    public void loadBitmapDecodesImageAndTakesPathsFromTheImageHost() throws Exception {
        HttpRequester.getInstance().loadBitmap(server.address + "/icon.png", recorder);
        assertEquals("4x3", result());
        // A bare path is expected to be put after the image host, whose name the resulting
        // UnknownHostException carries.
        HttpRequester.getInstance().loadBitmap("/icon.png", recorder);
        Object error = result();
        assertTrue(error instanceof UnknownHostException && ((Exception) error).getMessage().contains("p.image-host.example"));
    }

    @Test
    public void downloadFileEnqueuesRequestIntoDownloadsAndToasts() {
        HttpRequester.downloadFile(app, server.address + "/files/game.apk", "game.apk");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one request goes to DownloadManager, for the given URL, saved as game.apk under
        // Download, and the toast names the file.
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(server.address + "/files/game.apk", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/game.apk"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("game.apk"));
    }
}
