package com.zaldetec.libgdxwallpaper;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the phone (there is no GPU here): starts the app's real classes as Android would
 * and plays the GL thread by calling libGDX's renderer callbacks: surface created, surface changed
 * to 1080x1920, then a frame every 16 ms while the main looper's clock moves on by as much. The
 * tests use it, and so do the starts in the README:
 * mvn -q test -Dtest=Phone -Dstart=wallpaper [-Dseconds=8] [-Dfolder=THEME_FOLDER]
 * mvn -q test -Dtest=Phone -Dstart=preview [-Durl=IMAGE_PATH_OR_URL]
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    static final GL10 GL = (GL10) Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class<?>[]{GL10.class},
            (proxy, method, args) -> method.getReturnType() == String.class ? "OpenGL ES 2.0" : null);

    static AndroidGraphics graphics() {
        return (AndroidGraphics) Gdx.graphics;
    }

    /** The GL surface is created and changed to 1080x1920, which creates the renderer. */
    static void surface() {
        graphics().onSurfaceCreated(GL, null);
        graphics().onSurfaceChanged(GL, 1080, 1920);
    }

    /** Frames for the given time, the main looper's clock moving on with them. */
    static void play(long millis) {
        for (long t = 0; t < millis; t += 16) {
            shadowOf(getMainLooper()).idleFor(16, MILLISECONDS);
            graphics().onDrawFrame(GL);
        }
    }

    /** Frames until done holds, for at most ten seconds of real time (Glide works on its own threads). */
    static boolean playUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            play(16);
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    static FireworkRenderer renderer() {
        return (FireworkRenderer) Gdx.app.getApplicationListener();
    }

    /**
     * Android starts the wallpaper service; its engine gets a surface and is shown. With a theme
     * folder, libGDX runs new FireworkRenderer(service, folder) in place of the service's own.
     */
    static WallpaperService.Engine startWallpaper(String folder) throws InterruptedException {
        FireworkLiveWallpaper service = Robolectric.buildService(FireworkLiveWallpaper.class).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        if (folder != null) {
            FireworkRenderer themed = new FireworkRenderer(service, folder);
            themed.wallpaperState = service.wallpaperState;
            ReflectionHelpers.setField(Gdx.app, "listener", themed);
        }
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
        surface();
        show(engine, true);
        return engine;
    }

    /**
     * As WallpaperService reports visibility: it records it, then tells the engine. libGDX's
     * wallpaper waits for a frame of the GL thread when shown again, so one draws meanwhile.
     */
    static void show(WallpaperService.Engine engine, boolean visible) throws InterruptedException {
        ReflectionHelpers.setField(engine, "mReportedVisible", visible);
        AtomicBoolean told = new AtomicBoolean();
        Thread glThread = new Thread(() -> {
            while (!told.get()) {
                graphics().onDrawFrame(GL);
                LockSupport.parkNanos(1000000);
            }
        });
        glThread.start();
        engine.onVisibilityChanged(visible);
        told.set(true);
        glThread.join();
    }

    /** The launcher starts MainActivity, with url as the Intent's data when given. */
    static MainActivity startPreview(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (url != null) {
            intent.setData(Uri.parse(url));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        surface();
        return activity;
    }

    static Stage stage(FireworkRenderer renderer) {
        return ReflectionHelpers.getField(renderer, "stage");
    }

    static Image background(FireworkRenderer renderer) {
        return ReflectionHelpers.getField(renderer, "backgroundImage");
    }

    static String kind(FireworkRenderer renderer, Actor actor) {
        return actor == background(renderer) ? "background" : actor.getWidth() == 17 ? "rocket"
                : actor.getWidth() == 800 ? "kaboom" : "actor";
    }

    /** What is on the screen, read from the renderer's own objects. */
    static String screen(FireworkRenderer renderer) {
        StringBuilder text = new StringBuilder();
        for (Actor actor : stage(renderer).getActors()) {
            text.append(String.format("  %s %.0fx%.0f at (%.0f, %.0f)%s%n", kind(renderer, actor), actor.getWidth(),
                    actor.getHeight(), actor.getX(), actor.getY(), actor.isVisible() ? "" : " hidden"));
        }
        return text.append("  particle bursts drawn: ").append(renderer.activeEffects.size()).toString();
    }

    @Test
    public void start() throws InterruptedException {
        long seconds = Long.getLong("seconds", 8);
        if ("preview".equals(System.getProperty("start"))) {
            MainActivity activity = startPreview(System.getProperty("url"));
            play(16);
            System.out.println("Preview started, loading view " + visibility(activity.loadingView) + ":\n" + screen(renderer()));
            playUntil(() -> activity.loadingView.getVisibility() != View.VISIBLE);
            play(500);
            System.out.println("Preview after the download, loading view " + visibility(activity.loadingView) + ":\n" + screen(renderer()));
            String path = PreferenceManager.getDefaultSharedPreferences(activity).getString("firework_bg_url", "");
            System.out.println("firework_bg_url: " + path + ", file: " + new java.io.File(path).length() + " bytes");
            return;
        }
        WallpaperService.Engine engine = startWallpaper(System.getProperty("folder"));
        play(seconds * 1000);
        System.out.println("Wallpaper shown for " + seconds + " s:\n" + screen(renderer()));
        show(engine, false);
        play(3000);
        System.out.println("Hidden for 3 s, asleep " + renderer().wallpaperState.isAsleep + ":\n" + screen(renderer()));
        show(engine, true);
        play(seconds * 1000);
        System.out.println("Shown again for " + seconds + " s:\n" + screen(renderer()));
    }

    static String visibility(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
