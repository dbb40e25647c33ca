/*
 * Draws a firework live wallpaper with libGDX: a background image, rockets that fly from the
 * bottom centre of the screen to random burst points, a flash image and a particle effect at each
 * burst. startLoop runs scheduleBursts on a main-looper Handler every few seconds, and
 * scheduleBursts posts delayed LaunchTask runnables carrying burst positions. launchFirework adds
 * rocket and flash actors to the stage and queues a LaunchRequest. On the GL thread, render turns
 * the queued requests into pooled particle effects through spawnPendingEffects and draws the
 * effects in activeEffects over the stage. create must run before the loop starts, pause and
 * resume stop and restart it, and a change to the firework_bg_url preference swaps the background
 * on the GL thread.
 */
package com.zaldetec.libgdxwallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.StreamUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public final class FireworkRenderer extends ApplicationAdapter implements LifecycleListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Effects whose bursts are showing. render draws each one after the stage, and removes and
     * disposes it once drawEffect returns true; pause, resume and setActive(false) empty the list.
     */
    final ArrayList<ActiveEffect> activeEffects;
    private Image backgroundImage;
    private String backgroundPath;
    Texture kaboomTexture;
    private Stage stage;
    ParticleEffect particleEffect;
    /**
     * Set by startLoop and cleared by pause; it keeps startLoop from posting a second tick loop,
     * and scheduleBursts does nothing while it is false.
     */
    private boolean running;
    /**
     * Set by pause and cleared by the next spawnPendingEffects call, which drops the queued
     * launches; while it is true, launchFirework and scheduleBursts return without doing anything.
     */
    private boolean paused;
    private boolean backgroundAbsolute;
    /**
     * With burstInterval it sets the number of bursts per tick: 4 / 0.5 = 8, minus 2, plus under 2
     * from random, so 6 or 7 with the create defaults.
     */
    private float burstDensity;
    /**
     * Seconds over which one tick's launches are spread; the tick period is this value times
     * intervalScale.
     */
    private float burstInterval;
    private float launchSpeed;
    FireworkLiveWallpaper.WallpaperState wallpaperState;
    private float intervalScale;
    /**
     * Filled by launchFirework and drained at the end of each active frame by spawnPendingEffects,
     * inside render's synchronized block.
     */
    final ArrayList<LaunchRequest> pendingLaunches;
    Handler handler;
    Runnable tickTask;
    private ArrayList<Texture> bundleTextures;
    /**
     * When true, scheduleBursts picks burst points in the middle three fifths of the screen in
     * both directions; launchFirework sets it false.
     */
    private boolean spreadAcrossScreen;
    private WallpaperListener callback;
    Context context;
    /**
     * Empty means the bundled particle/ and background/ assets are used; otherwise files are read
     * from this directory by absolute path.
     */
    String directory;
    private ParticleEffectPool effectPool;
    /**
     * Gates render: when false, render disposes and drops the active effects instead of acting and
     * drawing the stage.
     */
    private boolean active;
    // The particle images, each made a texture once and shared by every reload of the template.
    private final HashMap<FileHandle, Texture> particleTextures = new HashMap<>();
    // The application whose GL thread runs this renderer.
    private Application application;

    /**
     * Only stores state and registers for preference changes; textures, the stage and the loop are
     * made later, in create on the GL thread.
     */
    public FireworkRenderer(Context context, String directory) {
        this.effectPool = null;
        this.spreadAcrossScreen = false;
        this.active = true;
        this.activeEffects = new ArrayList<>();
        this.pendingLaunches = new ArrayList<>();
        this.context = context;
        this.directory = directory;
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Starts one firework toward startPos, given in screen pixels with y measured up from the
     * bottom: a rocket image flies there from the bottom centre, a flash image appears on arrival,
     * and a LaunchRequest queues the particle burst with the flight time as its delay.
     */
    static void launchFirework(final FireworkRenderer fireworkRenderer, final int[] startPos) {
        // Nothing is launched while paused, or when the directory lacked kaboom.png or every
        // bundle image.
        if (fireworkRenderer.paused || fireworkRenderer.kaboomTexture == null || fireworkRenderer.bundleTextures.isEmpty()) {
            return;
        }
        // Since Math.random() is below 1, the index drawn is 1 to 5, capped at the last index when
        // fewer bundle textures loaded.
        Texture texture = fireworkRenderer.bundleTextures.get(Math.min(fireworkRenderer.bundleTextures.size() - 1, (int) ((1.0d + (5.0d * Math.random())))));
        Actor rocket = new Image(texture);
        rocket.setPosition(Gdx.graphics.getWidth(), -1000.0f);
        Image kaboom = new Image(fireworkRenderer.kaboomTexture);
        kaboom.setPosition(-1000.0f, -1000.0f);
        kaboom.addAction(Actions.visible(false));
        fireworkRenderer.stage.addActor(rocket);
        fireworkRenderer.stage.addActor(kaboom);
        rocket.setSize(17.0f, 90.0f);
        rocket.toFront();
        kaboom.setSize(800.0f, 800.0f);
        kaboom.toFront();
        double horizontalDistance = Math.abs(startPos[0] - (double) (Gdx.graphics.getWidth() / 2));
        // Flight time is the distance from the bottom centre to the burst point, divided by
        // launchSpeed: with width 1080 and startPos (740, 1200), dx is 200, the distance is about
        // 1216.6 and the time is about 1.74 s.
        float flightTime = (float) Math.sqrt((horizontalDistance * horizontalDistance) + ((double) startPos[1] * startPos[1])) / fireworkRenderer.launchSpeed;
        double rotation = 0.0d;
        // Rotation is the path's angle from vertical in degrees: counterclockwise for points left
        // of centre, and 360 minus the angle for points right of it. The example gives about
        // 350.5, and a point on the centre line keeps 0.
        if (startPos[0] > fireworkRenderer.stage.getWidth() / 2.0d) {
            rotation = 360.0d - ((Math.atan2(startPos[0] - (fireworkRenderer.stage.getWidth() / 2.0d), startPos[1]) * 180.0d) / Math.PI);
        } else if (startPos[0] < fireworkRenderer.stage.getWidth() / 2.0d) {
            rotation = (Math.atan2((fireworkRenderer.stage.getWidth() / 2.0d) - startPos[0], startPos[1]) * 180.0d) / Math.PI;
        }
        boolean leftOrCentre = rotation <= 90.0d;
        rocket.setRotation((float) rotation);
        // Both branches give the path's angle above the horizontal in degrees, 80.5 in the
        // example; it is multiplied by pi here and divided by 180 below, which turns it into
        // radians.
        double elevation = (rotation > 90.0d ? -270.0d + rotation : 90.0d - rotation) * Math.PI;
        double sin = Math.sin(elevation / 180.0d);
        double cos = Math.cos(elevation / 180.0d);
        double[] endPoint;
        // The end point offsets the burst point by terms built from the rocket's 90 height, its
        // 8.5 half-width and the angle's sine and cosine, with a separate formula for each side of
        // the screen.
        if (leftOrCentre) {
            endPoint = new double[]{startPos[0] + ((cos * 90.0d) - (8.5d * sin)), startPos[1] - ((8.5d * cos) + (90.0d * sin))};
        } else {
            endPoint = new double[]{startPos[0] - (((cos * cos * 17.0d) / 2.0d / sin) + (90.0d * cos) + (8.5d / sin)), startPos[1] - ((90.0d * sin) - (8.5d * cos))};
        }
        // Past 100 actors, the 50 at the start of the actor array are dropped at once; toFront
        // above keeps the newest pair at the end.
        if (fireworkRenderer.stage.getActors().size > 100) {
            fireworkRenderer.stage.getActors().removeRange(0, 50);
        }
        // The rocket is hidden, moved to the bottom centre, shown, flown to the end point over
        // flightTime, then hidden and removed; the zero-length steps take effect at the next act.
        rocket.addAction(Actions.sequence(Actions.fadeOut(0.0f), Actions.moveTo(fireworkRenderer.stage.getWidth() / 2.0f, 0.0f), Actions.fadeIn(0.0f), Actions.moveTo((float) endPoint[0], (float) endPoint[1], flightTime), Actions.fadeOut(0.0f), Actions.removeActor(rocket)));
        // The 800-pixel flash is centred on the burst point by subtracting 400. After flightTime
        // it is shown, fades over 0.01 s and is removed, so it appears as the rocket arrives.
        kaboom.addAction(Actions.sequence(Actions.moveTo(startPos[0] - 400.0f, startPos[1] - 400.0f), Actions.delay(flightTime, Actions.sequence(Actions.visible(true), Actions.fadeOut(0.01f), Actions.removeActor(kaboom)))));
        // A second random number from 1 to 5 picks the particle image bN.png, from particle/ or
        // from the given directory.
        String imageNumber = String.valueOf((int) ((1.0d + (5.0d * Math.random()))));
        String imagePath = "particle/b" + imageNumber + ".png";
        if (!TextUtils.isEmpty(fireworkRenderer.directory)) {
            imagePath = fireworkRenderer.directory + "/b" + imageNumber + ".png";
        }
        if (imagePath != null && !imagePath.equals("")) {
            fireworkRenderer.spreadAcrossScreen = false;
            final LaunchRequest launchRequest = new LaunchRequest();
            launchRequest.path = imagePath;
            // The duration of 2000 goes to the effect's setDuration; delay is the flight time in
            // seconds.
            launchRequest.duration = 2000;
            launchRequest.delay = flightTime;
            launchRequest.position = startPos;
            fireworkRenderer.pendingLaunches.add(launchRequest);
        }
    }

    /**
     * Runs on the GL thread at the end of each active frame. For each queued request it picks an
     * effect file, reloads the shared template, takes an effect from the pool placed at the burst
     * point, and hands it in an ActiveEffect to a task posted after the flight time; the
     * ActiveEffect is not added to activeEffects here.
     */
    private void spawnPendingEffects() {
        int size = this.pendingLaunches.size();
        // The first active frame after a pause drops everything queued and clears paused, which
        // lets scheduleBursts and launchFirework work again.
        if (this.paused) {
            this.pendingLaunches.clear();
            this.paused = false;
            return;
        }
        int i = 0;
        while (i < size) {
            final LaunchRequest launchRequest = this.pendingLaunches.get(i);
            if (launchRequest == null) {
                size++;
            } else {
                String imagePath = launchRequest.path;
                int duration = launchRequest.duration;
                float delay = launchRequest.delay;
                int[] position = launchRequest.position;
                final ActiveEffect activeEffect = new ActiveEffect();
                // Bursts at or above three quarters of the screen height use high_fire.p, and
                // lower ones use low_fire.p; with a height of 1920 the threshold is y 1440.
                String effectPath = TextUtils.isEmpty(this.directory) ? position[1] >= Gdx.graphics.getHeight() * 3 / 4 ? "particle/high_fire.p" : "particle/low_fire.p" : position[1] >= Gdx.graphics.getHeight() * 3 / 4 ? this.directory + "/high_fire.p" : this.directory + "/low_fire.p";
                if (Gdx.files.internal(effectPath).exists() && Gdx.files.internal(imagePath).exists()) {
                    // The one template is reloaded for every request, its image from particleTextures.
                    // If neither the internal nor the absolute files exist, it keeps its previous
                    // load and the error is only logged.
                    this.particleEffect.load(Gdx.files.internal(effectPath), Gdx.files.internal(imagePath));
                } else if (Gdx.files.absolute(effectPath).exists() && Gdx.files.absolute(imagePath).exists()) {
                    this.particleEffect.load(Gdx.files.absolute(effectPath), Gdx.files.absolute(imagePath));
                } else {
                    Log.e("Firework", "AddParticle: err");
                }
                // The pool is built only once, from the template, with up to 5 free effects kept.
                if (this.effectPool == null) {
                    this.effectPool = new ParticleEffectPool(this.particleEffect, 5, 5);
                }
                ParticleEffectPool.PooledEffect effect = this.effectPool.obtain();
                effect.setPosition(position[0], position[1]);
                effect.setDuration(duration);
                activeEffect.effect = effect;
                // The delay in seconds becomes milliseconds, so the task waits as long as the
                // rocket flies: 1740 ms in the launch example.
                this.handler.postDelayed(new DelayedTask(new EffectRemovalTask(this, activeEffect)), (long) (1000.0f * delay));
            }
            i++;
        }
        // The queue is emptied after the loop, including requests that only logged a load error.
        this.pendingLaunches.clear();
    }

    /**
     * Steps one effect through its states each frame. It returns true only once, on the frame
     * after the effect completes, which tells render to remove and dispose it; state 0 draws with
     * the frame's delta, and states from 2 up return false.
     */
    private boolean drawEffect(ActiveEffect activeEffect) {
        boolean remove = true;
        switch (activeEffect.state) {
            case 0:
                activeEffect.effect.draw(this.stage.getBatch(), Gdx.graphics.getDeltaTime());
                if (activeEffect.effect.isComplete()) {
                    activeEffect.state = 1;
                }
                return false;
            case 1:
                activeEffect.state = 2;
                break;
            default:
                remove = false;
                break;
        }
        return remove;
    }

    /**
     * Runs on each tick of the handler: it picks this tick's launch count, spreads their delays
     * over burstInterval and posts one LaunchTask per burst point. It does nothing when the loop
     * is stopped, when the wallpaper is asleep, or before a pause has been cleared.
     */
    private void scheduleBursts() {
        if (!this.running || (this.wallpaperState != null && this.wallpaperState.isAsleep)) {
            return;
        }
        if (!this.paused) {
            // With the defaults, a value from 0 to under 2, plus 8, minus 2, floors to 6 or 7
            // launches.
            int count = (int) ((Math.random() * 2.0d) + (this.burstInterval / this.burstDensity) - 2.0d);
            float[] delays = new float[count + 1];
            // launch delays: a third in the first 3/8 of the interval, a third in the middle quarter, the rest in the last 3/8
            for (int i = 0; i < count; i++) {
                if (i < count / 3) {
                    delays[i] = (float) ((3.0d * (this.burstInterval * Math.random())) / 8.0d);
                } else if (i < (count * 2) / 3) {
                    delays[i] = (this.burstInterval * 3.0f / 8.0f) + ((float) ((this.burstInterval * Math.random()) / 4.0d));
                } else {
                    delays[i] = (this.burstInterval * 5.0f / 8.0f) + ((float) ((3.0d * (this.burstInterval * Math.random())) / 8.0d));
                }
            }
            // The array has one slot more than the first loop fills, and that slot stays 0. After
            // sorting it comes first, so the first launch is posted at once and the largest delay
            // drawn is not used.
            Arrays.sort(delays);
            int rightCount = 0;
            int leftCount = 0;
            for (int i = 0; i < count; i++) {
                int[] position;
                synchronized (this) {
                    if (this.spreadAcrossScreen) {
                        // Spread mode: x falls between a fifth and four fifths of the width, and y
                        // between a fifth and four fifths of the height.
                        position = new int[]{((int) ((Math.random() * Gdx.graphics.getWidth() * 3.0d) / 5.0d)) + (Gdx.graphics.getWidth() / 5), ((int) ((Math.random() * Gdx.graphics.getHeight() * 3.0d) / 5.0d)) + (Gdx.graphics.getHeight() / 5)};
                    } else {
                        double random = Math.random();
                        double random2 = Math.random();
                        // Otherwise y lies from H/2 to 15H/16. The same random value picks x's
                        // band: the narrower band from 3W/16 to 13W/16 goes with values of 2/3 or
                        // more, so those points lie above H/2 + 7H/24, and lower points use the
                        // band from W/8 to 7W/8.
                        if ((6.0d * random) >= 4.0d) {
                            position = new int[]{((int) ((random2 * Gdx.graphics.getWidth() * 5.0d) / 8.0d)) + ((Gdx.graphics.getWidth() * 3) / 16), (int) (((random * Gdx.graphics.getHeight() * 7.0d) / 16.0d) + (Gdx.graphics.getHeight() / 2))};
                        } else {
                            position = new int[]{((int) ((random2 * Gdx.graphics.getWidth() * 3.0d) / 4.0d)) + (Gdx.graphics.getWidth() / 8), (int) (((random * Gdx.graphics.getHeight() * 7.0d) / 16.0d) + (Gdx.graphics.getHeight() / 2))};
                        }
                    }
                }
                // keep the bursts balanced between both halves of the screen by mirroring the surplus
                if (position[0] > Gdx.graphics.getWidth() / 2 && rightCount < count / 2) {
                    rightCount++;
                } else if (position[0] > Gdx.graphics.getWidth() / 2 && rightCount >= count / 2) {
                    // With width 1080 and count 6, a fourth point right of centre at x 800 is
                    // mirrored to 280 and counted on the left.
                    position[0] = Gdx.graphics.getWidth() - position[0];
                    leftCount++;
                } else if (position[0] > Gdx.graphics.getWidth() / 2 || leftCount >= count / 2) {
                    if (position[0] <= Gdx.graphics.getWidth() / 2 && leftCount >= count / 2) {
                        position[0] = Gdx.graphics.getWidth() - position[0];
                        rightCount++;
                    }
                } else {
                    leftCount++;
                }
                // Each delay in seconds becomes milliseconds; the position array goes to the
                // LaunchTask as it is.
                this.handler.postDelayed(new LaunchTask(this, position), (long) (delays[i] * 1000.0f));
            }
        }
    }

    /**
     * Runs on the GL thread. It loads up to six rocket textures, the flash texture, the particle
     * template and the background, then starts the burst loop.
     */
    @Override
    public final void create() {
        this.bundleTextures = new ArrayList<>();
        this.stage = new Stage();
        this.application = Gdx.app;
        // Bundled assets bundle1 to bundle6 are loaded without a check; in a directory, missing
        // files are skipped, so bundleTextures may hold fewer than six or none.
        for (int i = 1; i < 7; i++) {
            if (TextUtils.isEmpty(this.directory)) {
                this.bundleTextures.add(new Texture("particle/bundle" + i + ".png"));
            } else {
                FileHandle bundleFile = new FileHandle(this.directory + "/bundle" + i + ".png");
                if (bundleFile.exists()) {
                    this.bundleTextures.add(new Texture(bundleFile));
                }
            }
        }
        // kaboomTexture stays null when the directory has no kaboom.png, and launchFirework then
        // does nothing.
        if (TextUtils.isEmpty(this.directory)) {
            this.kaboomTexture = new Texture(Gdx.files.internal("particle/kaboom.png"));
        } else {
            FileHandle kaboomFile = new FileHandle(this.directory + "/kaboom.png");
            if (kaboomFile.exists()) {
                this.kaboomTexture = new Texture(kaboomFile);
            }
        }
        this.running = false;
        this.paused = false;
        // Defaults: 6 or 7 bursts spread over 4 s, rockets at 700 pixels per second, and a tick
        // every 4 × 1.5 = 6 s.
        this.burstDensity = 0.5f;
        this.burstInterval = 4.0f;
        this.launchSpeed = 700.0f;
        this.intervalScale = 1.5f;
        // The template looks up each image file in particleTextures before loading it, so
        // reloading the template for every burst reuses the textures; dispose frees them.
        this.particleEffect = new ParticleEffect() {
            @Override
            protected Texture loadTexture(FileHandle file) {
                Texture texture = particleTextures.get(file);
                if (texture == null) {
                    texture = super.loadTexture(file);
                    particleTextures.put(file, texture);
                }
                return texture;
            }
        };
        // A saved firework_bg_url wins and is read as an absolute path. Otherwise the bundled
        // default.jpg is used, or back.jpg in the directory by absolute path.
        String backgroundUrl = PreferenceManager.getDefaultSharedPreferences(this.context).getString("firework_bg_url", "");
        if (TextUtils.isEmpty(backgroundUrl)) {
            if (TextUtils.isEmpty(this.directory)) {
                setBackground("background/default.jpg", false);
            } else {
                setBackground(this.directory + "/back.jpg", true);
            }
        } else {
            setBackground(backgroundUrl, true);
        }
        startLoop();
    }

    /**
     * Frees GL resources: the listed effects, the pool's free effects, the stage, the rocket,
     * flash and cached particle textures, and the background texture taken from its drawable.
     */
    @Override
    public final void dispose() {
        Iterator<ActiveEffect> it = this.activeEffects.iterator();
        while (it.hasNext()) {
            ParticleEffect particleEffect = it.next().effect;
            if (particleEffect != null) {
                particleEffect.dispose();
            }
        }
        if (this.effectPool != null) {
            this.effectPool.clear();
        }
        if (this.stage != null) {
            this.stage.dispose();
        }
        if (this.kaboomTexture != null) {
            this.kaboomTexture.dispose();
        }
        if (this.bundleTextures != null) {
            for (Texture texture : this.bundleTextures) {
                texture.dispose();
            }
        }
        for (Texture texture : this.particleTextures.values()) {
            texture.dispose();
        }
        if (this.backgroundImage != null) {
            ((TextureRegionDrawable) this.backgroundImage.getDrawable()).getRegion().getTexture().dispose();
        }
    }

    /**
     * Loads path as the background texture, and decodes it as a Bitmap to size the image so that
     * it covers the screen. If the texture fails, back.jpg in the directory is tried. The path and
     * flag used are saved for resume.
     */
    public final void setBackground(String path, boolean absolute) {
        Texture texture = null;
        Bitmap bitmap = null;
        FileInputStream inputStream = null;
        try {
            // When absolute is true, path is an absolute file path. Otherwise it is an internal
            // asset, also read from the classpath under /assets/. The Bitmap serves only for its
            // dimensions.
            if (absolute) {
                if (this.backgroundImage != null) {
                    this.backgroundImage.addAction(Actions.removeActor());
                }
                texture = new Texture(Gdx.files.absolute(path));
                try {
                    inputStream = new FileInputStream(path);
                } catch (FileNotFoundException e) {
                    Log.e("Firework", "setBackground: isAbsolute error");
                    e.printStackTrace();
                }
                bitmap = BitmapFactory.decodeStream(inputStream);
                StreamUtils.closeQuietly(inputStream);
            } else {
                texture = new Texture(path);
                bitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream("/assets/" + path));
            }
        } catch (Exception e) {
            // a background that fails to load falls back to the directory's own image below
        }
        try {
            if (texture == null) {
                path = this.directory + "/back.jpg";
                FileHandle fileHandle = new FileHandle(this.directory + "/back.jpg");
                if (fileHandle.exists()) {
                    texture = new Texture(fileHandle);
                }
                try {
                    inputStream = new FileInputStream(path);
                } catch (FileNotFoundException e2) {
                    Log.e("Firework", "setBackground: isAbsolute error");
                    e2.printStackTrace();
                }
                bitmap = BitmapFactory.decodeStream(inputStream);
                StreamUtils.closeQuietly(inputStream);
                // Without a decodable back.jpg the method returns before backgroundPath is
                // touched, so the previous background stays.
                if (bitmap == null) {
                    return;
                }
                absolute = false;
            }
            if (texture != null) {
                if (this.backgroundImage != null) {
                    // The replaced background is off the stage, or leaves it at the next act,
                    // before the next draw.
                    ((TextureRegionDrawable) this.backgroundImage.getDrawable()).getRegion().getTexture().dispose();
                }
                this.backgroundImage = new Image(texture);
                if (bitmap != null) {
                    // Cover fit: an image proportionally taller than the screen takes the screen
                    // width, sits at the bottom and overflows at the top. Otherwise it takes the
                    // screen height and is centred horizontally: a 1920×1080 image on a 1080×1920
                    // screen gets a width of about 3413 and an x of about -1167.
                    if ((float) bitmap.getHeight() / bitmap.getWidth() >= (float) Gdx.graphics.getHeight() / Gdx.graphics.getWidth()) {
                        this.backgroundImage.setSize(Gdx.graphics.getWidth(), ((float) bitmap.getHeight() / bitmap.getWidth()) * Gdx.graphics.getWidth());
                        this.backgroundImage.addAction(Actions.moveTo(0.0f, 0.0f));
                    } else {
                        float height = ((float) bitmap.getWidth() / bitmap.getHeight()) * Gdx.graphics.getHeight();
                        this.backgroundImage.setSize(height, Gdx.graphics.getHeight());
                        this.backgroundImage.addAction(Actions.moveTo(-((height - Gdx.graphics.getWidth()) / 2.0f), 0.0f));
                    }
                } else {
                    this.backgroundImage.setSize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
                    this.backgroundImage.addAction(Actions.moveTo(0.0f, 0.0f));
                }
                // toBack moves the background to the start of the actor array, behind the rockets
                // and flashes.
                this.stage.addActor(this.backgroundImage);
                this.backgroundImage.toBack();
            }
            // Saved so that resume can rebuild the background after pause clears the stage.
            this.backgroundPath = path;
            this.backgroundAbsolute = absolute;
        } catch (Exception e3) {
        }
    }

    /**
     * Stops the tick loop and drops every actor, queued launch and active effect. LaunchTasks
     * already posted stay on the handler, but launchFirework returns while paused, and paused is
     * cleared only by the next active render. Before create there is no stage, so nothing is
     * stopped.
     */
    @Override
    public final void pause() {
        super.pause();
        if (this.stage == null) {
            return;
        }
        this.handler.removeCallbacks(this.tickTask);
        this.running = false;
        setActive(false);
        this.active = false;
        this.paused = true;
        // stage.clear removes the background too; resume puts it back from backgroundPath.
        this.stage.clear();
        this.pendingLaunches.clear();
        this.activeEffects.clear();
    }

    /**
     * Each frame clears to transparent black. When awake and active, it acts and draws the stage,
     * draws the particle effects on top in one batch, then spawns the queued launches. When awake
     * and inactive, it disposes the effects; when asleep, it draws only the background.
     */
    @Override
    public final void render() {
        Gdx.gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        if (this.stage == null) {
            return;
        }
        if (this.wallpaperState == null || !this.wallpaperState.isAsleep) {
            if (this.active) {
                try {
                    // The lock is on this, the same lock scheduleBursts holds while it picks
                    // positions.
                    synchronized (this) {
                        int i;
                        this.stage.act(Gdx.graphics.getDeltaTime());
                        this.stage.draw();
                        this.stage.getBatch().begin();
                        try {
                            for (i = 0; i < this.activeEffects.size(); i++) {
                                if (this.activeEffects.get(i) != null) {
                                    ActiveEffect activeEffect = this.activeEffects.get(i);
                                    // After a removal, i steps back so that the element shifted
                                    // into this index is not skipped.
                                    if (drawEffect(activeEffect)) {
                                        this.activeEffects.remove(activeEffect);
                                        activeEffect.effect.dispose();
                                        i--;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        this.stage.getBatch().end();
                        spawnPendingEffects();
                    }
                    return;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return;
                }
            }
            int size = this.activeEffects.size();
            int i = 0;
            while (i < size) {
                ActiveEffect activeEffect = this.activeEffects.get(i);
                if (activeEffect == null) {
                    size++;
                } else {
                    activeEffect.effect.dispose();
                }
                i++;
            }
            this.activeEffects.clear();
        } else {
            // Asleep: the stage is not acted, so its actions stand still, and only the background
            // is drawn, at full alpha.
            synchronized (this) {
                this.stage.getBatch().begin();
                if (this.backgroundImage != null) {
                    this.backgroundImage.draw(this.stage.getBatch(), 1.0f);
                }
                this.stage.getBatch().end();
            }
        }
    }

    @Override
    public final void resize(int width, int height) {
    }

    /**
     * Rebuilds the stage from the saved background, drops leftover effects and pooled effects, and
     * restarts the loop. paused stays true until the first active render, so startLoop's immediate
     * scheduleBursts does nothing and the first bursts come one period later, 6 s with the
     * defaults.
     */
    @Override
    public final void resume() {
        if (this.stage == null) {
            return;
        }
        this.stage.clear();
        // backgroundImage still holds the old image here, so setBackground disposes the old
        // texture once the new one loads.
        setBackground(this.backgroundPath, this.backgroundAbsolute);
        setActive(true);
        this.activeEffects.clear();
        if (this.effectPool != null) {
            this.effectPool.clear();
        }
        this.active = true;
        startLoop();
        super.resume();
    }

    /**
     * Turning off disposes every active effect and empties the list at once; turning on only sets
     * the flag that render checks.
     */
    public final void setActive(boolean active) {
        this.active = active;
        int size = this.activeEffects.size();
        if (!this.active) {
            int i = 0;
            while (i < size) {
                ActiveEffect activeEffect = this.activeEffects.get(i);
                if (activeEffect == null) {
                    size++;
                } else {
                    activeEffect.effect.dispose();
                }
                i++;
            }
            this.activeEffects.clear();
        }
    }

    /**
     * Does nothing if the loop is already running. Otherwise it makes a new main-looper Handler,
     * runs scheduleBursts once, then posts tickTask, which repeats scheduleBursts and re-posts
     * itself every period until pause removes it. With the defaults the period is 6000 ms, which
     * leaves about 2 s after a tick's last launch.
     */
    public final void startLoop() {
        if (!this.running) {
            this.running = true;
            final long period;
            // Both branches compute the same period; the first one also resets intervalScale to
            // 1.5 when it is below 1.
            if (this.intervalScale < 1.0f) {
                this.intervalScale = 1.5f;
                period = (long) ((this.burstInterval * this.intervalScale) * 1000.0f);
            } else {
                period = (long) ((this.burstInterval * this.intervalScale) * 1000.0f);
            }
            this.handler = new Handler(Looper.getMainLooper());
            scheduleBursts();
            this.tickTask = new Runnable() {
                @Override
                public void run() {
                    scheduleBursts();
                    handler.postDelayed(this, period);
                }
            };
            this.handler.postDelayed(this.tickTask, period);
        }
    }

    /**
     * The listener is checked only in onSharedPreferenceChanged, where a set callback together
     * with a MainActivity context skips the background reload.
     */
    public final void setCallback(WallpaperListener wallpaperListener) {
        this.callback = wallpaperListener;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (TextUtils.equals(key, "firework_bg_url")) {
            String backgroundUrl = sharedPreferences.getString(key, "");
            // Empty values are ignored, and the path is treated as absolute. The reload is skipped
            // when a callback is set and the context is MainActivity. It runs on the GL thread,
            // before the next frame, as textures are made there and the stage changes between frames.
            if (!TextUtils.isEmpty(backgroundUrl) && (this.callback == null || !(this.context instanceof MainActivity))) {
                try {
                    this.application.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            setBackground(backgroundUrl, true);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Pairs a pooled effect with the drawing state that drawEffect advances.
     */
    static final class ActiveEffect {
        public ParticleEffectPool.PooledEffect effect = null;
        // 0 while drawing, 1 once complete, 2 when it may be removed
        public int state = 0;
    }

    /**
     * One queued burst, made by launchFirework and read once by spawnPendingEffects.
     */
    private static final class LaunchRequest {
        /**
         * The bN.png image path passed to the template load.
         */
        public String path;
        public int duration;
        /**
         * Flight time in seconds; the effect task is posted after this delay.
         */
        public float delay;
        /**
         * Burst point in screen pixels: the same array that launchFirework received.
         */
        public int[] position;

        private LaunchRequest() {
        }
    }
}
