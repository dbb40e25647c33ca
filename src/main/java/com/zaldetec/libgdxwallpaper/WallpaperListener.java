package com.zaldetec.libgdxwallpaper;

/**
 * The type of FireworkRenderer's callback. With one set in MainActivity, the renderer leaves
 * firework_bg_url changes to the activity.
 */
public interface WallpaperListener {
}
