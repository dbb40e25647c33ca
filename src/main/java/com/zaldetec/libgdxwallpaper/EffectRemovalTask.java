package com.zaldetec.libgdxwallpaper;

/**
 * Hands a particle burst to render(), which draws it and removes it once complete.
 */
final class EffectRemovalTask implements Runnable {
    final FireworkRenderer renderer;
    final FireworkRenderer.ActiveEffect activeEffect;

    EffectRemovalTask(FireworkRenderer renderer, FireworkRenderer.ActiveEffect activeEffect) {
        this.renderer = renderer;
        this.activeEffect = activeEffect;
    }

    @Override
    public void run() {
        synchronized (renderer) {
            renderer.activeEffects.add(activeEffect);
        }
    }
}
