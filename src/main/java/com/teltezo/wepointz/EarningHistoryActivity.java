/*
 * Shows a user's earnings history from Firebase Realtime Database, one page at a time. onCreate
 * calls getTotalItems, which reads pointsCount under userMembership/userId and builds the adapter.
 * A count of zero shows the empty message. Otherwise getStartDate looks up the smallest
 * reversedCreateDate under userPoints/userId, and getEarningHistory loads the first page from that
 * key. Each page appends rows to earningHistoryList, which the adapter shares, and stores the next
 * page's start key in nextStartDate for onLoadMoreClick. The queries and listeners are kept in
 * fields so that onDestroy can detach them.
 */
package com.teltezo.wepointz;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.wepointz.adapters.EarningHistoryAdapter;
import com.teltezo.wepointz.listeners.LoadMoreClickListener;
import com.teltezo.wepointz.models.EarningHistory;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class EarningHistoryActivity extends AppCompatActivity implements LoadMoreClickListener {

    /**
     * A page shows LIMIT rows, but the query fetches LIMIT + 1. The extra row only supplies the
     * next page's start key.
     */
    private static final int LIMIT = 20;

    RecyclerView recyclerView;
    ProgressBar progressBar;
    TextView textViewNoEarnings;

    EarningHistoryAdapter earningHistoryAdapter;

    private String userId;

    // Firebase
    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference mFirebaseDatabase;

    private Query earningHistoryQuery;
    private Query totalItemsQuery;
    private Query startDateQuery;

    private ValueEventListener totalItemsListener;
    private ValueEventListener startDateListener;
    private ValueEventListener earningHistoryListener;

    private List<EarningHistory> earningHistoryList;

    /**
     * Holds the reversedCreateDate of the first row of the next page. It ends as 0 when the last
     * page fetched had no extra row.
     */
    private long nextStartDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //will hide the title
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_earning_history);

        recyclerView = findViewById(R.id.activity_earning_history_recyclerview);
        progressBar = findViewById(R.id.activity_earning_history_progressbar);
        textViewNoEarnings = findViewById(R.id.activity_earning_history_textview_no_earnings);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userId = extras.getString("userId", "");
        }

        progressBar.setVisibility(View.VISIBLE);
        textViewNoEarnings.setVisibility(View.GONE);

        // Initialize Firebase
        mFirebaseInstance = FirebaseDatabase.getInstance();
        mFirebaseDatabase = mFirebaseInstance.getReference();

        // The list is created before any query because the adapter, built later in the callback,
        // holds this same list, and every page appends to it.
        earningHistoryList = new ArrayList<>();
        earningHistoryList.clear();
        getTotalItems();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each query field is assigned together with its listener, so a non-null listener means
        // its query exists and can be detached.
        if (totalItemsListener != null) {
            totalItemsQuery.removeEventListener(totalItemsListener);
        }

        if (startDateListener != null) {
            startDateQuery.removeEventListener(startDateListener);
        }

        if (earningHistoryListener != null) {
            earningHistoryQuery.removeEventListener(earningHistoryListener);
        }
    }

    private void getTotalItems(){
        totalItemsQuery = mFirebaseDatabase
                .child("userMembership")
                .child(userId);

        totalItemsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Result will be holded Here
                int pointsCount = 0;
                try {
                    // A missing child turns into the text "null" through String.valueOf. Parsing
                    // it fails, so the count becomes 0 and the empty message is shown.
                    pointsCount = Integer.parseInt(String.valueOf(dataSnapshot.child("pointsCount").getValue()));
                } catch (NumberFormatException e) {
                    pointsCount = 0;
                }

                // The activity is passed twice: once as the context and once as the
                // LoadMoreClickListener that receives load-more clicks.
                earningHistoryAdapter = new EarningHistoryAdapter(EarningHistoryActivity.this, EarningHistoryActivity.this, earningHistoryList, pointsCount);
                RecyclerView.LayoutManager eLayoutManager = new LinearLayoutManager(EarningHistoryActivity.this);
                recyclerView.setLayoutManager(eLayoutManager);
                recyclerView.setAdapter(earningHistoryAdapter);

                // With a zero count, no userPoints query is ever made.
                if (pointsCount == 0) {
                    progressBar.setVisibility(View.GONE);
                    textViewNoEarnings.setVisibility(View.VISIBLE);
                } else {
                    getStartDate();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                progressBar.setVisibility(View.GONE);
            }
        };

        totalItemsQuery.addListenerForSingleValueEvent(totalItemsListener);
    }

    private void getStartDate(){
        // Ordering is ascending, so limitToFirst(1) returns the single row with the smallest
        // reversedCreateDate, which is where the first page begins.
        startDateQuery = mFirebaseDatabase
                .child("userPoints")
                .child(userId)
                .orderByChild("reversedCreateDate")
                .limitToFirst(1);

        startDateListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Result will be holded Here
                nextStartDate = 0;
                // The limit of 1 means this loop runs at most once. If the node has no children,
                // no page query is made. If parsing fails, 0 is used as the start key.
                for (DataSnapshot dsp: dataSnapshot.getChildren()) {
                    try {
                        nextStartDate = Long.parseLong(String.valueOf(dsp.child("reversedCreateDate").getValue()));
                    } catch (NumberFormatException e) {
                    }

                    getEarningHistory(userId, nextStartDate);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                progressBar.setVisibility(View.GONE);
            }
        };

        startDateQuery.addListenerForSingleValueEvent(startDateListener);
    }

    private void getEarningHistory(String userId, long startDate){
        // startAt is inclusive, so the row whose key equals startDate is the first row of the
        // page.
        earningHistoryQuery = mFirebaseDatabase
                .child("userPoints")
                .child(userId)
                .orderByChild("reversedCreateDate")
                .startAt(startDate)
                .limitToFirst(LIMIT + 1);

        earningHistoryListener = new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                int eachCount = 0;
                for (DataSnapshot dsp: dataSnapshot.getChildren()) {
                    eachCount++;
                    // For example, with 21 rows returned, rows 1 to 20 are added and row 21 only
                    // sets nextStartDate. With 15 rows returned, all 15 are added and
                    // nextStartDate stays 0.
                    if (eachCount == LIMIT + 1) {
                        try {
                            nextStartDate = Long.parseLong(String.valueOf(dsp.child("reversedCreateDate").getValue()));
                        } catch (NumberFormatException e) {
                        }
                    } else {
                        // This is reset for each row shown, so a page without a 21st row leaves
                        // nextStartDate at 0.
                        nextStartDate = 0;

                        EarningHistory earningHistory = new EarningHistory();

                        long createDate = 0;
                        String log;
                        String code;
                        int points = 0;

                        try {
                            createDate = Long.parseLong(String.valueOf(dsp.child("createDate").getValue()));
                        } catch (NumberFormatException e) {
                            createDate = 0;
                        }

                        try {
                            points = Integer.parseInt(String.valueOf(dsp.child("points").getValue()));
                        } catch (NumberFormatException e) {
                            points = 0;
                        }

                        // Like the numbers, a missing log or code becomes the text "null" rather
                        // than a null reference.
                        log = String.valueOf(dsp.child("log").getValue());
                        code = String.valueOf(dsp.child("code").getValue());

                        earningHistory.setCreateDate(createDate);
                        earningHistory.setLog(log);
                        earningHistory.setCode(code);
                        earningHistory.setPoints(points);
                        earningHistoryList.add(earningHistory);
                    }
                }
                // The whole list is refreshed after the new rows are appended.
                earningHistoryAdapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // After a cancelled query, the list is still refreshed and the spinner hidden, so
                // the screen does not stay in its loading state.
                earningHistoryAdapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
            }
        };

        earningHistoryQuery.addListenerForSingleValueEvent(earningHistoryListener);
    }

    @Override
    public void onLoadMoreClick() {
        // Continues from the key saved by the last page. That page's extra row becomes the first
        // row of this one.
        getEarningHistory(userId, nextStartDate);
    }
}
