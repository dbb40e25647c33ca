/*
 * Robolectric tests of the preview activity. They check that it plays the show and downloads the
 * image its Intent names, from a file or over HTTP, into firework_bg.png. The path is then
 * recorded as firework_bg_url and shown as the background. A failed load, or a result that is not
 * a bitmap, must change none of these. A loopback HttpServer serves the HTTP case and can hold
 * back its replies.
 */
package com.zaldetec.libgdxwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;

import com.bumptech.glide.Glide;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private HttpServer server;

    @After
    public void tearDown() {
        // Glide keeps one shared instance; tearing it down makes the next test build a new one.
        Glide.tearDown();
        if (server != null) {
            server.stop(0);
        }
    }

    private static String bgUrl(MainActivity activity) {
        // Empty when nothing has been recorded.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("firework_bg_url", "");
    }

    /** Checks the download from the started preview to its background. */
    private static void assertDownloaded(MainActivity activity) throws InterruptedException {
        // The loading view leaves VISIBLE once the download has been handled; playUntil reports
        // whether that happened.
        assertTrue(Phone.playUntil(() -> activity.loadingView.getVisibility() != View.VISIBLE));
        String path = bgUrl(activity);
        assertEquals(new File(activity.getFilesDir(), "firework_bg.png").getPath(), path);
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(200, saved.getWidth());
        assertEquals(100, saved.getHeight());
        // One GL frame turns the saved file into the background: 200x100 covers as 3840x1920 at
        // -1380.
        Phone.play(16);
        FireworkRendererTest.assertBackground(activity.fireworkRenderer, 3840, 1920, -1380);
    }

    @Test
    public void previewPlaysTheShowWithNothingToDownload() throws InterruptedException {
        MainActivity activity = Phone.startPreview(null);
        // The running renderer is the activity's own.
        assertSame(activity.fireworkRenderer, Phone.renderer());
        Phone.play(2000);
        // With no url, download returns early and the loading view stays invisible.
        assertEquals(View.INVISIBLE, activity.loadingView.getVisibility());
        assertTrue(Phone.stage(activity.fireworkRenderer).getActors().size > 1);
    }

    @Test
    public void downloadsAnImageFileIntoThePreview() throws InterruptedException {
        assertDownloaded(Phone.startPreview(
                FireworkRendererTest.image(new File(temporaryFolder.getRoot(), "wide.png"), 200, 100).getPath()));
    }

    @Test
    public void downloadsAnImageOverHttpAndLeavesAMissingOneLoading() throws Exception {
        byte[] image = Files.readAllBytes(FireworkRendererTest.image(new File(temporaryFolder.getRoot(), "wide.png"), 200, 100).toPath());
        AtomicInteger misses = new AtomicInteger();
        CountDownLatch answer = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, which is read back into address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // Every reply waits on the latch, so the test can see the load while it is still
                // in progress.
                answer.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            boolean found = exchange.getRequestURI().getPath().equals("/wide.png");
            if (!found) {
                misses.incrementAndGet();
            }
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? image.length : -1);
            exchange.getResponseBody().write(found ? image : new byte[0]);
            exchange.close();
        });
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        MainActivity activity = Phone.startPreview(address + "/wide.png");
        Phone.play(500);
        // The held response keeps the loading view showing.
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
        answer.countDown();
        assertDownloaded(activity);

        // Drops the Glide instance used for the first load before the second one starts.
        Glide.tearDown();
        activity = Phone.startPreview(address + "/missing.png");
        Phone.play(16);
        Object background = Phone.background(activity.fireworkRenderer);
        // Waits until the server has answered a miss. The pause and the extra frames give the
        // failure time to reach the activity.
        assertTrue(Phone.playUntil(() -> misses.get() > 0));
        Thread.sleep(300);
        Phone.play(500);
        // A failed load leaves the loading view up and the background as it was.
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
        assertSame(background, Phone.background(activity.fireworkRenderer));
    }

    @Test
    public void onlyABitmapResultOrTheDownloadChangesThePreview() throws InterruptedException {
        MainActivity activity = Phone.startPreview(null);
        Phone.play(16);
        activity.loadingView.setVisibility(View.VISIBLE);
        String path = FireworkRendererTest.image(new File(temporaryFolder.getRoot(), "wide.png"), 200, 100).getPath();
        // A ColorDrawable result is not a bitmap, so nothing is saved, recorded or shown, and the
        // loading view stays up.
        new BitmapLoadTarget(new MainActivity.DownloadCallback(activity), path).onResourceReady(new ColorDrawable(0xff0000ff), null);
        Phone.play(16);
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
        assertEquals("", bgUrl(activity));
        FireworkRendererTest.assertBackground(activity.fireworkRenderer, 1080, 1920, 0);

        // With the activity set as its callback, the renderer does not act on a firework_bg_url
        // change by itself.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("firework_bg_url", path).commit();
        Phone.play(16);
        FireworkRendererTest.assertBackground(activity.fireworkRenderer, 1080, 1920, 0);
        assertSame(activity, ReflectionHelpers.getField(activity.fireworkRenderer, "callback"));
    }
}
