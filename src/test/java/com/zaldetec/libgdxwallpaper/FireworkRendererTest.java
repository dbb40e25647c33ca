/*
 * Robolectric tests of FireworkRenderer driven through the Phone helper. They cover a round of
 * rockets, kabooms and bursts, the effect chosen by height, the cap on stage actors, theme
 * folders, the background and how it follows firework_bg_url, and pause, resume and dispose.
 * Background sizes follow a cover rule on the 1080x1920 screen that the default background fills
 * exactly. The image is scaled by the larger of the two ratios, centred across and laid at y 0.
 */
package com.zaldetec.libgdxwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.GdxNativesLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FireworkRendererTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    /** A PNG of the given size, which both libGDX and BitmapFactory read. */
    static File image(File file, int width, int height) {
        // Pixmap and PixmapIO need libGDX's native code loaded first. The pixmap is left blank
        // because only its size matters.
        GdxNativesLoader.load();
        Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
        PixmapIO.writePNG(new FileHandle(file), pixmap);
        pixmap.dispose();
        return file;
    }

    private static void setBgUrl(String path) {
        // commit() rather than apply(), so the value is stored before the next step reads or
        // reacts to it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("firework_bg_url", path).commit();
    }

    static void assertBackground(FireworkRenderer renderer, float width, float height, float x) {
        Image background = Phone.background(renderer);
        assertEquals(width, background.getWidth(), 0.5f);
        assertEquals(height, background.getHeight(), 0.5f);
        assertEquals(x, background.getX(), 0.5f);
        assertEquals(0, background.getY(), 0.5f);
        // Index 0 means the background is drawn before every other actor, so it lies beneath them.
        assertEquals(0, Phone.stage(renderer).getActors().indexOf(background, true));
    }

    /** A theme folder with copies of the bundled files; its effects are named theme_high and theme_low. */
    private File theme() throws IOException {
        File folder = temporaryFolder.newFolder("theme");
        for (String name : new String[]{"bundle1.png", "bundle2.png", "bundle3.png", "bundle4.png", "bundle5.png",
                "bundle6.png", "kaboom.png", "b1.png", "b2.png", "b3.png", "b4.png", "b5.png", "high_fire.p", "low_fire.p"}) {
            try (InputStream in = getClass().getResourceAsStream("/assets/particle/" + name)) {
                byte[] bytes = in.readAllBytes();
                if (name.endsWith(".p")) {
                    // Keeps the .p text after its first underscore and puts theme_ in front, so
                    // effects loaded from this folder have emitter names starting with theme_,
                    // unlike high_fire and low_fire.
                    bytes = ("theme_" + new String(bytes, StandardCharsets.UTF_8).split("_", 2)[1]).getBytes(StandardCharsets.UTF_8);
                }
                Files.write(new File(folder, name).toPath(), bytes);
            }
        }
        // back.jpg holds 200x100 PNG data, which the cover rule turns into 3840x1920.
        image(new File(folder, "back.jpg"), 200, 100);
        return folder;
    }

    private static float[] position(ParticleEffect effect) {
        // The first emitter's position stands for where the burst was placed.
        ParticleEmitter emitter = effect.getEmitters().first();
        return new float[]{emitter.getX(), emitter.getY()};
    }

    @Test
    public void roundFliesRocketsThenKaboomsThenBurstsThatAreRemovedWhenComplete() throws InterruptedException {
        Phone.startWallpaper(null);
        FireworkRenderer renderer = Phone.renderer();
        List<Texture> bundles = ReflectionHelpers.getField(renderer, "bundleTextures");
        // Identity sets count each actor once, however many frames it is seen in.
        Set<Actor> rockets = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Actor> kabooms = Collections.newSetFromMap(new IdentityHashMap<>());
        List<ParticleEffect> bursts = new ArrayList<>();
        // Samples every 16 ms for just under one 6 s round.
        for (int time = 0; time < 5900; time += 16) {
            Phone.play(16);
            for (Actor actor : Phone.stage(renderer).getActors()) {
                String kind = Phone.kind(renderer, actor);
                (kind.equals("rocket") ? rockets : kind.equals("kaboom") ? kabooms : new ArrayList<Actor>()).add(actor);
            }
            for (FireworkRenderer.ActiveEffect active : renderer.activeEffects) {
                ParticleEffect effect = active.effect;
                if (!bursts.contains(effect)) {
                    bursts.add(effect);
                }
            }
        }
        // A round flies six or seven rockets, each 17x90 and textured with one of the bundle
        // images.
        assertTrue(rockets.size() + " rockets", rockets.size() == 6 || rockets.size() == 7);
        for (Actor rocket : rockets) {
            assertEquals(17, rocket.getWidth(), 0);
            assertEquals(90, rocket.getHeight(), 0);
            assertTrue(bundles.contains(((TextureRegionDrawable) ((Image) rocket).getDrawable()).getRegion().getTexture()));
        }
        assertFalse(bursts.isEmpty());
        // each burst opens where a kaboom, 800x800 and centred on the target, flashes and goes
        Phone.play(100);
        for (ParticleEffect burst : bursts) {
            boolean flashed = false;
            for (Actor kaboom : kabooms) {
                // A kaboom is 800 square, so x + 400 and y + 400 give its centre. A null stage
                // means it has already been taken away.
                flashed |= kaboom.getStage() == null && Math.abs(kaboom.getX() + 400 - position(burst)[0]) < 1
                        && Math.abs(kaboom.getY() + 400 - position(burst)[1]) < 1;
            }
            assertTrue(flashed);
        }
        // After 5 s more, every burst has completed and has left activeEffects.
        Phone.play(5000);
        for (ParticleEffect burst : bursts) {
            assertTrue(burst.isComplete());
            for (FireworkRenderer.ActiveEffect active : renderer.activeEffects) {
                assertFalse(active.effect == burst);
            }
        }
        // each particle image becomes a texture once: 6 bundles, the kaboom, the background and b1..b5
        assertTrue(Texture.getNumManagedTextures() <= 13);
    }

    @Test
    public void launchPicksTheEffectByHeightTrimsTheStageAndWaitsOutAPause() throws InterruptedException {
        Phone.startWallpaper(null);
        FireworkRenderer renderer = Phone.renderer();
        Phone.play(16);
        // y 1440 chooses high_fire and 1439 chooses low_fire, so 1440 is the lowest height for the
        // high effect.
        FireworkRenderer.launchFirework(renderer, new int[]{540, 1440});
        Phone.play(16);
        assertEquals("high_fire", renderer.particleEffect.getEmitters().first().getName());
        FireworkRenderer.launchFirework(renderer, new int[]{540, 1439});
        Phone.play(16);
        assertEquals("low_fire", renderer.particleEffect.getEmitters().first().getName());

        // Sixty launches in a row never push the stage past 100 actors.
        for (int i = 0; i < 60; i++) {
            FireworkRenderer.launchFirework(renderer, new int[]{300, 1000});
            assertTrue(Phone.stage(renderer).getActors().size <= 100);
        }

        // Once paused, a launch adds no actor and queues nothing.
        renderer.pause();
        FireworkRenderer.launchFirework(renderer, new int[]{300, 1000});
        assertEquals(0, Phone.stage(renderer).getActors().size);
        assertTrue(renderer.pendingLaunches.isEmpty());
    }

    @Test
    public void themeFolderPlaysFromItsOwnFiles() throws Exception {
        File folder = theme();
        Phone.startWallpaper(folder.getPath());
        FireworkRenderer renderer = Phone.renderer();
        Phone.play(16);
        // The theme's back.jpg becomes the background.
        assertBackground(renderer, 3840, 1920, -1380);
        List<Texture> bundles = ReflectionHelpers.getField(renderer, "bundleTextures");
        // The theme's six bundle images are loaded as the rocket textures.
        assertEquals(6, bundles.size());
        Phone.play(4000);
        assertTrue(renderer.particleEffect.getEmitters().first().getName().startsWith("theme_"));
    }

    @Test
    public void themeFolderWithoutTexturesLaunchesNothing() throws Exception {
        Phone.startWallpaper(temporaryFolder.newFolder("empty").getPath());
        FireworkRenderer renderer = Phone.renderer();
        Phone.play(7000);
        // Without the theme's images, no kaboom texture is made and the stage stays empty, not
        // even holding a background, for more than a round.
        assertNull(renderer.kaboomTexture);
        assertEquals(0, Phone.stage(renderer).getActors().size);
    }

    @Test
    public void backgroundCoversTheScreenAndFollowsFireworkBgUrl() throws InterruptedException {
        Phone.startWallpaper(null);
        FireworkRenderer renderer = Phone.renderer();
        Phone.play(16);
        assertBackground(renderer, 1080, 1920, 0);
        Image first = Phone.background(renderer);

        // 200x100 is scaled by 1920 / 100 = 19.2 to 3840x1920, then centred at (1080 - 3840) / 2 =
        // -1380.
        setBgUrl(image(new File(temporaryFolder.getRoot(), "wide.png"), 200, 100).getPath());
        // the listener runs on the main thread; the texture and the stage change wait for the GL thread
        assertSame(first, Phone.background(renderer));
        Phone.play(16);
        assertBackground(renderer, 3840, 1920, -1380);
        // A handle of 0 shows that the previous background's texture was disposed.
        assertEquals(0, ((TextureRegionDrawable) first.getDrawable()).getRegion().getTexture().getTextureObjectHandle());
        // 100x200 is scaled by 1080 / 100 = 10.8 to 1080x2160. Since y stays 0, the extra height
        // runs past the top.
        setBgUrl(image(new File(temporaryFolder.getRoot(), "tall.png"), 100, 200).getPath());
        Phone.play(16);
        assertBackground(renderer, 1080, 2160, 0);
        // An empty value is ignored and the current background is kept.
        setBgUrl("");
        Phone.play(16);
        assertBackground(renderer, 1080, 2160, 0);
    }

    @Test
    public void backgroundAtStartFromFireworkBgUrlFallsBackToTheThemesBackJpg() throws Exception {
        // A value stored before start gives the first background.
        setBgUrl(image(new File(temporaryFolder.getRoot(), "tall.png"), 100, 200).getPath());
        Phone.startWallpaper(null);
        Phone.play(16);
        assertBackground(Phone.renderer(), 1080, 2160, 0);

        // A path to a missing file falls back to the theme's back.jpg.
        setBgUrl(new File(temporaryFolder.getRoot(), "missing.png").getPath());
        Phone.startWallpaper(theme().getPath());
        Phone.play(16);
        assertBackground(Phone.renderer(), 3840, 1920, -1380);
    }

    @Test
    public void pauseClearsAndStopsResumeRestartsDisposeFrees() throws InterruptedException {
        Phone.startWallpaper(null);
        FireworkRenderer renderer = Phone.renderer();
        Phone.play(3000);
        // pause() empties the stage, the active effects and the queued launches at once.
        renderer.pause();
        assertEquals(0, Phone.stage(renderer).getActors().size);
        assertTrue(renderer.activeEffects.isEmpty());
        assertTrue(renderer.pendingLaunches.isEmpty());
        // While paused, 7 s, more than one round, passes without anything appearing.
        Phone.play(7000);
        assertEquals(0, Phone.stage(renderer).getActors().size);
        assertTrue(renderer.activeEffects.isEmpty());

        renderer.resume();
        Phone.play(16);
        assertBackground(renderer, 1080, 1920, 0);
        // still paused when resume() schedules, so the first round comes with the next tick
        Phone.play(6500);
        assertTrue(Phone.stage(renderer).getActors().size > 1);

        // dispose() frees the kaboom texture, leaving its handle 0, and clears the stage.
        renderer.dispose();
        assertEquals(0, renderer.kaboomTexture.getTextureObjectHandle());
        assertEquals(0, Phone.stage(renderer).getActors().size);
    }
}
