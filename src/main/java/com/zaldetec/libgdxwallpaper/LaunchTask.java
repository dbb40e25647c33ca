package com.zaldetec.libgdxwallpaper;

/**
 * Posted by scheduleBursts on the main looper. Launches one firework at position, under the
 * renderer's lock, which render() holds on the GL thread while it acts on the stage.
 */
final class LaunchTask implements Runnable {
    final FireworkRenderer renderer;
    final int[] position;

    LaunchTask(FireworkRenderer renderer, int[] position) {
        this.renderer = renderer;
        this.position = position;
    }

    @Override
    public void run() {
        synchronized (renderer) {
            FireworkRenderer.launchFirework(renderer, position);
        }
    }
}
