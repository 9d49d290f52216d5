/*
 * Stores the launcher's match values in final fields at construction and passes them unchanged to
 * a new GameScreen when libGDX calls create. dispose lets Game's own dispose run first and then
 * disposes the current screen itself.
 */
package com.teltezo.wepointz.spaceshooter;

import android.content.Context;

import com.badlogic.gdx.Game;

import java.util.Random;

/**
 * The libGDX game that AndroidLauncher runs: it shows one GameScreen built from the launcher's
 * values. Spawning in GameScreen draws from the shared random.
 */
public class SpaceShooterGame extends Game {
    /**
     * Created once when the class loads and shared by everything in the process; reassigning it
     * changes every later draw.
     */
    public static Random random = new Random();

    private final Context context;
    private final String userId, photoUri, appUrl, matchKey, opponentId, opponentName, opponentProfilePic;
    private final int nonWinnerPoints, spaceShooterPrize;
    private final boolean isHost;

    public SpaceShooterGame(Context context, String userId, String photoUri, String appUrl, String matchKey, String opponentId, String opponentName, String opponentProfilePic, int nonWinnerPoints, int spaceShooterPrize, boolean isHost) {
        this.context = context;
        this.userId = userId;
        this.photoUri = photoUri;
        this.appUrl = appUrl;
        this.matchKey = matchKey;
        this.opponentId = opponentId;
        this.opponentName = opponentName;
        this.opponentProfilePic = opponentProfilePic;
        this.nonWinnerPoints = nonWinnerPoints;
        this.spaceShooterPrize = spaceShooterPrize;
        this.isHost = isHost;
    }

    @Override
    public void create() {
        // Built in create rather than in the constructor, because libGDX has its graphics context
        // only once create runs.
        setScreen(new GameScreen(context, userId, photoUri, appUrl, matchKey, opponentId, opponentName, opponentProfilePic, nonWinnerPoints, spaceShooterPrize, isHost));
    }

    @Override
    public void dispose() {
        // Game's dispose only hides the current screen and does not dispose it, hence the explicit
        // call below.
        super.dispose();
        // GameScreen's dispose stops listening to the opponent's score.
        if (screen != null)
            screen.dispose();
    }
}
