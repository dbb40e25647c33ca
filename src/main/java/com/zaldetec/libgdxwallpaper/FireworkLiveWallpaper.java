package com.zaldetec.libgdxwallpaper;

import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;

/**
 * The live wallpaper: runs the firework show from the bundled assets. libGDX never pauses the
 * renderer when the wallpaper is hidden, so the engines keep wallpaperState asleep while none is
 * visible.
 */
public class FireworkLiveWallpaper extends AndroidLiveWallpaperService {
    final WallpaperState wallpaperState = new WallpaperState();

    @Override
    public void onCreateApplication() {
        super.onCreateApplication();
        FireworkRenderer fireworkRenderer = new FireworkRenderer(this, null);
        fireworkRenderer.wallpaperState = wallpaperState;
        initialize(fireworkRenderer);
    }

    @Override
    public Engine onCreateEngine() {
        return new AndroidWallpaperEngine() {
            @Override
            public void onResume() {
                super.onResume();
                wallpaperState.isAsleep = visibleEngines == 0;
            }

            @Override
            public void onPause() {
                super.onPause();
                wallpaperState.isAsleep = visibleEngines == 0;
            }
        };
    }

    public static final class WallpaperState {
        // Read by render() on the GL thread.
        public volatile boolean isAsleep;
    }
}
