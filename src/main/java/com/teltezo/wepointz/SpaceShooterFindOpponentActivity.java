/*
 * Runs matchmaking for a two-player space shooter match, using the Firebase Realtime Database,
 * Cloud Functions and one HTTP time request, then hands the pair to AndroidLauncher. A tap checks
 * tickets, starts a 60-second cap and measures the device clock against the server clock. It asks
 * a callable function to prepare the user, then at random either hosts an open node under
 * spaceShooterMatch2 keyed by the user's id, or searches recent open nodes and claims one by
 * transaction. Hosts that get no claim within 12 seconds turn to searching, and searches that find
 * nothing turn to hosting, so the roles alternate until a match starts or the cap fires. Every
 * step shares one set of query and listener fields, and the isTimerStopped flag stops late
 * asynchronous answers from acting after the search has ended. A found match plays a three-two-one
 * countdown, launches the game with the user's role and finishes this screen.
 */
package com.teltezo.wepointz;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.teltezo.wepointz.dialogs.InfoDialog;
import com.teltezo.wepointz.dialogs.PleaseWaitDialog;
import com.teltezo.wepointz.models.SpaceShooterMatch;
import com.teltezo.wepointz.utilities.DialogUtils;
import com.teltezo.wepointz.utilities.GlobalVariables;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class SpaceShooterFindOpponentActivity extends AppCompatActivity {
    /**
     * Upper bound on one search: when this countdown ends with no match, every listener and the
     * wait timer are stopped and the user is told no opponent was found.
     */
    private static final int WHOLE_PROCESS_IN_SECONDS = 60;
    /**
     * How long a host keeps its open node waiting for a claim before it turns to searching other
     * users' nodes.
     */
    private static final int WAIT_FOR_OPPONENT_IN_SECONDS = 12;
    /**
     * Width of the search window: only nodes whose server-set createDate is at most this many
     * seconds old are considered, so nodes of hosts that have stopped waiting are passed over.
     */
    private static final int SEARCH_FOR_OPPONENT_IN_SECONDS = 8;
    /**
     * The search reads at most this many nodes inside the window and takes the first open one
     * among them.
     */
    private static final int OPPONENTS_SELECTION_LIMIT = 20;
    private ImageView imageViewYourProfilePic;
    private ImageView imageViewOpponentProfilePic;
    private TextView textViewOpponentName;
    private TextView buttonFindAMatch;
    private PleaseWaitDialog pleaseWaitDialog;
    private Animation zoomInCountDown;
    private Animation zoomInFadeOut;
    private ImageView imageViewCountDown;
    /**
     * Last ticket count read from userMembership; a value that does not parse as an integer is
     * stored as 0.
     */
    private int tickets;
    private String userId;
    private String photoUri;
    /**
     * Set once prepareForStart runs, so the end of the 60-second timer does not report a failure
     * after a match was found.
     */
    private boolean isMatchFound;
    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference mFirebaseDatabase;
    private CountDownTimer countDownTimerProcessing;
    private CountDownTimer countDownTimerWaitForOpponent;
    /**
     * True while no search is running: set at start-up, at the 60-second cap and when a match is
     * prepared, and cleared by each tap. Asynchronous callbacks check it, so answers arriving
     * after the search ended start nothing new.
     */
    private boolean isTimerStopped;
    /**
     * These pairs are reused by the steps in turn, and every step after displayTickets calls
     * killFirebaseListeners before filling a pair, so the previous step's listener is detached
     * first.
     */
    private Query oneVoneMatch2Query, opponent2Query, oneVoneMatchQuery, opponentQuery, ticketQuery;
    private ValueEventListener oneVoneMatch2Listener, opponent2Listener, oneVoneMatchListener, opponentListener, ticketListener;
    /**
     * Set only on the host path once the start function answers "Success"; it keeps the end of the
     * 12-second wait from switching this user to searching.
     */
    private boolean isOpponentEntered;
    private String opponentName;
    private String opponentProfilePic;
    /**
     * Cleared in prepareForStart so the back button cannot leave during the start countdown.
     */
    private boolean isBackPressEnabled;
    private String appUrl;
    private int nonWinnerPoints;
    private int spaceShooterPrize;
    /**
     * Volley queue used for the server time request; created in initialize.
     */
    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView adds content, which is why the
        // window is set up first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_space_shooter_find_opponent);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //findviewbyid
        buttonFindAMatch = findViewById(R.id.activity_space_shooter_find_opponent_button_find_a_match);
        textViewOpponentName = findViewById(R.id.activity_space_shooter_find_opponent_textview_opponent_name);
        imageViewYourProfilePic = findViewById(R.id.activity_space_shooter_find_opponent_imageview_your_profile_pic);
        imageViewOpponentProfilePic = findViewById(R.id.activity_space_shooter_find_opponent_imageview_opponent_profile_pic);
        imageViewCountDown = findViewById(R.id.activity_space_shooter_find_opponent_imageview_countdown);

        // initialize reads userId from the intent and needs the profile image view, so it must run
        // after the view lookups and before displayTickets uses userId.
        initialize();

        //display user number of ticket
        displayTickets(userId);

        //buttonFindAMatch on click
        buttonFindAMatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag re-arms the gates that the asynchronous steps check, for this
                // new search.
                isTimerStopped = false;
                // Quick check against the count displayTickets keeps current until the first
                // search; checkUserTickets reads the count again before anything starts.
                if (tickets > 0) {
                    pleaseWaitDialog = new PleaseWaitDialog(SpaceShooterFindOpponentActivity.this);
                    pleaseWaitDialog.show();
                    checkUserTickets(userId);
                } else {
                    showInfoDialog("Oh no! You don't have tickets available!");
                }
            }
        });
    }

    /**
     * Leaving the screen cancels both timers and detaches any database listener still attached, so
     * neither timer fires after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopCountDownWholeProcess();
        stopCountDownTimers();
        killFirebaseListeners();
    }

    /**
     * Only the listener fields are checked for null; each step assigns its query before its
     * listener, so a set listener always has its query.
     */
    private void killFirebaseListeners() {
        if (ticketListener != null) {
            ticketQuery.removeEventListener(ticketListener);
        }
        if (oneVoneMatchListener != null) {
            oneVoneMatchQuery.removeEventListener(oneVoneMatchListener);
        }
        if (oneVoneMatch2Listener != null) {
            oneVoneMatch2Query.removeEventListener(oneVoneMatch2Listener);
        }
        if (opponentListener != null) {
            opponentQuery.removeEventListener(opponentListener);
        }
        if (opponent2Listener != null) {
            opponent2Query.removeEventListener(opponent2Listener);
        }
    }

    /**
     * Sets the flags to their idle values, reads the launch extras and loads the user's picture,
     * using the default avatar as both the placeholder and the error image.
     */
    private void initialize() {
        queue = Volley.newRequestQueue(this);
        // Stays true until the first tap, so nothing gated on it can run before a search has been
        // asked for.
        isTimerStopped = true;
        mFirebaseInstance = FirebaseDatabase.getInstance();
        mFirebaseDatabase = mFirebaseInstance.getReference();
        zoomInCountDown = AnimationUtils.loadAnimation(this, R.anim.zoom_in_countdown);
        zoomInFadeOut = AnimationUtils.loadAnimation(this, R.anim.zoom_in_fade_out);
        isOpponentEntered = false;
        isBackPressEnabled = true;
        isMatchFound = false;

        // Keys missing from the extras fall back to an empty string or 0.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userId = extras.getString("userId", "");
            photoUri = extras.getString("photoUri", "");
            appUrl = extras.getString("appUrl", "");
            nonWinnerPoints = extras.getInt("nonWinnerPoints", 0);
            spaceShooterPrize = extras.getInt("spaceShooterPrize", 0);
        }

        // A load that throws, such as one for an empty path, is caught, and the default avatar is
        // set directly instead.
        try {
            Picasso.get().load(photoUri).placeholder(R.mipmap.avatar_default).error(R.mipmap.avatar_default).into(imageViewYourProfilePic);
        } catch (Exception e) {
            imageViewYourProfilePic.setImageResource(R.mipmap.avatar_default);
        }

        buttonFindAMatch.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps a continuous listener on the user's membership node, so the tickets field follows
     * changes until checkUserTickets replaces the listener at the first tap. Only the field is
     * updated; nothing on screen shows the count.
     */
    private void displayTickets(String userId) {
        ticketQuery = mFirebaseDatabase.child("userMembership").child(userId);
        ticketListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                int tickets;
                try {
                    // String.valueOf on a missing child gives "null", which fails to parse, so a
                    // missing count is treated as 0 tickets.
                    tickets = Integer.parseInt(String.valueOf(dataSnapshot.child("tickets").getValue()));
                } catch (NumberFormatException nfe) {
                    tickets = 0;
                }

                // Initialize variables
                SpaceShooterFindOpponentActivity.this.tickets = tickets;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };

        ticketQuery.addValueEventListener(ticketListener);
    }

    /**
     * Reads the count again in a single read, so the decision does not rest on the cached field.
     * When tickets remain, the 60-second cap starts before the server time request, so the cap
     * covers every later step.
     */
    private void checkUserTickets(String userId) {
        // The fields may still hold displayTickets' listener, which is dropped before they are
        // reused.
        killFirebaseListeners();
        ticketQuery = mFirebaseDatabase.child("userMembership").child(userId);
        ticketListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                int tickets;
                try {
                    tickets = Integer.parseInt(String.valueOf(dataSnapshot.child("tickets").getValue()));
                } catch (NumberFormatException nfe) {
                    tickets = 0;
                }

                // Initialize variables
                SpaceShooterFindOpponentActivity.this.tickets = tickets;

                // The count is only checked here; no code in this activity spends a ticket.
                if (tickets > 0) {
                    isMatchFound = false;
                    countDownWholeProcess();
                    checkCurrentServerTime();
                } else {
                    dismissDialog(pleaseWaitDialog);
                    showInfoDialog("Oh no! You don't have tickets available!");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                dismissDialog(pleaseWaitDialog);
                showInfoDialog("Something went wrong. Please try again.");
            }
        };

        ticketQuery.addListenerForSingleValueEvent(ticketListener);
    }

    /**
     * Fetches the server time from the functions base URL to compute GlobalVariables.timeDiff, the
     * device clock minus the server clock, which the search later uses to turn a device time into
     * a server time.
     */
    private void checkCurrentServerTime() {
        StringRequest stringRequest  = new StringRequest(Request.Method.GET, GlobalVariables.functionsBaseUrl + "/getTime", new Response.Listener <String>() {
            @Override
            public void onResponse(String response) {
                long serverTime;
                try {
                    // The body may arrive as a quoted JSON string, so quotes are stripped before
                    // parsing; a body that does not parse leaves serverTime at 0.
                    serverTime = Long.parseLong(response.replaceAll("\"", ""));
                } catch (NumberFormatException nfe) {
                    serverTime = 0;
                }

                // Example: a device time of 105,000 ms and a server time of 100,000 ms give a
                // difference of 5,000. If serverTime fell back to 0, the difference is the whole
                // device time.
                GlobalVariables.timeDiff = System.currentTimeMillis() - serverTime;

                createSpaceShooterUsers();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                stopCountDownWholeProcess();
                dismissDialog(pleaseWaitDialog);
                showInfoDialog("Something went wrong. Please try again.");
            }
        });

        queue.add(stringRequest);
    }

    private void showInfoDialog(String message) {
        InfoDialog infoDialog = new InfoDialog(SpaceShooterFindOpponentActivity.this, message, true, null);
        new DialogUtils().resizeDialog(SpaceShooterFindOpponentActivity.this,infoDialog);
        infoDialog.show();
    }


    /**
     * Hosts a match: it removes the node under the user's id, writes a fresh one with opponent
     * "0", which marks it open to searchers, and then waits for a claim.
     */
    private void createChildNode(final String userId) {
        // The node key is the host's user id, so a joiner's matchKey is also the host's id.
        mFirebaseDatabase.child("spaceShooterMatch2").child(userId).removeValue(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError error, @NonNull final DatabaseReference ref) {
                SpaceShooterMatch spaceShooterMatch = new SpaceShooterMatch();

                // ServerValue.TIMESTAMP is filled in by the database server, so createDate is on
                // the server's clock, the same clock the search window is computed against.
                spaceShooterMatch.setCreateDate(ServerValue.TIMESTAMP);
                spaceShooterMatch.setOpponent("0");

                mFirebaseDatabase.child("spaceShooterMatch2").child(userId).setValue(spaceShooterMatch, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(@Nullable DatabaseError error, @NonNull final DatabaseReference ref) {
                        waitForOpponent();
                    }
                });
            }
        });
    }

    /**
     * Calls the createSpaceShooterUsers function with no arguments and branches on its string
     * answer; the branch runs only while the search has not ended.
     */
    private void createSpaceShooterUsers() {
        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
        mFunctions
                .getHttpsCallable("createSpaceShooterUsers")
                .call()
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        // A failed call gives null. A null answer throws here, which fails the
                        // continuation task, so neither branch runs.
                        String result = task.isSuccessful() ? (String) Objects.requireNonNull(task.getResult().getData()) : null;
                        if (!isTimerStopped) {
                            // Any other answer than "Success" is treated as an unfinished game,
                            // and the search is abandoned, as it is when the call failed.
                            if ("Success".equals(result)) {
                                chooseRandomMatch(userId);
                            } else {
                                stopCountDownWholeProcess();
                                killFirebaseListeners();
                                dismissDialog(pleaseWaitDialog);
                                showInfoDialog(result == null ? "Something went wrong. Please try again." : "You have an unfinished game. Please wait a moment.");
                            }
                        }

                        return result;
                    }
                });
    }

    /**
     * Host side: listens on its own node's opponent child and starts the 12-second wait. A value
     * other than "0" is the id a searcher's transaction wrote, and the host then asks
     * setSpaceShooterMatchStart2 to start the match with both ids.
     */
    private void waitForOpponent() {
        killFirebaseListeners();
        if (!isTimerStopped) {
            oneVoneMatch2Query = mFirebaseDatabase.child("spaceShooterMatch2").child(userId).child("opponent");
            oneVoneMatch2Listener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    String currentIngameUser = String.valueOf(dataSnapshot.getValue());
                    if (!currentIngameUser.equals("0")) {
                        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
                        Map<String, Object> data = new HashMap<>();
                        data.put("userId", userId);
                        data.put("opponentId", currentIngameUser);

                        final String opponentId = currentIngameUser;

                        mFunctions
                                .getHttpsCallable("setSpaceShooterMatchStart2")
                                .call(data)
                                .continueWith(new Continuation<HttpsCallableResult, String>() {
                                    @Override
                                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                                        String result = (String) Objects.requireNonNull(task.getResult().getData());
                                        if (result.equals("Success")) {
                                            // The flag keeps the end of the wait timer from
                                            // starting a search, and the host prepares with its
                                            // own id as matchKey and the isServer flag true.
                                            isOpponentEntered = true;
                                            prepareForStart(userId, opponentId, true);
                                        }
                                        return result;
                                    }
                                });

                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                }
            };
            oneVoneMatch2Query.addValueEventListener(oneVoneMatch2Listener);
            // The wait timer starts right after the listener is attached, so a claim has 12
            // seconds to arrive.
            countDownWaitingForOpponent();
        }
    }

    /**
     * Replaces any running wait timer with a new 12-second one. Only its end matters: with no
     * opponent, it drops the host's listener and turns to searching. The host's node stays with
     * opponent "0", but its createDate is by then outside the 8-second window.
     */
    private void countDownWaitingForOpponent() {
        stopCountDownTimers();
        countDownTimerWaitForOpponent = null;
        countDownTimerWaitForOpponent = new CountDownTimer(WAIT_FOR_OPPONENT_IN_SECONDS * 1000, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                stopCountDownTimers();
                // isOpponentEntered is true only after the start function succeeded, so a claim
                // still waiting on that call lets the search begin.
                if (!isOpponentEntered) {
                    killFirebaseListeners();
                    checkTimeDiffSearchOpponent();
                }
            }
        };
        countDownTimerWaitForOpponent.start();
    }

    private void stopCountDownTimers() {
        if (countDownTimerWaitForOpponent != null) {
            countDownTimerWaitForOpponent.cancel();
            countDownTimerWaitForOpponent = null;
        }
    }

    /**
     * Turns the device's current time into server time and steps back by the window. Example: a
     * device time of 105,000 ms with a timeDiff of 5,000 gives a server time of 100,000; minus
     * 8,000 gives 92,000, so nodes created at 92,000 or later qualify.
     */
    private void checkTimeDiffSearchOpponent() {
        long serverModifiedTime = System.currentTimeMillis() - GlobalVariables.timeDiff - (SEARCH_FOR_OPPONENT_IN_SECONDS * 1000);
        searchForOpponent(serverModifiedTime);
    }

    private void searchForOpponent(long serverModifiedTime) {
        killFirebaseListeners();
        if (!isTimerStopped) {
            // Ordering by createDate with startAt and limitToFirst returns the qualifying nodes in
            // ascending createDate, so the oldest node inside the window is tried first.
            opponentQuery = mFirebaseDatabase.child("spaceShooterMatch2")
                    .orderByChild("createDate")
                    .startAt(serverModifiedTime)
                    .limitToFirst(OPPONENTS_SELECTION_LIMIT);

            opponentListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    String foundMatchKey = "";

                    // A node is open when isMatchStarted is 0 or does not parse, its opponent is
                    // "0", and its key is not this user's own id.
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        int isMatchStarted;
                        try {
                            isMatchStarted = Integer.parseInt(String.valueOf(child.child("isMatchStarted").getValue()));
                        } catch (NumberFormatException nfe) {
                            isMatchStarted = 0;
                        }

                        String opponent = String.valueOf(child.child("opponent").getValue());

                        if (isMatchStarted == 0 && opponent.equals("0") && !userId.equals(child.getKey())) {
                            foundMatchKey = child.getKey();
                            break;
                        }
                    }

                    // With no open node the user becomes a host instead, which is how the two
                    // roles alternate.
                    if (foundMatchKey.isEmpty()) {
                        createChildNode(userId);
                    } else {
                        final String finalMatchKey = foundMatchKey;
                        // Claim the node by writing this user's id as its opponent, in a
                        // transaction, so that only one of two searchers can take an open node.
                        mFirebaseDatabase.child("spaceShooterMatch2").child(foundMatchKey).child("opponent").runTransaction(new Transaction.Handler() {
                            @NonNull
                            @Override
                            public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                                // null: the value is not known yet, and the database runs this
                                // again with the stored one.
                                if (currentData.getValue() == null) {
                                    return Transaction.success(currentData);
                                }
                                if (!"0".equals(currentData.getValue())) {
                                    return Transaction.abort();
                                }
                                currentData.setValue(userId);
                                return Transaction.success(currentData);
                            }

                            @Override
                            public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot currentData) {
                                // The 60-second cap has already ended the search.
                                if (isTimerStopped) {
                                    return;
                                }
                                if (error == null && committed) {
                                    // After the claim commits, the opponent child is read once
                                    // more to confirm it still holds this user's id before waiting
                                    // on the host.
                                    killFirebaseListeners();
                                    opponent2Query = mFirebaseDatabase.child("spaceShooterMatch2").child(finalMatchKey).child("opponent");
                                    opponent2Listener = new ValueEventListener() {
                                        @Override
                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                            // The host may have removed or reset its node since.
                                            // If the stored value is not this user's id, search
                                            // again.
                                            if (!String.valueOf(dataSnapshot.getValue()).equals(userId)) {
                                                checkTimeDiffSearchOpponent();
                                            } else {
                                                waitForMatchStart(finalMatchKey);
                                            }
                                        }

                                        @Override
                                        public void onCancelled(@NonNull DatabaseError databaseError) {
                                        }
                                    };
                                    opponent2Query.addListenerForSingleValueEvent(opponent2Listener);
                                } else {
                                    // The claim failed or the node was taken, so search again with
                                    // a fresh window.
                                    checkTimeDiffSearchOpponent();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            };

            opponentQuery.addListenerForSingleValueEvent(opponentListener);
        }
    }

    /**
     * Joiner side: listens on the host's isMatchStarted flag and, at 1, prepares with the node key
     * as both the match key and the opponent id, which holds because the host's node is keyed by
     * the host's user id. No wait timer runs here, so only the 60-second cap ends the wait.
     */
    private void waitForMatchStart(final String matchKey) {
        killFirebaseListeners();
        oneVoneMatchQuery = mFirebaseDatabase.child("spaceShooterMatch2").child(matchKey).child("isMatchStarted");
        oneVoneMatchListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                int isMatchStarted;
                try {
                    // A missing or unparseable value counts as 0, meaning the match has not
                    // started.
                    isMatchStarted = Integer.parseInt(String.valueOf(dataSnapshot.getValue()));
                } catch (NumberFormatException nfe) {
                    isMatchStarted = 0;
                }
                if (isMatchStarted == 1) {
                    stopCountDownTimers();
                    prepareForStart(matchKey, matchKey, false);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        oneVoneMatchQuery.addValueEventListener(oneVoneMatchListener);
    }

    /**
     * Ends the search for both roles: it marks the match found, closes the gates, cancels both
     * timers so neither can report failure or start a search, and disables back.
     * displayOpponentDetails also detaches the listener that led here.
     */
    private void prepareForStart(String matchKey, String opponentId, boolean isServer) {
        isMatchFound = true;
        isTimerStopped = true;
        stopCountDownWholeProcess();
        stopCountDownTimers();
        dismissDialog(pleaseWaitDialog);
        isBackPressEnabled = false;

        // The opponent's details load while the four-second countdown runs; launchGame later reads
        // them from the fields this read fills.
        displayOpponentDetails(opponentId);
        buttonFindAMatch.setVisibility(View.INVISIBLE);

        startMatchGameTimer(matchKey, opponentId, isServer);
    }

    /**
     * Runs four seconds with one-second ticks, and each tick floors the remaining time to whole
     * seconds: 3 or more shows 3, 2 shows 2 and 1 shows 1. A tick under one second shows nothing,
     * and the launch comes at the end.
     */
    private void startMatchGameTimer(final String matchKey, final String opponentId, final boolean isServer) {
        CountDownTimer countDownTimerGameStart = new CountDownTimer(4 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;

                if (seconds >= 3) {
                    flashCountdown(3);
                } else if (seconds >= 2) {
                    flashCountdown(2);
                } else if (seconds >= 1) {
                    flashCountdown(1);
                }
            }

            public void onFinish() {
                launchGame(matchKey, opponentId, isServer);
            }
        };
        countDownTimerGameStart.start();
    }

    /**
     * Hides the view, swaps in the digit image and plays the zoom-in, whose end starts the
     * fade-out, whose end hides the view again. Both Animation objects are shared, and their
     * listeners are set again on every call.
     */
    private void flashCountdown(int count) {
        imageViewCountDown.setVisibility(View.INVISIBLE);
        if (count == 3) {
            imageViewCountDown.setImageResource(R.mipmap.count_three);
        } else if (count == 2) {
            imageViewCountDown.setImageResource(R.mipmap.count_two);
        } else if (count == 1) {
            imageViewCountDown.setImageResource(R.mipmap.count_one);
        }

        imageViewCountDown.startAnimation(zoomInCountDown);
        zoomInCountDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                imageViewCountDown.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageViewCountDown.startAnimation(zoomInFadeOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        zoomInFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageViewCountDown.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Passes both players' data and the role to AndroidLauncher; isHost is true only on the path
     * through waitForOpponent. finish removes this screen from the back stack, so returning from
     * the game does not come back to matchmaking.
     */
    private void launchGame(final String matchKey, final String opponentId, final boolean isServer) {
        Intent intent = new Intent(SpaceShooterFindOpponentActivity.this, AndroidLauncher.class);
        Bundle bundle = new Bundle();
        bundle.putString("appUrl", appUrl);
        bundle.putString("userId", userId);
        bundle.putString("matchKey", matchKey);
        bundle.putString("yourProfilePic", photoUri);
        bundle.putString("opponentId", opponentId);
        // Both opponent fields are filled by displayOpponentDetails; if its read has not answered
        // before the countdown ends, they are still null here.
        bundle.putString("opponentName", opponentName);
        bundle.putString("opponentProfilePic", opponentProfilePic);
        bundle.putInt("spaceShooterPrize", spaceShooterPrize);
        bundle.putInt("nonWinnerPoints", nonWinnerPoints);
        bundle.putBoolean("isHost", isServer);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Reads the opponent's membership node once; missing children become the string "null" through
     * String.valueOf.
     */
    private void displayOpponentDetails(String opponentId) {
        killFirebaseListeners();
        opponentQuery = mFirebaseDatabase.child("userMembership").child(opponentId);
        opponentListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String displayName = String.valueOf(dataSnapshot.child("displayName").getValue());
                String photoUri = String.valueOf(dataSnapshot.child("photoUri").getValue());
                opponentName = displayName;
                opponentProfilePic = photoUri;

                showOpponentDetails(opponentName, opponentProfilePic);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };

        opponentQuery.addListenerForSingleValueEvent(opponentListener);
    }

    private void showOpponentDetails(String displayName, String photoUri) {
        try {
            Picasso.get().load(photoUri).placeholder(R.mipmap.avatar_default).error(R.mipmap.avatar_default).into(imageViewOpponentProfilePic);
        } catch (Exception e) {
            imageViewOpponentProfilePic.setImageResource(R.mipmap.avatar_default);
        }

        // set label texts
        textViewOpponentName.setText(displayName);
    }

    /**
     * Restarts the 60-second cap. When it ends it sets isTimerStopped before anything else, so
     * callbacks still in flight stop, and it reports a failure only if no match was prepared.
     */
    private void countDownWholeProcess() {
        stopCountDownWholeProcess();
        countDownTimerProcessing = null;
        countDownTimerProcessing = new CountDownTimer(WHOLE_PROCESS_IN_SECONDS * 1000, 1000) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                stopCountDownWholeProcess();
                isTimerStopped = true;
                if (!isMatchFound) {
                    killFirebaseListeners();
                    stopCountDownTimers();
                    dismissDialog(pleaseWaitDialog);
                    showInfoDialog("Can't find an opponent. Try again.");
                }
            }
        };
        countDownTimerProcessing.start();
    }

    private void stopCountDownWholeProcess() {
        if (countDownTimerProcessing != null) {
            countDownTimerProcessing.cancel();
            countDownTimerProcessing = null;
        }
    }

    /**
     * Dismisses the dialog only while its activity is neither finishing nor destroyed. isDestroyed
     * needs API 17, so older versions check only isFinishing. A dialog whose base context is not
     * an Activity is dismissed directly.
     */
    private void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            // The dialog's context wraps the activity it was created with, so getBaseContext
            // unwraps it for the checks below.
            Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
            if (context instanceof Activity) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed())
                        dismissWithExceptionHandling(dialog);
                } else {
                    if (!((Activity) context).isFinishing())
                        dismissWithExceptionHandling(dialog);
                }
            }else
                dismissWithExceptionHandling(dialog);
        }
    }

    /**
     * Any exception from dismiss is swallowed, including the IllegalArgumentException that is
     * raised when the dialog's window is no longer attached.
     */
    public void dismissWithExceptionHandling(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (final IllegalArgumentException e) {
            // Do nothing.
        } catch (final Exception e) {
            // Do nothing.
        }
    }

    /**
     * Before a match is prepared, back leaves at any time, even mid-search, and onDestroy then
     * stops the timers and listeners; during the start countdown it is ignored.
     */
    @Override
    public void onBackPressed() {
        if (isBackPressEnabled) {
            finish();
        }
    }

    // Randomly either host a new match or join an open one
    private void chooseRandomMatch(final String userId) {
        // nextInt(2) gives 0 or 1 with equal chance: 0 hosts a new node and 1 searches for one.
        int randomMatchType = new Random().nextInt(2);
        if (randomMatchType == 0) {
            createChildNode(userId);
        } else {
            checkTimeDiffSearchOpponent();
        }
    }

}
