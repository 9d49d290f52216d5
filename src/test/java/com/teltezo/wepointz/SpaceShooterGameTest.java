/*
 * Robolectric tests that play whole space-shooter rounds in AndroidLauncher against an opponent
 * whose score and first red hit are written straight into the database. They then check the stored
 * score, the match winner and the WinnerDialog texts. launch pins the game's static random so that
 * every asteroid falls in one column: OVER_SHIP makes hits certain and AWAY makes them impossible.
 * With frames paused, game time moves only through idleFor, so 66 s of idling covers a round and
 * its settlement. setUp clears the database, leaves the host's match pointing at the opponent and
 * signs in. read and setOpponent go through the same root reference.
 */
package com.teltezo.wepointz;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.TextView;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.math.Rectangle;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.PicassoProvider;
import com.teltezo.wepointz.dialogs.WinnerDialog;
import com.teltezo.wepointz.spaceshooter.SpaceShooterGame;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SpaceShooterGameTest {
    /**
     * USER is also passed as the match key, so the match lives at spaceShooterMatch2/host1.
     */
    private static final String USER = "host1";
    private static final String OPPONENT = "joiner1";
    /** Asteroids fall in a column right over the ship's lasers. */
    private static final float OVER_SHIP = 0.5f;
    /** Asteroids fall at the world's left edge, away from the ship. */
    private static final float AWAY = 0f;

    private DatabaseReference db;

    @Before
    public void setUp() {
        // the wait dialog's coin pulses for ever; with frames paused idling ends once work is done
        ShadowChoreographer.setPaused(true);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.teltezo.wepointz.com.squareup.picasso");
        db = FirebaseDatabase.getInstance().getReference();
        // Removes every path that earlier tests wrote.
        db.removeValue();
        // the host's match as matchmaking leaves it
        db.child("spaceShooterMatch2").child(USER).child("opponent").setValue(OPPONENT);
        shadowOf(getMainLooper()).idle();
        DialogsTestSupport.signIn("host1"); // the server settles only a signed-in player's call
    }

    @Test
    public void playsRoundAgainstOpponentScoreAndClosesAfterWinnerDialog() {
        // The opponent has 40 points and a first red hit at 20000 ms, which the dialog shows as
        // "20.00 s".
        setOpponent(40, 20000);
        AndroidLauncher activity = launch(OVER_SHIP);
        // Idles past the end of the round and its settlement, so the winner dialog has been shown.
        idleFor(66000);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WinnerDialog && dialog.isShowing());
        long score = (Long) read("spaceShooterMatchPlayers/" + USER + "/score");
        // Shots over the ship score more than the opponent's 40, so the host wins and is written
        // as the winner.
        assertTrue(score > 40);
        assertEquals("You won!", text(dialog, R.id.dialog_winner_result));
        assertEquals("Prize: 100 points", text(dialog, R.id.dialog_winner_prize));
        assertEquals("You: " + score + " points", text(dialog, R.id.dialog_winner_seat1_points));
        assertEquals("40 points", text(dialog, R.id.dialog_winner_seat2_points));
        assertEquals("First red hit: 20.00 s", text(dialog, R.id.dialog_winner_seat2_time));
        assertEquals("Opponent One", text(dialog, R.id.dialog_winner_opponent_name));
        assertEquals(USER, read("spaceShooterMatch2/" + USER + "/winner"));

        // no ad is ready: closing the dialog ends the game
        dialog.findViewById(R.id.dialog_winner_button_close).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hitsRaiseTheScoreAndCollisionsLowerItNeverBelowZero() {
        // Collects every score this player writes, in order, for the step-by-step checks below.
        List<Long> scores = new ArrayList<>();
        db.child("spaceShooterMatchPlayers").child(USER).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Skips callbacks that fire while the player's node does not exist yet, so only
                // written scores are collected.
                if (snapshot.exists()) scores.add((Long) snapshot.child("score").getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        AndroidLauncher activity = launch(OVER_SHIP);
        idleFor(3000);
        // four black asteroids +1 each, then the fifth, red one +10 once its shields are gone
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 14L), scores.subList(0, 5));

        // at the top the ship's lasers leave the world at once, so asteroids run into it
        drag(activity, 0, -10000);
        // Gives the asteroids time to run into the ship again and again, until the score reaches
        // zero.
        idleFor(5000);
        // Each step must be a hit (+1 black, +10 red) or a collision (−5 or −25) clamped at zero;
        // for example, before 3 and a −5 collision gives max(0, −2) = 0.
        for (int i = 0; i < scores.size(); i++) {
            long before = i == 0 ? 0 : scores.get(i - 1), after = scores.get(i);
            boolean hit = after == before + 1 || after == before + 10;
            boolean collision = after == Math.max(0, before - 5) || after == Math.max(0, before - 25);
            assertTrue(before + " -> " + after, hit || collision);
        }
        assertEquals(0L, (long) scores.get(scores.size() - 1));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The last vibration the shadow recorded lasted 250 ms.
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void dragMovesTheShipNoFurtherThanTheWorldsEdges() throws Exception {
        // AWAY keeps asteroids from the ship, so only the drags change its box.
        AndroidLauncher activity = launch(AWAY);
        // An oversized drag down and to the right must stop at the world's right edge (x + width =
        // 72) and its bottom (y = 0).
        drag(activity, 10000, 10000);
        Rectangle ship = ship(activity);
        assertEquals(72f, ship.x + ship.width, 0.01f);
        assertEquals(0f, ship.y, 0.01f);

        // The opposite drag must stop at x = 0 and at the top, where y + height = 128; the
        // assertions read the same Rectangle again.
        drag(activity, -10000, -10000);
        assertEquals(0f, ship.x, 0.01f);
        assertEquals(128f, ship.y + ship.height, 0.01f);
    }

    @Test
    public void tieIsWonByTheEarlierFirstRedHit() {
        // An equal score, with the opponent's first red hit 1 ms later, leaves this player ahead
        // on time.
        Dialog dialog = tieRound(1);
        assertEquals("You won!", text(dialog, R.id.dialog_winner_result));
        assertEquals("Prize: 100 points", text(dialog, R.id.dialog_winner_prize));
    }

    @Test
    public void tieOnTheSameFirstRedHitIsLostAndPaysNonWinnerPointsFrom51() {
        // An equal score and the same first red hit count as a loss; with at least 51 points this
        // player gets the nonWinnerPoints extra of 7.
        Dialog dialog = tieRound(0);
        assertTrue((Long) read("spaceShooterMatchPlayers/" + USER + "/score") >= 51);
        assertEquals("You lost", text(dialog, R.id.dialog_winner_result));
        assertEquals("Prize: 7 points", text(dialog, R.id.dialog_winner_prize));
    }

    @Test
    public void loserBelow51PointsGetsNothing() {
        // AWAY means this player never hits, so the score stays 0, below 51, and the prize is 0
        // even against 10 points.
        setOpponent(10, 30000);
        launch(AWAY);
        idleFor(66000);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("You lost", text(dialog, R.id.dialog_winner_result));
        assertEquals("You: 0 points", text(dialog, R.id.dialog_winner_seat1_points));
        assertEquals("Prize: 0 points", text(dialog, R.id.dialog_winner_prize));
    }

    @Test
    public void roundAgainstASilentOpponentIsSettledAsTheDialogSays() {
        // No opponent score is written, so the opponent stays silent for the whole round.
        db.child("variables").child("spaceShooterPrize").setValue(100);
        AndroidLauncher activity = launch(AWAY);
        // in the top-left corner asteroids run into the ship: this player writes 0 points, the opponent nothing
        drag(activity, -10000, -10000);
        idleFor(66000);

        assertEquals(0L, read("spaceShooterMatchPlayers/" + USER + "/score"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("You lost", text(dialog, R.id.dialog_winner_result));
        assertEquals("Prize: 0 points", text(dialog, R.id.dialog_winner_prize));
        // The silent opponent is still recorded as the winner, and no points entry is made for
        // this player.
        assertEquals(OPPONENT, read("spaceShooterMatch2/" + USER + "/winner"));
        assertNull(read("userPoints/" + USER));
    }

    @Test
    public void aFailedSettlementStillShowsTheRoundsResult() {
        setOpponent(10, 30000);
        launch(AWAY);
        FirebaseAuth.getInstance().signOut(); // so the call that settles the match fails
        idleFor(66000);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WinnerDialog && dialog.isShowing());
        assertEquals("You lost", text(dialog, R.id.dialog_winner_result));
        // When the call fails, no winner is written, yet the dialog still reports the loss.
        assertNull(read("spaceShooterMatch2/" + USER + "/winner"));
    }

    /** Plays with the opponent set, once play has stopped, to this round's score and first red hit + delay. */
    private Dialog tieRound(long opponentDelay) {
        // The opponent is set only after 59.5 s, when this player's score and firstHit can no
        // longer change. The remaining 6.5 s bring the total to the usual 66 s.
        launch(OVER_SHIP);
        idleFor(59500);
        long score = (Long) read("spaceShooterMatchPlayers/" + USER + "/score");
        long firstHit = (Long) read("spaceShooterMatchPlayers/" + USER + "/firstHit");
        // The first red hit must fall inside the 60 s round for the tie to be judged on it.
        assertTrue(firstHit < 60000);
        setOpponent(score, firstHit + opponentDelay);
        idleFor(6500);
        return ShadowDialog.getLatestDialog();
    }

    /** Launches the game with the extras SpaceShooterFindOpponentActivity passes. */
    private AndroidLauncher launch(float asteroidPosition) {
        // Fixes every draw the tests rely on: nextFloat places each asteroid at the same spot, and
        // nextInt and nextBoolean always return 0 and false.
        SpaceShooterGame.random = new Random() {
            @Override
            public float nextFloat() {
                return asteroidPosition;
            }

            @Override
            public int nextInt(int bound) {
                return 0;
            }

            @Override
            public boolean nextBoolean() {
                return false;
            }
        };
        Bundle bundle = new Bundle();
        bundle.putString("appUrl", "https://play.example/app");
        bundle.putString("userId", USER);
        bundle.putString("matchKey", USER);
        bundle.putString("yourProfilePic", "");
        bundle.putString("opponentId", OPPONENT);
        bundle.putString("opponentName", "Opponent One");
        bundle.putString("opponentProfilePic", "");
        // These two values are the ones the dialog shows as "Prize: 100 points" and "Prize: 7
        // points".
        bundle.putInt("spaceShooterPrize", 100);
        bundle.putInt("nonWinnerPoints", 7);
        bundle.putBoolean("isHost", true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidLauncher.class).putExtras(bundle);
        AndroidLauncher activity = Robolectric.buildActivity(AndroidLauncher.class, intent).setup().get();
        idleFor(100); // the first frame lays out the view: the game starts
        return activity;
    }

    private void setOpponent(long score, long firstHit) {
        db.child("spaceShooterMatchPlayers").child(OPPONENT).child("score").setValue(score);
        db.child("spaceShooterMatchPlayers").child(OPPONENT).child("firstHit").setValue(firstHit);
        // Idling lets both writes land before the game reads the opponent.
        shadowOf(getMainLooper()).idle();
    }

    private Object read(String path) {
        // The anonymous listener can only capture an effectively final local, so the value goes
        // through a one-slot array; it stays null if no data arrives.
        Object[] value = new Object[1];
        db.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idleFor(50); // past a pending layout's next frame, which holds back other messages
        return value[0];
    }

    /** Drags from the screen's middle by dx, dy pixels. */
    private static void drag(AndroidLauncher activity, float dx, float dy) {
        // All three events share one timestamp and start at (160, 300), the middle of the screen;
        // the move and the up carry the full offset.
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 160 + dx, 300 + dy, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 160 + dx, 300 + dy, 0));
    }

    private static Rectangle ship(AndroidLauncher activity) throws Exception {
        // Reflection reads the private playerShip and boundingBox fields of the current screen; if
        // either field is renamed, getDeclaredField throws NoSuchFieldException.
        Object screen = ((Game) activity.getApplicationListener()).getScreen();
        Field playerShip = screen.getClass().getDeclaredField("playerShip");
        playerShip.setAccessible(true);
        Object ship = playerShip.get(screen);
        Field boundingBox = ship.getClass().getDeclaredField("boundingBox");
        boundingBox.setAccessible(true);
        return (Rectangle) boundingBox.get(ship);
    }

    private static void idleFor(long millis) {
        // Advances the paused looper's clock and runs every message that falls due within the
        // span.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
