/*
 * Robolectric tests of the live wallpaper service. They check that a started wallpaper runs the
 * show, and that hiding its engine puts wallpaperState to sleep so the stage freezes until the
 * engine is shown again. Rockets are compared by position, so a change between two samples shows
 * the show is moving.
 */
package com.zaldetec.libgdxwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.service.wallpaper.WallpaperService;

import com.badlogic.gdx.scenes.scene2d.Actor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FireworkLiveWallpaperTest {

    private static List<String> rockets(FireworkRenderer renderer) {
        List<String> rockets = new ArrayList<>();
        // Each rocket is reduced to its x,y text so two samples can be compared with equals.
        for (Actor actor : Phone.stage(renderer).getActors()) {
            if (Phone.kind(renderer, actor).equals("rocket")) {
                rockets.add(actor.getX() + "," + actor.getY());
            }
        }
        return rockets;
    }

    @Test
    public void wallpaperPlaysTheShow() throws InterruptedException {
        Phone.startWallpaper(null);
        FireworkRenderer renderer = Phone.renderer();
        assertFalse(renderer.wallpaperState.isAsleep);
        Phone.play(1000);
        List<String> first = rockets(renderer);
        assertFalse(first.isEmpty());
        Phone.play(100);
        // Any rocket moving within the 100 ms makes the two lists differ.
        assertFalse(first.equals(rockets(renderer)));
    }

    @Test
    public void hiddenWallpaperSleepsAndWakesWhenShown() throws InterruptedException {
        WallpaperService.Engine engine = Phone.startWallpaper(null);
        FireworkRenderer renderer = Phone.renderer();
        Phone.play(4200);
        // With its only engine hidden no engine is visible, so the state goes to sleep.
        Phone.show(engine, false);
        assertTrue(renderer.wallpaperState.isAsleep);
        List<String> frozen = rockets(renderer);
        int actors = Phone.stage(renderer).getActors().size;
        // two ticks pass, at 6 s and 12 s: no round starts and nothing acts
        Phone.play(8000);
        assertEquals(frozen, rockets(renderer));
        assertEquals(actors, Phone.stage(renderer).getActors().size);

        // Showing the engine again wakes the state, and rockets return within the next round.
        Phone.show(engine, true);
        assertFalse(renderer.wallpaperState.isAsleep);
        Phone.play(6000);
        assertFalse(rockets(renderer).isEmpty());
    }
}
