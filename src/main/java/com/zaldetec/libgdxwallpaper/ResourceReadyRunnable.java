package com.zaldetec.libgdxwallpaper;

/**
 * Runs on the GL thread, where textures may be made: the downloaded file becomes the preview's
 * background.
 */
final class ResourceReadyRunnable implements Runnable {
    final BitmapLoadTarget target;

    ResourceReadyRunnable(BitmapLoadTarget target) {
        this.target = target;
    }

    @Override
    public void run() {
        target.owner.activity.fireworkRenderer.setBackground(target.path, true);
    }
}
