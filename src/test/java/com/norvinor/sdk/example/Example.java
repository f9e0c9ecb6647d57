/*
 * Runs the SDK the way a host app would, against a local SdkServer under Robolectric, and prints
 * each outcome instead of asserting it. It sets up the server, meta-data and lookup URL, then
 * waits for init's lookup so that a retried request has a kept address to go to. After that it
 * posts a form, posts to a closed port so that the backup address answers, loads an image and
 * starts a download.
 */
package com.norvinor.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.norvinor.sdk.admin.AiwuSDK;
import com.norvinor.sdk.http.HttpRequester;
import com.norvinor.sdk.httplister.HttpBitmapLister;
import com.norvinor.sdk.httplister.HttpResultLister;
import com.norvinor.sdk.model.Constant;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sdkserver.SdkServer;

/**
 * The library as a host app uses it, against the stand-in server: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        SdkServer server = new SdkServer();
        // A request whose base is not kept moves to the first kept address, so this single entry
        // sends such a retry back to this server.
        server.addresses.add(server.address);
        Application app = RuntimeEnvironment.getApplication();
        // What the host's manifest gives: <meta-data android:name="aiwu.GameId" android:value="1001"/>
        Bundle metaData = new Bundle();
        metaData.putInt("aiwu.GameId", 1001);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        // Set before init, because init starts the lookup at this URL at once.
        Constant.REQUEST_SERVER_ADDRESS_URL = server.address + "/Api/ServerAddress.aspx";

        // Snapshot of the live threads, so the lookup's worker shows up as a thread that is new
        // after init.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        AiwuSDK.init(app);
        // The lookup of the backup addresses runs on an unnamed worker thread: wait until it has answered.
        for (Thread worker : Thread.getAllStackTraces().keySet()) {
            // The worker is told apart by its default Thread- name, and each wait is capped at 10
            // seconds so that a hung lookup can't stall the run.
            if (!running.contains(worker) && worker.getName().startsWith("Thread-")) {
                worker.join(10000);
            }
        }

        // Listers are called on worker threads, so their outcomes reach this thread through a
        // queue; poll waits up to 10 seconds and prints null if nothing came.
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        HttpResultLister replies = new HttpResultLister() {
            @Override
            public void Success(int code, String result) {
                results.add(code + " " + result);
            }

            @Override
            public void Error(Exception e) {
                results.add(e);
            }
        };
        Map<String, String> form = new HashMap<>();
        form.put("Nick", "player one");
        HttpRequester.getInstance().post(server.address + "/Api/Hello.aspx", form, replies);
        System.out.println("post: " + results.poll(10, TimeUnit.SECONDS));

        int deadPort;
        // Binding port 0 picks a free port; once the socket closes nothing listens there, so a
        // connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        Map<String, String> retried = new HashMap<>();
        retried.put("Nick", "player two");
        HttpRequester.getInstance().post("http://127.0.0.1:" + deadPort + "/Api/Hello.aspx", retried, replies);
        System.out.println("post through the backup address: " + results.poll(10, TimeUnit.SECONDS));

        HttpRequester.getInstance().loadBitmap(server.address + "/icon.png", new HttpBitmapLister() {
            @Override
            public void Success(Bitmap bitmap) {
                results.add(bitmap.getWidth() + "x" + bitmap.getHeight());
            }

            @Override
            public void Error(Exception e) {
                results.add(e);
            }
        });
        System.out.println("loadBitmap: " + results.poll(10, TimeUnit.SECONDS));

        HttpRequester.downloadFile(app, server.address + "/files/game.apk", "game.apk");
        // downloadFile reports through a toast, read here from Robolectric's record of the latest
        // one.
        System.out.println("downloadFile: " + ShadowToast.getTextOfLatestToast());
        server.stop();
    }
}
