/*
 * Robolectric tests of Space Shooter matchmaking between two players signed in one after the other
 * in the same process, using the Firebase database and auth and a time server started through
 * GetTimeServer. setUp points the functions base URL at that server, zeroes the time difference,
 * clears the database, signs out, and then creates Bob and Alice with three tickets each. Each
 * test opens the matchmaking screen through the home tab's button, signs in the player who taps
 * find a match, and judges the outcome from the ticket count, the match nodes, the info dialog and
 * the started intents.
 */
package com.teltezo.wepointz;

import static com.teltezo.wepointz.DialogsTestSupport.await;
import static com.teltezo.wepointz.DialogsTestSupport.infoText;
import static com.teltezo.wepointz.DialogsTestSupport.put;
import static com.teltezo.wepointz.DialogsTestSupport.read;
import static com.teltezo.wepointz.DialogsTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.functions.GetTimeServer;
import com.teltezo.wepointz.utilities.GlobalVariables;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FindOpponentActivityTest {
    private String alice;
    private String bob;

    @Before
    public void setUp() {
        // timeDiff is a static field, so it is zeroed here to keep an offset from an earlier test
        // from carrying over.
        GlobalVariables.functionsBaseUrl = GetTimeServer.start();
        GlobalVariables.timeDiff = 0;
        DialogsTestSupport.reset();
        // Bob is created first; Alice, signed in last, stays the current user until findMatch
        // signs in someone else.
        bob = member("bob", "Bob");
        alice = member("alice", "Alice");
    }

    private String member(String email, String name) {
        String uid = signIn(email);
        // Three tickets each; a search takes one, so the tests wait for 2.
        put("userMembership/" + uid, Map.of("displayName", name, "photoUri", "file:///photos/" + name, "tickets", 3));
        return uid;
    }

    /** The home screen's Space Shooter button opens the matchmaking screen. */
    private Activity open(String uid, String name) {
        // The prize of 50 and the non-winner points of 5 passed here are checked again later in
        // the game intent.
        Activity main = DialogsTestSupport.main(R.id.navigation_home, new Intent().putExtra("userId", uid)
                .putExtra("photoUri", "file:///photos/" + name)
                .putExtra("appUrl", "https://store.example/wepointz").putExtra("isSpaceShooterAvailable", 1)
                .putExtra("nonWinnerPoints", 5).putExtra("spaceShooterPrize", 50));
        main.findViewById(R.id.fragment_home_button_space_shooter).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The button's intent is launched by hand because Robolectric only records started
        // activities.
        return Robolectric.buildActivity(SpaceShooterFindOpponentActivity.class, intent).setup().get();
    }

    /** Taps "find a match" as the signed-in player and waits until the game took their ticket. */
    private void findMatch(Activity screen, String email, String uid) throws InterruptedException {
        // Both screens share one auth state, so each player signs in right before tapping.
        signIn(email);
        screen.findViewById(R.id.activity_space_shooter_find_opponent_button_find_a_match).performClick();
        // Polls until this player's tickets read 2; String.valueOf turns a Long 2 into "2" and a
        // missing value into "null".
        await(() -> "2".equals(String.valueOf(read("userMembership/" + uid + "/tickets"))));
    }

    private static void assertLaunch(Intent game, String self, String name, String other, String otherName, String host) {
        assertEquals(AndroidLauncher.class.getName(), game.getComponent().getClassName());
        assertEquals(self, game.getStringExtra("userId"));
        assertEquals(host, game.getStringExtra("matchKey"));
        // The default is the opposite of the expected value, so a missing extra fails: isHost must
        // be true for the host and false for the guest.
        assertEquals(self.equals(host), game.getBooleanExtra("isHost", !self.equals(host)));
        assertEquals(other, game.getStringExtra("opponentId"));
        assertEquals(otherName, game.getStringExtra("opponentName"));
        assertEquals("file:///photos/" + otherName, game.getStringExtra("opponentProfilePic"));
        assertEquals("file:///photos/" + name, game.getStringExtra("yourProfilePic"));
        assertEquals("https://store.example/wepointz", game.getStringExtra("appUrl"));
        assertEquals(50, game.getIntExtra("spaceShooterPrize", 0));
        assertEquals(5, game.getIntExtra("nonWinnerPoints", 0));
    }

    @Test
    public void twoPlayersFindEachOtherAndStartTheGame() throws InterruptedException {
        Activity a = open(alice, "Alice");
        Activity b = open(bob, "Bob");
        // Alice hosts whichever way chooseRandomMatch goes: at once, or after an empty search.
        findMatch(a, "alice", alice);
        // Alice's node with opponent "0" means she is hosting and waiting.
        await(() -> "0".equals(read("spaceShooterMatch2/" + alice + "/opponent")));
        DialogsTestSupport.idleFor(Duration.ofSeconds(2));
        // Bob either claims Alice's node, or hosts his own, which Alice claims when her 12 s
        // wait ends and she searches.
        findMatch(b, "bob", bob);
        // Twenty seconds cover Alice's 12 s wait and the search that follows, so a match forms
        // whichever way the choice went.
        DialogsTestSupport.idleFor(Duration.ofSeconds(20));

        // started activities are kept in one queue for the whole app
        Map<String, Intent> games = new HashMap<>();
        // Drains the queue and files each game intent under its userId.
        for (Intent game = shadowOf(a).getNextStartedActivity(); game != null; game = shadowOf(a).getNextStartedActivity()) {
            games.put(game.getStringExtra("userId"), game);
        }
        Intent gameA = games.get(alice);
        Intent gameB = games.get(bob);
        // The host is whoever's intent has isHost set; assertLaunch then checks that both intents
        // agree on it.
        String host = gameA.getBooleanExtra("isHost", false) ? alice : bob;
        assertLaunch(gameA, alice, "Alice", bob, "Bob", host);
        assertLaunch(gameB, bob, "Bob", alice, "Alice", host);
        // The host's match node must be marked as started.
        assertEquals("1", String.valueOf(read("spaceShooterMatch2/" + host + "/isMatchStarted")));
        assertTrue(a.isFinishing() && b.isFinishing());
    }

    @Test
    public void refusesWithoutTicketsAndWithAnUnfinishedGame() throws InterruptedException {
        Activity a = open(alice, "Alice");
        // With the tickets field removed, the tap must be refused at once with an info dialog.
        DialogsTestSupport.ref("userMembership/" + alice + "/tickets").removeValue();
        DialogsTestSupport.idle();
        a.findViewById(R.id.activity_space_shooter_find_opponent_button_find_a_match).performClick();
        assertEquals("Oh no! You don't have tickets available!", infoText());

        put("userMembership/" + alice + "/tickets", 3);
        // An isPlaying entry created just now counts as an unfinished game; that answer arrives
        // asynchronously, hence the await.
        put("spaceShooterUsers/" + alice, Map.of("isPlaying", 1, "createDate", System.currentTimeMillis()));
        a.findViewById(R.id.activity_space_shooter_find_opponent_button_find_a_match).performClick();
        await(() -> infoText().startsWith("You have"));
        assertEquals("You have an unfinished game. Please wait a moment.", infoText());
        // The refusal comes before hosting, so no match node exists for Alice.
        assertNull(read("spaceShooterMatch2/" + alice));
    }

    @Test
    public void staleNodeIsNotClaimedSearchEndsAfterSixtySecondsAndALaterRetrySearchesAgain() throws InterruptedException {
        Activity a = open(alice, "Alice");
        // A waiting node created 8.5 s ago is already outside an 8 s search window, so it must
        // never be claimed.
        put("spaceShooterMatch2/stale", Map.of("createDate", System.currentTimeMillis() - 8500, "opponent", "0"));
        findMatch(a, "alice", alice);
        // each 12 s wait ends in a search of the last 8 s, which finds only Alice's own node
        DialogsTestSupport.idleFor(Duration.ofSeconds(50));
        // After 50 s the stale node still has no opponent, and no message has been shown yet.
        assertEquals("0", read("spaceShooterMatch2/stale/opponent"));
        assertEquals("", infoText());

        // Twelve more seconds pass the 60 s mark since the search began, which ends it with the
        // failure message and no game.
        DialogsTestSupport.idleFor(Duration.ofSeconds(12));
        assertEquals("Can't find an opponent. Try again.", infoText());
        assertNull(shadowOf(a).getNextStartedActivity());

        // ten minutes later (the server reads the wall clock): the failed search's entry is still
        // unsettled, but no game could still be running, so it no longer blocks
        put("spaceShooterUsers/" + alice + "/createDate", System.currentTimeMillis() - Duration.ofMinutes(10).toMillis());
        // With the entry backdated ten minutes the retry goes ahead and takes a second ticket,
        // from 2 down to 1.
        a.findViewById(R.id.activity_space_shooter_find_opponent_button_find_a_match).performClick();
        await(() -> "1".equals(String.valueOf(read("userMembership/" + alice + "/tickets"))));
        assertEquals("", infoText()); // the wait dialog of a new search, no message
    }
}
