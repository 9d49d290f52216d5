/*
 * Lists the user's referrals, which are the children of userDownlines/<userId>, in pages of up to
 * LIMIT, with a running total. getTotalItems counts the children and builds the adapter with that
 * total. getStartDate finds the smallest reversedCreateDate. loadDownlines then reads from that
 * value onward, looks up each child's userMembership record to build a UserReferral, and appends
 * it to the shared list. The first child past the page limit supplies nextStartDate, which the
 * next load-more click starts from.
 */
package com.teltezo.wepointz;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.wepointz.adapters.ReferralAdapter;
import com.teltezo.wepointz.listeners.LoadMoreClickListener;
import com.teltezo.wepointz.models.UserReferral;
import com.teltezo.wepointz.utilities.StringUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReferralActivity extends AppCompatActivity implements LoadMoreClickListener {

    /**
     * Page size. The query itself is not limited; loadDownlines counts the children and stops at
     * the (LIMIT + 1)th, which is 21.
     */
    private static final int LIMIT = 20;

    RecyclerView recyclerView;
    ReferralAdapter referralAdapter;
    ProgressBar progressBar;
    TextView textViewNoReferrals;
    /**
     * Shared with the adapter and only appended to, so pages accumulate in one list.
     */
    private List<UserReferral> userReferralList;
    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference mFirebaseDatabase;
    TextView textViewReferralCountLabel;
    TextView textViewReferralCount;
    private String userId;
    /**
     * Written by getStartDate and by each page load; read whenever load-more is clicked.
     */
    private long nextStartDate;
    /**
     * Each query is kept alongside its listener so that onDestroy can remove the listener from the
     * query it was added to.
     */
    private Query startDateQuery;
    private ValueEventListener startDateListener;
    private Query totalItemsQuery;
    private ValueEventListener totalItemsListener;
    private Query userMembershipQuery;
    private ValueEventListener userMembershipListener;
    private Query downlinesQuery;
    private ValueEventListener downlinesListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, otherwise the platform rejects
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_referral);

        recyclerView = findViewById(R.id.activity_referral_recyclerview);
        progressBar = findViewById(R.id.activity_referral_progressbar);
        textViewNoReferrals = findViewById(R.id.activity_referral_textview_no_referrals);
        textViewReferralCountLabel = findViewById(R.id.activity_referral_textview_label);
        textViewReferralCount = findViewById(R.id.activity_referral_textview_referral_count);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userId = extras.getString("userId", "");
        }

        // The spinner shows until the first membership record arrives. The count and its label
        // stay hidden until then.
        progressBar.setVisibility(View.VISIBLE);
        textViewNoReferrals.setVisibility(View.GONE);
        textViewReferralCount.setVisibility(View.GONE);
        textViewReferralCountLabel.setVisibility(View.GONE);

        // Initialize the Firebase Database
        mFirebaseInstance = FirebaseDatabase.getInstance();

        // Get Firebase reference
        mFirebaseDatabase = mFirebaseInstance.getReference();

        userReferralList = new ArrayList<>();

        getTotalItems();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (totalItemsListener != null) {
            totalItemsQuery.removeEventListener(totalItemsListener);
        }

        if (startDateListener != null) {
            startDateQuery.removeEventListener(startDateListener);
        }

        if (downlinesListener != null) {
            downlinesQuery.removeEventListener(downlinesListener);
        }
    }

    /**
     * Counts every child under userDownlines/<userId>. The adapter is built here because it needs
     * that total. Its load-more callback, like onLoadMoreClick, calls loadDownlines with the
     * current nextStartDate.
     */
    private void getTotalItems() {
        totalItemsQuery = mFirebaseDatabase
                .child("userDownlines")
                .child(userId);
        totalItemsListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                int noOfItems = (int) dataSnapshot.getChildrenCount();
                referralAdapter = new ReferralAdapter(
                        ReferralActivity.this, new LoadMoreClickListener() {
                    @Override
                    public void onLoadMoreClick() {
                        loadDownlines(ReferralActivity.this, userId, nextStartDate);
                    }
                }, userReferralList, noOfItems);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ReferralActivity.this);
                recyclerView.setLayoutManager(linearLayoutManager);
                recyclerView.setAdapter(referralAdapter);

                // With zero referrals, only the empty message is shown and no further query runs.
                if(noOfItems == 0) {
                    progressBar.setVisibility(View.GONE);
                    textViewNoReferrals.setVisibility(View.VISIBLE);
                }
                else {
                    textViewReferralCount.setText(StringUtils.formatStr(noOfItems, "#,###"));
                    getStartDate();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Failed to read value
                progressBar.setVisibility(View.GONE);
                Toast.makeText(ReferralActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        };

        totalItemsQuery.addListenerForSingleValueEvent(totalItemsListener);
    }

    /**
     * Orders the user's downlines by reversedCreateDate and uses only the first child, which has
     * the smallest value, as the starting point. The full set of children is downloaded for this.
     * If the value does not parse, the first page starts at 0.
     */
    private void getStartDate() {
        startDateQuery = mFirebaseDatabase
                .child("userDownlines")
                .child(userId)
                .orderByChild("reversedCreateDate");
        startDateListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                Iterator<DataSnapshot> dataSnapshotIterator = dataSnapshot.getChildren().iterator();
                if (dataSnapshotIterator.hasNext()) {
                    DataSnapshot dataSnapshotChild = dataSnapshotIterator.next();

                    nextStartDate = 0;
                    try {
                        nextStartDate = Long.parseLong(String.valueOf(dataSnapshotChild.child("reversedCreateDate").getValue()));
                    }
                    catch (NumberFormatException nfe) {
                    }

                    loadDownlines(ReferralActivity.this, userId, nextStartDate);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Failed to read value
                progressBar.setVisibility(View.GONE);
                Toast.makeText(ReferralActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        };

        startDateQuery.addListenerForSingleValueEvent(startDateListener);
    }

    /**
     * Loads one page from startDate onward. For example, with 45 referrals, the first call keeps
     * children 1 to 20, and the 21st sets nextStartDate and breaks the loop. The next call starts
     * at that value and keeps the next 20, with the 41st setting nextStartDate. The third call
     * keeps the last 5, never reaches a 21st child, and nextStartDate is left at 0.
     */
    private void loadDownlines(Context context, String userId, long startDate) {

        downlinesQuery = mFirebaseDatabase
                .child("userDownlines")
                .child(userId)
                .orderByChild("reversedCreateDate")
                .startAt(startDate);
        downlinesListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                int count = 0;

                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    count++;

                    // The extra item past the page limit marks where the next page starts
                    if (count != (LIMIT + 1)) {
                        // Reset for every child that is kept, so a page that ends without a (LIMIT
                        // + 1)th child leaves nextStartDate at 0.
                        nextStartDate = 0;

                        // The child's key is used as the referred user's id. This field, and its
                        // listener below, are overwritten on each iteration, so only the last
                        // lookup of a page stays referenced.
                        userMembershipQuery = mFirebaseDatabase
                                .child("userMembership")
                                .child(child.getKey());
                        userMembershipListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                UserReferral userReferral = new UserReferral();
                                // A missing field becomes the string "null", because
                                // String.valueOf turns a null value into "null".
                                String displayName = String.valueOf(dataSnapshot.child("displayName").getValue());
                                String membershipType = String.valueOf(dataSnapshot.child("membershipType").getValue());
                                // Read from the downline child captured from the outer loop, not
                                // from the membership snapshot. A missing or unparsable value
                                // gives 0.
                                long memberDate = 0;
                                try {
                                    memberDate = Long.parseLong(String.valueOf(child.child("memberDate").getValue()));
                                }
                                catch (NumberFormatException nfe) {
                                }

                                userReferral.setType(membershipType);
                                userReferral.setName(displayName);
                                userReferral.setDateMember(memberDate);
                                DataSnapshot dataSnapshotPhotoUri = dataSnapshot.child("photoUri");
                                if (dataSnapshotPhotoUri.exists()) {
                                    String photoUri = String.valueOf(dataSnapshotPhotoUri.getValue());
                                    userReferral.setPhotoUri(photoUri);
                                }
                                else {
                                    userReferral.setPhotoUri("");
                                }

                                // The first record to arrive swaps the spinner for the count and
                                // label; later records repeat this with no visible change.
                                progressBar.setVisibility(View.GONE);
                                textViewReferralCount.setVisibility(View.VISIBLE);
                                textViewReferralCountLabel.setVisibility(View.VISIBLE);

                                // Records are appended as each lookup answers, and the adapter is
                                // refreshed once per record.
                                userReferralList.add(userReferral);
                                referralAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                // Failed to read value
                                Toast.makeText(context, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        };

                        userMembershipQuery.addListenerForSingleValueEvent(userMembershipListener);
                    } else {
                        try {
                            // The boundary child is not displayed; its reversedCreateDate becomes
                            // the startAt value of the next page. If parsing fails, the 0 set by
                            // the previous iteration remains.
                            nextStartDate = Long.parseLong(String.valueOf(child.child("reversedCreateDate").getValue()));
                        }
                        catch (NumberFormatException nfe) {
                        }

                        break;
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Failed to read value
                progressBar.setVisibility(View.GONE);
                Toast.makeText(ReferralActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        };

        downlinesQuery.addListenerForSingleValueEvent(downlinesListener);
    }

    /**
     * Same page load as the adapter's own callback, starting from the current nextStartDate.
     */
    @Override
    public void onLoadMoreClick() {
        loadDownlines(this, userId, nextStartDate);
    }
}
