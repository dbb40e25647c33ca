package com.zaldetec.libgdxwallpaper;

/**
 * Posted by spawnPendingEffects to run its task once the rocket's flight time has passed.
 */
final class DelayedTask implements Runnable {
    final Runnable task;

    DelayedTask(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
}
