package com.zaldetec.libgdxwallpaper;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The preview screen: the firework show with a loading view over it. The Intent's data, when
 * given, is the address of a wallpaper image to download.
 */
public class MainActivity extends AndroidApplication implements WallpaperListener {
    View loadingView;
    Application application;
    FireworkRenderer fireworkRenderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.fireworkRenderer = new FireworkRenderer(this, null);
        this.fireworkRenderer.setCallback(this);
        this.application = this;
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.addView(initializeForView(this.fireworkRenderer));
        this.loadingView = new ProgressBar(this);
        this.loadingView.setVisibility(View.INVISIBLE);
        frameLayout.addView(this.loadingView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(frameLayout);
        new DownloadCallback(this).download(getIntent().getDataString());
    }

    /**
     * Saves the downloaded wallpaper at path and records it as firework_bg_url, which the live
     * wallpaper's renderer follows.
     */
    void onWallpaperDownloaded(Bitmap bitmap, String path) {
        try (FileOutputStream outputStream = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } catch (IOException e) {
            Log.e("Firework", "onWallpaperDownloaded: save error", e);
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("firework_bg_url", path).apply();
    }

    static final class DownloadCallback {
        final MainActivity activity;

        DownloadCallback(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Loads the image at url (a file path or an address) into the app-private wallpaper file,
         * with the loading view shown meanwhile. Nothing starts without a url.
         */
        void download(String url) {
            if (TextUtils.isEmpty(url)) {
                return;
            }
            activity.loadingView.setVisibility(View.VISIBLE);
            String path = new File(activity.getFilesDir(), "firework_bg.png").getAbsolutePath();
            // BitmapLoadTarget takes any resource, and forwards only a bitmap.
            Glide.with(activity).load(url).into((Target) new BitmapLoadTarget(this, path));
        }
    }
}
