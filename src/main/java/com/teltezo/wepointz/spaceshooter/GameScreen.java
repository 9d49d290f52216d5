/*
 * Runs one 60-second, two-player asteroid-shooting round in libGDX and reports its result. Each
 * frame, render draws the scrolling background, ship, asteroids, lasers, explosions and HUD inside
 * one SpriteBatch pass, and touch drags move the ship. Every score change is written to this
 * player's node in the Firebase Realtime Database, and a value listener copies the opponent's
 * score and first-hit time into fields. When an Android CountDownTimer ends, a wait dialog
 * appears, a callable cloud function runs after a short delay, and the winner is decided locally
 * from those fields and shown in a dialog. Dismissing that dialog shows an interstitial ad or
 * exits the app.
 */
package com.teltezo.wepointz.spaceshooter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.teltezo.wepointz.R;
import com.teltezo.wepointz.dialogs.PleaseWaitDialog;
import com.teltezo.wepointz.dialogs.WinnerDialog;
import com.teltezo.wepointz.listeners.DialogDismissListener;
import com.teltezo.wepointz.models.SpaceShooter;
import com.teltezo.wepointz.utilities.DialogUtils;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Acts as both the Screen and the InputProcessor, so frame callbacks and touch events reach the
 * same object and share its ship, lists and score.
 */
class GameScreen implements Screen, InputProcessor {
    /**
     * Passed as the last Asteroid constructor argument for red asteroids, where black ones get 0;
     * detectCollisions takes one from shieldCount per laser hit and destroys a red asteroid only
     * once it reads 0.
     */
    public static final int ASTEROID_HEALTHBAR_COUNT = 5;

    //Game variables
    private final int GAME_TIMER = 60;
    /**
     * Seconds left for the HUD; each timer tick takes one off, and onFinish forces 0, which stops
     * spawning, firing and collision tests in render.
     */
    private int countdown = GAME_TIMER;
    /**
     * millisLeft at the first laser kill of a red asteroid; while it stays 0 the uploaded elapsed
     * time is 60000 ms, e.g. a first red kill with 45000 ms left becomes 15000 ms.
     */
    private long firstHitMillisLeft = 0;
    /**
     * Latest remaining time in ms from the CountDownTimer, read when the first red kill is
     * recorded.
     */
    private long millisLeft = 0;
    /**
     * Opponent's elapsed ms to their first red kill, copied from the database and used to break
     * score ties.
     */
    private long opponentFirstHit = 0;
    /**
     * Latches after the first red laser kill so later kills don't move firstHitMillisLeft.
     */
    private boolean isFirstHit = false;
    /**
     * Per-layer scroll offsets in world units, each wrapped back to 0 once it passes WORLD_HEIGHT.
     */
    private float[] backgroundOffsets = {0, 0, 0, 0};

    //Game variables
    private float timeBetweenAsteroids;
    /**
     * Seconds gathered since the last spawn; kept below timeBetweenAsteroids after every spawn.
     */
    private float asteroidSpawnTimer;
    /**
     * Spawns since the last red asteroid; the fifth spawn is red and resets it, giving four black
     * then one red.
     */
    private int asteroidRedFrequency = 0;

    /**
     * World size in units (72 by 128); the StretchViewport maps it onto the whole screen whatever
     * its aspect ratio.
     */
    private final float WORLD_WIDTH;
    private final float WORLD_HEIGHT;
    /**
     * Last touch point in screen pixels, so touchDragged can move the ship by the change since the
     * previous event.
     */
    private int prevScreenX = 0;
    private int prevScreenY = 0;
    private int score = 0;
    private int opponentScore = 0;
    /**
     * Set when the ship hits an asteroid; keeps the collision overlay playing until its animation
     * finishes.
     */
    private boolean enableShipCollision = false;
    /**
     * Consecutive ad load failures, driving the retry delay and reset on a successful load.
     */
    private int retryAttempt = 0;

    private Context context;
    private String matchKey;
    private String opponentProfilePic, opponentName;
    /**
     * Prize amounts for the result dialog; nonWinnerPoints is zeroed for a losing score under 51.
     */
    private int nonWinnerPoints, spaceShooterPrize;
    /**
     * Chooses the delay before the result call: 3 s for the host, 5 s otherwise.
     */
    private boolean isHost;
    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference mFirebaseDatabase;
    /**
     * Kept so dispose can detach the opponent listener from the same query.
     */
    private Query opponentQuery;
    private ValueEventListener opponentListener;

    private SharedPreferences prefs;
    private boolean isSoundEnabled;
    private boolean isVibrateEnabled;

    private Camera camera;
    private Viewport viewport;

    //Graphics
    private Texture[] backgrounds;
    /**
     * Speed of the fastest layer, 128 / 4 = 32 units per second; the other layers run at 1/2, 1/4
     * and 1/8 of it.
     */
    private float backgroundMaxScrollingSpeed;

    private Texture playerShipTextureRegion;
    private Texture playerLaserTextureRegion;
    private Texture healthBarTextureRegion;
    private Texture healthBarRateTextureRegion;
    private Texture shipCollisionTextureRegion;
    private Texture[] asteroidBlackTextureRegions;
    private Texture[] asteroidRedTextureRegions;
    private Texture explosionTexture;

    /**
     * The lists below are changed only through ListIterator.remove inside their loops, which
     * avoids ConcurrentModificationException.
     */
    private PlayerShip playerShip;
    private ShipCollision shipCollision;
    private LinkedList<Asteroid> asteroidList;
    private LinkedList<Laser> playerLaserList;
    private LinkedList<Explosion> explosionList;

    //Sound
    Sound laserSound;
    Music backgroundMusic;

    //Libgdx helpers
    private SpriteBatch batch;


    //HUD variables
    float hudVerticalMargin, hudLeftX, hudCentreX, hudRightX, hudRow1Y, hudRow2Y, hudSectionWidth;

    //HUD
    BitmapFont font;
    /**
     * Shown when the round ends and dismissed in the cloud-function continuation.
     */
    PleaseWaitDialog pleaseWaitDialog;

    private MaxInterstitialAd interstitialAd;

    /**
     * Loads every asset, builds the ship, starts watching the opponent, takes input, starts the
     * round timer and begins loading the ad. context is cast to Activity, so it must be one.
     */
    GameScreen(Context context, String userId, String photoUri, String scoreCard, String matchKey, String opponentKey, String opponentName, String opponentProfilePic, int nonWinnerPoints, int spaceShooterPrize, boolean isHost) {
        WORLD_WIDTH = 72;
        WORLD_HEIGHT = 128;

        // At 0.25 s between spawns, about four asteroids appear per second, one in five of them
        // red.
        this.timeBetweenAsteroids = .25f;
        this.asteroidSpawnTimer = 0f;

        this.context = context;
        this.userId = userId;
        this.photoUri = photoUri;
        this.matchKey = matchKey;
        this.opponentName = opponentName;
        this.opponentProfilePic = opponentProfilePic;
        this.nonWinnerPoints = nonWinnerPoints;
        this.spaceShooterPrize = spaceShooterPrize;
        this.isHost = isHost;
        mFirebaseInstance = FirebaseDatabase.getInstance();
        mFirebaseDatabase = mFirebaseInstance.getReference();

        prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        isSoundEnabled = prefs.getBoolean("soundEnabled", true);
        isVibrateEnabled = prefs.getBoolean("vibrateEnabled", true);

        camera = new OrthographicCamera();
        viewport = new StretchViewport(WORLD_WIDTH, WORLD_HEIGHT, camera);

        //Graphics
        backgrounds = new Texture[4];
        backgrounds[0] = new Texture("starscape00.png");
        backgrounds[1] = new Texture("starscape01.png");
        backgrounds[2] = new Texture("starscape02.png");
        backgrounds[3] = new Texture("starscape03.png");
        backgroundMaxScrollingSpeed = WORLD_HEIGHT / 4;

        playerShipTextureRegion = new Texture("ship.png");
        playerLaserTextureRegion = new Texture("laser.png");
        healthBarTextureRegion = new Texture("healthbar.png");
        healthBarRateTextureRegion = new Texture("healthbar_rate.png");
        shipCollisionTextureRegion = new Texture("ship_collided.png");

        asteroidBlackTextureRegions = new Texture[5];
        asteroidBlackTextureRegions[0] = new Texture("asteroid_black00.png");
        asteroidBlackTextureRegions[1] = new Texture("asteroid_black01.png");
        asteroidBlackTextureRegions[2] = new Texture("asteroid_black02.png");
        asteroidBlackTextureRegions[3] = new Texture("asteroid_black03.png");
        asteroidBlackTextureRegions[4] = new Texture("asteroid_black04.png");

        asteroidRedTextureRegions = new Texture[5];
        asteroidRedTextureRegions[0] = new Texture("asteroid_red00.png");
        asteroidRedTextureRegions[1] = new Texture("asteroid_red01.png");
        asteroidRedTextureRegions[2] = new Texture("asteroid_red02.png");
        asteroidRedTextureRegions[3] = new Texture("asteroid_red03.png");
        asteroidRedTextureRegions[4] = new Texture("asteroid_red04.png");

        //Audio
        laserSound = Gdx.audio.newSound(Gdx.files.internal("laser_sound.wav"));
        backgroundMusic = Gdx.audio.newMusic(Gdx.files.internal("background_music.ogg"));

        explosionTexture = new Texture("explosion.png");

        // The ship is 15 units wide and its height keeps the texture's aspect ratio, e.g. a 100 by
        // 120 texture gives 15 * 1.2 = 18.
        playerShip = new PlayerShip(
                WORLD_WIDTH / 2,
                WORLD_HEIGHT / 4,
                15,
                (float) playerShipTextureRegion.getHeight() /
                        playerShipTextureRegion.getWidth() * 15,
                150,
                1.0f,
                4, 120, 0.25f,
                playerShipTextureRegion,
                playerLaserTextureRegion);

        shipCollision = new ShipCollision(shipCollisionTextureRegion, WORLD_WIDTH, WORLD_HEIGHT, 0.3f);
        //Game variables

        asteroidList = new LinkedList<>();
        playerLaserList = new LinkedList<>();
        explosionList = new LinkedList<>();

        batch = new SpriteBatch();

        // The font and HUD positions must exist before the first render draws the HUD.
        prepareHUD();

        // The opponent listener starts before play, so opponentScore tracks every write during the
        // round.
        checkOpponentScore(opponentKey);

        Gdx.input.setInputProcessor(this);

        // Posting to the main looper makes the timer run, and call back, on the Android main
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The 60000 ms length matches GAME_TIMER * 1000, which turns millisLeft into
                // elapsed time elsewhere.
                new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long l) {
                        countdown--;
                        millisLeft = l;
                    }

                    @Override
                    public void onFinish() {
                        countdown = 0;

                        // If the activity is finishing, no wait dialog is shown and checkResult
                        // never runs.
                        if (!((Activity) context).isFinishing()) {
                            pleaseWaitDialog = new PleaseWaitDialog(context);
                            pleaseWaitDialog.show();
                            checkResult();
                        }
                    }
                }.start();
            }
        });

        interstitialAd = new MaxInterstitialAd("YOUR_AD_UNIT_ID", (Activity) context);
        interstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                // A successful load resets the backoff so later failures start again at 2 seconds.
                retryAttempt = 0;
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                // A failed display starts a reload, then exits the app without showing a result
                // ad.
                interstitialAd.loadAd();
                Gdx.app.exit();
            }

            @Override
            public void onAdClicked(MaxAd ad) {

            }

            @Override
            public void onAdDisplayed(MaxAd ad) {

            }

            @Override
            public void onAdHidden(MaxAd ad) {
                // Closing the ad ends the app, so the round's flow finishes here.
                Gdx.app.exit();
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                retryAttempt++;

                // Delay is 2^min(6, retryAttempt) seconds: 2 s after the first failure, 4 s after
                // the second, capped at 64 s from the sixth on.
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

                // The no-argument Handler uses the Looper of the thread running this callback.
                new Handler().postDelayed(() -> interstitialAd.loadAd(), delayMillis);
            }
        });

        // Loading starts at round start so the ad can be ready when the result dialog closes.
        interstitialAd.loadAd();
    }

    @Override
    public void render(float delta) {
        // Draw order sets layering: background first, then ship, asteroids and lasers, with
        // explosions, collision overlay and HUD on top.
        batch.begin();
        renderBackground(delta);

        playerShip.update(delta);

        // Once time is up, no new asteroids appear, but those on screen keep moving until they
        // leave.
        if (countdown > 0)
            spawnAsteroids(delta);

        moveAsteroid(delta);
        playerShip.draw(batch);
        renderLasers(delta);

        // Skipping collisions after time is up keeps the final score fixed while checkResult runs.
        if (countdown > 0)
            detectCollisions();

        updateAndRenderExplosions(delta);
        updateAndRenderShipCollision(delta);
        updateAndRenderHUD();

        batch.end();
    }

    /**
     * Builds a 72-pixel font and scales it by 0.08 into world units; the generator is freed right
     * after the font is made. The timer's right-aligned box spans hudRightX to hudRightX + 24 = 72
     * - margin, so it mirrors the left margin.
     */
    private void prepareHUD(){
        FreeTypeFontGenerator fontGenerator =
                new FreeTypeFontGenerator(Gdx.files.internal("montserrat_bold.ttf"));

        FreeTypeFontGenerator.FreeTypeFontParameter parameter =
                new FreeTypeFontGenerator.FreeTypeFontParameter();

        parameter.size = 72;
        parameter.borderWidth = 3.6f;
        parameter.color = new Color(1, 1, 1, 0.4f);
        parameter.borderColor = new Color(0, 0, 0, 0.4f);
        font = fontGenerator.generateFont(parameter);
        fontGenerator.dispose();
        font.getData().setScale(0.08f);
        hudVerticalMargin = font.getCapHeight() / 2;
        hudLeftX = hudVerticalMargin;
        hudRightX = WORLD_WIDTH * 2 / 3 - hudLeftX;
        hudCentreX = WORLD_WIDTH * 1 / 3;
        hudRow1Y = WORLD_HEIGHT - hudVerticalMargin;
        // The value row sits one margin plus one cap height below the label row.
        hudRow2Y = hudRow1Y - hudVerticalMargin - font.getCapHeight();
        hudSectionWidth = WORLD_WIDTH * 1 / 3;
    }

    /**
     * Score prints as at least two digits (7 becomes "07", 150 stays "150") and the timer as
     * "0:SS", e.g. 45 gives "0:45".
     */
    private void updateAndRenderHUD(){
        // render top row labels
        font.draw(batch, "Score", hudLeftX, hudRow1Y, hudSectionWidth, Align.left, false);
        // render second row values
        font.draw(batch, String.format(Locale.getDefault(), "%02d", score), hudLeftX, hudRow2Y, hudSectionWidth, Align.left, false);

        if (countdown >= 0)
            font.draw(batch, String.format(Locale.getDefault(), "0:%02d", countdown), hudRightX, hudRow1Y, hudSectionWidth, Align.right, false);

    }

    /**
     * Spawns at most one asteroid per frame. Subtracting the interval keeps the extra time, e.g.
     * timer 0.1 plus delta 0.2 gives 0.3 > 0.25, one spawn, and 0.05 left for the next frame.
     */
    private void spawnAsteroids(float deltaTime) {
        asteroidSpawnTimer += deltaTime;
        if (asteroidSpawnTimer > timeBetweenAsteroids) {
            asteroidRedFrequency++;
            // Size is 6 to 10 units wide; height follows the chosen texture's aspect ratio.
            int asteroidSize = SpaceShooterGame.random.nextInt(5) + 6;
            int blackIndex = SpaceShooterGame.random.nextInt(asteroidBlackTextureRegions.length);
            int redIndex = SpaceShooterGame.random.nextInt(asteroidRedTextureRegions.length);

            // every fifth asteroid is a shielded red one
            if (asteroidRedFrequency < 5) {
                // x falls between 5 and 67 so the asteroid starts inside the world, and y starts
                // 10 units above the top edge; the speed argument is 10 to 39.
                asteroidList.add(new Asteroid(SpaceShooterGame.random.nextFloat() * (WORLD_WIDTH - 10) +
                        5, WORLD_HEIGHT + 10, asteroidSize, asteroidSize * (
                        (float) asteroidBlackTextureRegions[blackIndex].getHeight() /
                                asteroidBlackTextureRegions[blackIndex].getWidth()), SpaceShooterGame.random.nextInt(30) + 10,
                        SpaceShooterGame.random.nextFloat(), SpaceShooterGame.random.nextBoolean(),
                        asteroidBlackTextureRegions[blackIndex], healthBarTextureRegion, healthBarRateTextureRegion, true, 0));
            } else {
                asteroidList.add(new Asteroid(SpaceShooterGame.random.nextFloat() * (WORLD_WIDTH - 10) +
                        5, WORLD_HEIGHT + 10, asteroidSize, asteroidSize * (
                        (float) asteroidRedTextureRegions[redIndex].getHeight() /
                                asteroidRedTextureRegions[redIndex].getWidth()), SpaceShooterGame.random.nextInt(30) + 10,
                        SpaceShooterGame.random.nextFloat(), SpaceShooterGame.random.nextBoolean(),
                        asteroidRedTextureRegions[redIndex], healthBarTextureRegion, healthBarRateTextureRegion, false,
                        ASTEROID_HEALTHBAR_COUNT));

                // Resetting here makes the cycle repeat: four black spawns, then one red.
                asteroidRedFrequency = 0;
            }

            asteroidSpawnTimer -= timeBetweenAsteroids;
        }
    }

    /**
     * Draws each asteroid at its current state, then rotates it and moves it down by speed *
     * delta. It is removed only after its top edge drops below 0, i.e. y < -height.
     */
    private void moveAsteroid(float delta) {
        ListIterator<Asteroid> asteroidListIterator = asteroidList.listIterator();
        while (asteroidListIterator.hasNext()) {
            Asteroid asteroid = asteroidListIterator.next();
            asteroid.draw(batch);
            asteroid.rotation += asteroid.rotationIncrement;
            asteroid.boundingBox.y -= asteroid.movementSpeed * delta;
            if (asteroid.boundingBox.y < -asteroid.boundingBox.height) {
                asteroidListIterator.remove();
            }
        }
    }

    /**
     * Each laser can hit at most one asteroid, and it is used up even when only a shield absorbs
     * it. Then every asteroid touching the ship is removed with a penalty, e.g. score 12 hit by a
     * red one gives 12 - 25 = -13, clamped to 0.
     */
    private void detectCollisions() {
        ListIterator<Laser> laserListIterator = playerLaserList.listIterator();
        while (laserListIterator.hasNext()) {
            Laser laser = laserListIterator.next();
            ListIterator<Asteroid> asteroidListIterator = asteroidList.listIterator();

            while (asteroidListIterator.hasNext()) {
                Asteroid asteroid = asteroidListIterator.next();

                if (asteroid.intersects(laser.boundingBox)) {
                    boolean isRedStar = false;

                    // Black asteroids break on their first hit, red ones only once their shields
                    // are used up.
                    if (asteroid.isBlackAsteroid || asteroid.shieldCount == 0) {
                        asteroidListIterator.remove();
                        // The explosion gets a copy of the box so it keeps its place after the
                        // asteroid is dropped from the list.
                        explosionList.add(new Explosion(explosionTexture, new Rectangle(asteroid.boundingBox), 0.7f));

                        if (asteroid.isBlackAsteroid) {
                            score += 1; //Blackpoint
                        } else {
                            score += 10; //Redpoint
                            isRedStar = true;
                        }

                        // Every scoring kill writes the new total at once, so the opponent sees it
                        // live.
                        uploadScore(score, true, isRedStar);
                    } else {
                        asteroid.shieldCount--;
                    }

                    // Removing the laser, then breaking, stops it from hitting a second asteroid
                    // in the same frame.
                    laserListIterator.remove();
                    break;
                }
            }
        }

        ListIterator<Asteroid> asteroidListIterator = asteroidList.listIterator();

        while (asteroidListIterator.hasNext()) {
            Asteroid asteroid = asteroidListIterator.next();
            // The asteroid is removed after the hit, so one asteroid costs points only once.
            if (playerShip.intersects(asteroid.boundingBox)) {
                explosionList.add(new Explosion(explosionTexture, new Rectangle(asteroid.boundingBox), 1.6f));
                enableShipCollision = true;

                // Vibrates for 250 ms when vibration is on in the saved preferences.
                if (isVibrateEnabled)
                    Gdx.input.vibrate(250);

                if (asteroid.isBlackAsteroid)
                    score -= 5; //Blackpoint
                else
                    score -= 25; //Redpoint

                if (score < 0) score = 0;
                // isLaser is false, so a ship collision never records a first hit.
                uploadScore(score, false, false);
                asteroidListIterator.remove();
            }
        }
    }

    /**
     * Advances every explosion, draws those still running and drops finished ones in the same
     * pass.
     */
    private void updateAndRenderExplosions(float deltaTime) {
        ListIterator<Explosion> explosionListIterator = explosionList.listIterator();
        while (explosionListIterator.hasNext()) {
            Explosion explosion = explosionListIterator.next();
            explosion.update(deltaTime);

            if (explosion.isFinished()) {
                explosionListIterator.remove();
            } else {
                explosion.draw(batch);
            }
        }
    }

    /**
     * While idle or once finished, the overlay is reset every frame, so the next ship hit always
     * plays it from the start.
     */
    private void updateAndRenderShipCollision(float deltaTime){
        if (!shipCollision.isFinished() && enableShipCollision) {
            shipCollision.draw(batch);
            shipCollision.update(deltaTime);
        } else {
            shipCollision.resetShipCollision();
            enableShipCollision = false;
        }
    }

    /**
     * Fires only while the ship's cooldown allows it and time remains, playing the shot at volume
     * 0.2. Lasers move up by speed * delta and are removed once their bottom edge passes the top
     * of the world.
     */
    private void renderLasers(float deltaTime) {
        if (playerShip.canFireLaser() && countdown > 0) {
            Laser[] lasers = playerShip.fireLasers();
            playerLaserList.addAll(Arrays.asList(lasers));

            if (isSoundEnabled)
                laserSound.play(0.2f);
        }

        ListIterator<Laser> laserListIterator = playerLaserList.listIterator();
        while (laserListIterator.hasNext()) {
            Laser laser = laserListIterator.next();
            laser.draw(batch);
            laser.boundingBox.y += laser.movementSpeed * deltaTime;
            if (laser.boundingBox.y > WORLD_HEIGHT) {
                laserListIterator.remove();
            }
        }
    }

    /**
     * The layers scroll at 4, 8, 16 and 32 units per second. Each is drawn twice, one copy a full
     * world height above the other, so the wrap back to 0 lines up with the upper copy and no seam
     * shows.
     */
    private void renderBackground(float deltaTime) {

        // Update the offsets for each layer based on its speed
        backgroundOffsets[0] += deltaTime * backgroundMaxScrollingSpeed / 8;
        backgroundOffsets[1] += deltaTime * backgroundMaxScrollingSpeed / 4;
        backgroundOffsets[2] += deltaTime * backgroundMaxScrollingSpeed / 2;
        backgroundOffsets[3] += deltaTime * backgroundMaxScrollingSpeed;

        // Draw each background layer
        for (int layer = 0; layer < backgroundOffsets.length; layer++) {
            // Reset the background offset if it goes beyond the world height
            if (backgroundOffsets[layer] > WORLD_HEIGHT) {
                backgroundOffsets[layer] = 0;
            }

            // Draw the background layer at the current offset
            batch.draw(backgrounds[layer], 0, -backgroundOffsets[layer], WORLD_WIDTH, WORLD_HEIGHT);

            // Draw another layer to fill the gap when the first one is moving out of view
            batch.draw(backgrounds[layer], 0, -backgroundOffsets[layer] + WORLD_HEIGHT, WORLD_WIDTH, WORLD_HEIGHT);
        }
    }

    @Override
    public void resize(int width, int height) {
        // Centring the camera puts it at (36, 64); the batch's projection matrix must be refreshed
        // after the viewport changes it.
        viewport.update(width, height, true);
        batch.setProjectionMatrix(camera.combined);
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void dispose() {
        // Detaching the listener stops database events from writing opponent fields after the
        // screen is gone.
        if (opponentListener != null)
            opponentQuery.removeEventListener(opponentListener);
    }

    @Override
    public void show() {
        if (isSoundEnabled) {
            // Music plays only when sound is enabled in preferences, and it loops for the round.
            backgroundMusic.play();
            backgroundMusic.setLooping(true);
        }
    }

    @Override
    public void hide() {
    }

    @Override
    public boolean keyDown(int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(int keycode) {
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Storing the touch-down point makes the first drag measure from where the finger landed,
        // not from the last drag.
        prevScreenX = screenX;
        prevScreenY = screenY;

        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    /**
     * Converts the current and previous touch points to world units, which also flips screen y,
     * and moves the ship by their difference. Each axis is capped so the ship's box stays inside
     * the world, e.g. at x = 50 with width 15 a drag of +10 moves only 72 - 50 - 15 = 7. Returns
     * false, so the event is not marked handled.
     */
    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        // Calculate potential bounds of translation
        float maxLeft = -playerShip.boundingBox.x; // Max left movement
        float maxBottom = -playerShip.boundingBox.y; // Max bottom movement
        float maxRight = WORLD_WIDTH - playerShip.boundingBox.x - playerShip.boundingBox.width; // Max right movement
        float maxTop = WORLD_HEIGHT - playerShip.boundingBox.y - playerShip.boundingBox.height; // Max top movement

        Vector2 cur = new Vector2(screenX, screenY);
        cur = viewport.unproject(cur);

        Vector2 prev = new Vector2(prevScreenX, prevScreenY);
        prev = viewport.unproject(prev);

        prevScreenX = screenX;
        prevScreenY = screenY;

        float translateX = cur.x - prev.x;
        float translateY = cur.y - prev.y;

        // Cap translation values
        if (translateX > 0)
            translateX = Math.min(translateX, maxRight);
        else
            translateX = Math.max(translateX, maxLeft);

        if (translateY > 0)
            translateY = Math.min(translateY, maxTop);
        else
            translateY = Math.max(translateY, maxBottom);

        playerShip.translate(translateX, translateY);

        return false;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }

    /**
     * userId keys this player's database node, and photoUri is passed to the result dialog.
     */
    private String userId, photoUri;

    /**
     * Waits 3 s as host or 5 s otherwise, then calls the cloud function with matchKey. The winner
     * shown is decided on the device from score and opponentScore, not from the function's result.
     */
    private void checkResult() {
        int seconds;

        if (isHost) {
            seconds = 3;
        } else {
            seconds = 5;
        }

        long millisInFuture = seconds * 1000;
        long countDownInterval = 100;

        new CountDownTimer(millisInFuture, countDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();

                Map<String, Object> contestData = new HashMap<>();
                contestData.put("matchKey", matchKey);

                mFunctions
                        .getHttpsCallable("setSpaceShooterWinner2")
                        .call(contestData)
                        .continueWith(new Continuation<HttpsCallableResult, String>() {
                            // Runs when the call completes, whether it succeeded or failed, so the
                            // wait dialog is always dismissed.
                            public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                                new DialogUtils().dismissDialog(pleaseWaitDialog);

                                // A failed call gives null; the round's result is shown either way.
                                String result = task.isSuccessful() ? (String) Objects.requireNonNull(task.getResult().getData()) : null;

                                // Higher score wins; on a tie, the smaller elapsed time to the
                                // first red kill wins, e.g. both at 40 with 15000 ms against 20000
                                // ms is a win. A player with no red kill counts as 60000 ms.
                                if (score > opponentScore || (score == opponentScore && GAME_TIMER * 1000L - firstHitMillisLeft < opponentFirstHit)) {
                                    declareWinner(true, score, GAME_TIMER * 1000L - firstHitMillisLeft, opponentScore, opponentFirstHit, spaceShooterPrize);
                        } else {
                                    // A losing score of 50 or less earns no consolation points.
                                    if (score < 51)
                                        nonWinnerPoints = 0;

                                    declareWinner(false, score, GAME_TIMER * 1000L - firstHitMillisLeft, opponentScore, opponentFirstHit, nonWinnerPoints);
                                }

                                return result;
                            }
                        });
            }
        }.start();
    }

    /**
     * Records the first-hit time only for a laser kill of a red asteroid, then writes the score
     * and elapsed first-hit time as one object, which setValue uses to replace the player's whole
     * node.
     */
    private void uploadScore(int score, boolean isLaser, boolean isRedStar) {
        if (!isFirstHit && isLaser && isRedStar) {
            isFirstHit = true;
            firstHitMillisLeft = millisLeft;
        }

        SpaceShooter spaceShooter = new SpaceShooter();
        spaceShooter.setScore(score);
        spaceShooter.setFirstHit(GAME_TIMER * 1000L - firstHitMillisLeft);

        mFirebaseDatabase.child("spaceShooterMatchPlayers").child(userId).setValue(spaceShooter);
    }

    /**
     * Listens on the opponent's node and parses score and firstHit through String.valueOf. A
     * missing field becomes "null", fails to parse, and leaves the previous value unchanged.
     */
    private void checkOpponentScore(String opponentKey) {
        opponentQuery = mFirebaseDatabase.child("spaceShooterMatchPlayers").child(opponentKey);
        opponentListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {
                    opponentScore = Integer.parseInt(String.valueOf(dataSnapshot.child("score").getValue()));
                } catch (NumberFormatException ignored) {

                }

                try {
                    opponentFirstHit = Long.parseLong(String.valueOf(dataSnapshot.child("firstHit").getValue()));
                } catch (NumberFormatException ignored) {

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };

        opponentQuery.addValueEventListener(opponentListener);
    }

    /**
     * The isWinner flag is saved only on a win, and dismissing the dialog leads to the ad.
     */
    private void declareWinner(boolean winStatus, int seat1Points, long seat1CompletionTime, int seat2Points, long seat2CompletionTime, int prize) {
        if (winStatus)
            prefs.edit().putBoolean("isWinner", true).apply();

        WinnerDialog winnerDialog = new WinnerDialog(context, winStatus, prize, seat1Points, seat1CompletionTime, seat2Points, seat2CompletionTime, photoUri, opponentProfilePic, opponentName, new DialogDismissListener() {
            @Override
            public void onDismiss(boolean isDismissed) {
                showAd();
            }
        });

        new DialogUtils().resizeDialog(context, winnerDialog);

        winnerDialog.show();
    }

    /**
     * If no ad has loaded, the app exits right away; otherwise it exits from the ad listener once
     * the ad closes or fails to display.
     */
    private void showAd() {
        if (interstitialAd.isReady()) {
            interstitialAd.showAd();
        } else {
            Gdx.app.exit();
        }
    }
}
