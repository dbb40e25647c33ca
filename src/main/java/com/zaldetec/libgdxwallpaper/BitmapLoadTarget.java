/*
 * Receives a Glide load result. When the result is a BitmapDrawable, it passes the bitmap and its
 * stored path to the owner's activity, hides the loading view and posts a ResourceReadyRunnable
 * that wraps this target. The start, failure and clear callbacks do nothing.
 */
package com.zaldetec.libgdxwallpaper;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

final class BitmapLoadTarget extends CustomTarget<Object> {

    final MainActivity.DownloadCallback owner;
    final String path;

    BitmapLoadTarget(MainActivity.DownloadCallback owner, String path) {
        this.owner = owner;
        this.path = path;
    }

    @Override
    public void onLoadStarted(@Nullable Drawable placeholder) {

    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {

    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {

    }

    @Override
    public void onResourceReady(@NonNull Object resource, @Nullable Transition<? super Object> transition) {
        // A resource that is not a Drawable makes this cast throw, while other Drawable types are
        // silently ignored.
        Drawable drawable = (Drawable) resource;
        if (drawable instanceof BitmapDrawable) {
            owner.activity.onWallpaperDownloaded(((BitmapDrawable) drawable).getBitmap(), path);
            Log.e("devlog", "onResourceReady: 下载成功");
            // If the load fails, this line never runs, so the loading view keeps its current
            // visibility.
            owner.activity.loadingView.setVisibility(View.INVISIBLE);
            owner.activity.application.postRunnable(
                    new ResourceReadyRunnable(this)
            );
        }
    }
}
