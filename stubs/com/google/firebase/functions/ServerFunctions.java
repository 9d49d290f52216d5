// Stand-in for the app's own Cloud Functions server (outside this project): one plain function per
// name the app calls, working on the in-memory database stand-in. An unknown name fails the task,
// and so does a call that changes tickets or points while no user is signed in.
// The database stand-in also hands it the one database reaction the app relies on (onUplineCreated).
package com.google.firebase.functions;

import android.util.Base64;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ServerFunctions {
    private static final long HOUR = 3600000L;
    /**
     * The longest a game can hold spaceShooterUsers/<uid> unsettled by the app's own timers: the
     * search (60 s), the start countdown (4 s), the round (60 s) and the wait for the result (5 s).
     */
    private static final long LONGEST_GAME = (60 + 4 + 60 + 5) * 1000L;
    /** Request hashes handed out by requestHash and not yet used by validateToken. */
    private static final Set<String> issuedHashes = Collections.synchronizedSet(new HashSet<>());

    /** Reads the database, then answers; the answer arrives on the main looper. */
    static void run(String name, Object data, String uid, TaskCompletionSource<HttpsCallableResult> completion) {
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        Map<?, ?> args = data instanceof Map ? (Map<?, ?>) data : Collections.emptyMap();
        root.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot db) {
                try {
                    completion.setResult(new HttpsCallableResult(answer(name, args, uid, db, root)));
                } catch (Exception e) {
                    completion.setException(e);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                completion.setException(error.toException());
            }
        });
    }

    private static Object answer(String name, Map<?, ?> args, String uid, DataSnapshot db, DatabaseReference root) throws Exception {
        switch (name) {
            case "requestHash":
                return requestHash();
            case "validateToken":
                return validateToken(String.valueOf(args.get("token")));
            case "createSpaceShooterUsers":
                return createSpaceShooterUsers(caller(uid), db, root);
            case "setSpaceShooterMatchStart2":
                return setSpaceShooterMatchStart2(String.valueOf(args.get("userId")), String.valueOf(args.get("opponentId")), db, root);
            case "setSpaceShooterWinner2":
                caller(uid);
                return setSpaceShooterWinner2(String.valueOf(args.get("matchKey")), db, root);
            case "claimFreeTickets":
                caller(uid);
                return claimFreeTickets(String.valueOf(args.get("userId")), db, root);
            default:
                throw new Exception("NOT_FOUND: no function named " + name);
        }
    }

    /** The signed-in caller's uid; a call from no one fails. */
    private static String caller(String uid) throws Exception {
        if (uid == null) {
            throw new Exception("UNAUTHENTICATED");
        }
        return uid;
    }

    /** A fresh random hash that the Play Integrity token is to be bound to. */
    private static String requestHash() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        String hash = String.format("%064x", new BigInteger(1, bytes));
        issuedHashes.add(hash);
        return hash;
    }

    /** Accepts an integrity verdict (URL-safe Base64 JSON) bound to a hash requestHash issued. */
    private static String validateToken(String token) {
        String hash;
        try {
            JSONObject verdict = new JSONObject(new String(Base64.decode(token, Base64.URL_SAFE), StandardCharsets.UTF_8));
            hash = verdict.getJSONObject("requestDetails").getString("requestHash");
        } catch (IllegalArgumentException | JSONException e) {
            return "Invalid token";
        }
        return issuedHashes.remove(hash) ? "Success" : "Invalid token";
    }

    /**
     * Enters the signed-in player into a new game: refuses while their last game is unsettled and
     * may still be running, takes one ticket and clears their last game's score.
     */
    private static String createSpaceShooterUsers(String uid, DataSnapshot db, DatabaseReference root) {
        DataSnapshot lastGame = db.child("spaceShooterUsers/" + uid);
        if (number(lastGame.child("isPlaying")) == 1
                && System.currentTimeMillis() - number(lastGame.child("createDate")) < LONGEST_GAME) {
            return "Unfinished game";
        }
        long tickets = number(db.child("userMembership/" + uid + "/tickets"));
        if (tickets < 1) {
            return "No tickets";
        }
        root.child("userMembership/" + uid + "/tickets").setValue(tickets - 1);
        root.child("spaceShooterMatchPlayers/" + uid).removeValue();
        Map<String, Object> player = new HashMap<>();
        player.put("isPlaying", 1);
        player.put("createDate", ServerValue.TIMESTAMP);
        root.child("spaceShooterUsers/" + uid).setValue(player);
        return "Success";
    }

    /** The host confirms the opponent who claimed its node; the joiner waits for this flag. */
    private static String setSpaceShooterMatchStart2(String userId, String opponentId, DataSnapshot db, DatabaseReference root) {
        DataSnapshot match = db.child("spaceShooterMatch2/" + userId);
        if (!match.exists() || !opponentId.equals(String.valueOf(match.child("opponent").getValue()))) {
            return "Match not found";
        }
        root.child("spaceShooterMatch2/" + userId + "/isMatchStarted").setValue(1);
        return "Success";
    }

    /**
     * Settles a match once (either player may ask): the higher score wins, on a tie the earlier
     * first red hit, a missing one read as 0 as GameScreen reads it; the winner gets
     * spaceShooterPrize, a loser with at least 51 points nonWinnerPoints, each as a userPoints entry
     * added to balance and pointsCount.
     */
    private static String setSpaceShooterWinner2(String matchKey, DataSnapshot db, DatabaseReference root) {
        DataSnapshot match = db.child("spaceShooterMatch2/" + matchKey);
        if (!match.exists()) {
            return "Match not found";
        }
        if (match.child("winner").exists()) {
            return "Success";
        }
        String[] players = {matchKey, String.valueOf(match.child("opponent").getValue())};
        long[] scores = new long[2];
        long[] firstHits = new long[2];
        for (int i = 0; i < 2; i++) {
            DataSnapshot player = db.child("spaceShooterMatchPlayers/" + players[i]);
            scores[i] = number(player.child("score"));
            firstHits[i] = number(player.child("firstHit"));
        }
        int winner = -1;
        for (int i = 0; i < 2; i++) {
            int other = 1 - i;
            if (scores[i] > scores[other] || (scores[i] == scores[other] && firstHits[i] < firstHits[other])) {
                winner = i;
            }
        }
        long now = System.currentTimeMillis();
        String key = "spaceShooter-" + matchKey + "-" + now;
        for (int i = 0; i < 2; i++) {
            if (i == winner) {
                credit(players[i], number(db.child("variables/spaceShooterPrize")), "Winner of Space Shooter", "winner", key, now, db, root);
            } else if (scores[i] >= 51) {
                long points = number(db.child("variables/nonWinnerPoints"));
                credit(players[i], points, points + " points for playing Space Shooter", "space shooter", key, now, db, root);
            }
            root.child("spaceShooterUsers/" + players[i] + "/isPlaying").setValue(0);
        }
        root.child("spaceShooterMatch2/" + matchKey + "/winner").setValue(winner < 0 ? "none" : players[winner]);
        return "Success";
    }

    /**
     * The reaction to a new userUplines/<uid>/<upline> node: credits the user
     * variables/rewardUplinePoints for entering an invitation code, as the "enter_code" entry the
     * app looks for.
     */
    public static void onUplineCreated(String uid, String upline) {
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        root.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot db) {
                long now = System.currentTimeMillis();
                credit(uid, number(db.child("variables/rewardUplinePoints")), "Entered an invitation code", "enter_code",
                        "enterCode-" + upline, now, db, root);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    private static void credit(String uid, long points, String log, String code, String key, long now, DataSnapshot db, DatabaseReference root) {
        if (points <= 0) {
            return;
        }
        DataSnapshot member = db.child("userMembership/" + uid);
        root.child("userMembership/" + uid + "/balance").setValue(number(member.child("balance")) + points);
        root.child("userMembership/" + uid + "/pointsCount").setValue(number(member.child("pointsCount")) + 1);
        Map<String, Object> entry = new HashMap<>();
        entry.put("points", points);
        entry.put("log", log);
        entry.put("code", code);
        entry.put("createDate", now);
        entry.put("reversedCreateDate", -now);
        root.child("userPoints/" + uid + "/" + key).setValue(entry);
    }

    /** Adds variables/hourlyTickets once an hour has passed since the user's last claim. */
    private static String claimFreeTickets(String userId, DataSnapshot db, DatabaseReference root) {
        DataSnapshot member = db.child("userMembership/" + userId);
        long now = System.currentTimeMillis();
        if (now - number(member.child("ticketsLastClaimed")) < HOUR) {
            return "Not yet available";
        }
        long hourlyTickets = number(db.child("variables/hourlyTickets"));
        root.child("userMembership/" + userId + "/tickets").setValue(number(member.child("tickets")) + hourlyTickets);
        root.child("userMembership/" + userId + "/ticketsLastClaimed").setValue(now);
        return "Success";
    }

    private static long number(DataSnapshot snapshot) {
        Object value = snapshot.getValue();
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
