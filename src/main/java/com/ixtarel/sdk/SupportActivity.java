/*
 * Lets the user review tracked offer clicks, pending claims and accredited claims, one list per
 * bottom-navigation tab, all sharing one RecyclerView. onCreate builds the views and loads clicks,
 * and selecting a tab calls the matching fetch method. Each fetch shows the progress bar and asks
 * the SDK for its data. Its callback checks the selected navigation item; only if it still belongs
 * to that fetch does it build and install a new adapter, run the layout animation and, for an
 * empty array, show the empty view. Tapping a click row opens the missing-points screen for that
 * click.
 */
package com.ixtarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.safedk.android.utils.Logger;
import com.ixtarel.sdk.entities.IxtarelClaim;
import com.ixtarel.sdk.entities.IxtarelClick;
import com.ixtarel.sdk.entities.IxtarelPendingClaim;
import com.ixtarel.sdk.features.support.ClaimsAdapter;
import com.ixtarel.sdk.features.support.ClicksAdapter;
import com.ixtarel.sdk.features.support.PendingClaimsAdapter;
import com.ixtarel.sdk.network.ApiCallback;
import com.ixtarel.ixtarel_app.R;

public class SupportActivity extends Activity implements BottomNavigationView.OnNavigationItemSelectedListener, ClicksAdapter.OnItemClickListener {

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * One adapter field per tab, each recreated on every accepted response for its tab; only the
     * one last passed to setAdapter is on screen.
     */
    private ClicksAdapter mClicksAdapter;
    private ClaimsAdapter mClaimsAdapter;
    private PendingClaimsAdapter mPendingClaimsAdapter;
    private ProgressBar mProgressBar;
    /**
     * Shared empty-state view: every fetch hides it through showProgress, and a response shows it
     * again only for zero items.
     */
    private View mNoOffersView;
    private BottomNavigationView mBottomNavigationView;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this screen be started from a Context that is not an Activity.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, SupportActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // save custom event for this screen
        IxtarelSdk.getInstance().logScreen("SupportActivity");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_activity);

        assembleUI();
        // This first load is only displayed if the navigation view starts with the clicks item
        // selected, because the response is checked against the selected item id.
        getClicksFromNetwork();
    }

    private void assembleUI() {

        mProgressBar = findViewById(R.id.offers_progress_bar);
        mNoOffersView = findViewById(R.id.no_offers_view);
        mBottomNavigationView = findViewById(R.id.bottom_navigation);
        mBottomNavigationView.setOnNavigationItemSelectedListener(this);

        mLinearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView = findViewById(R.id.offers_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
    }

    private void showProgress() {
        int primaryColor = IxtarelSdk.getInstance().getmPrimaryColor();

        mProgressBar.getIndeterminateDrawable().setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        mProgressBar.getProgressDrawable().setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        mProgressBar.setVisibility(View.VISIBLE);
        // Cleared at each request so an empty state from the previous tab doesn't linger while
        // loading.
        mNoOffersView.setVisibility(View.GONE);
    }

    private void hideProgress() {
        mProgressBar.setVisibility(View.GONE);
    }

    private void runLayoutAnimation(final RecyclerView recyclerView) {
        final Context context = recyclerView.getContext();
        final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_fall_down_animation);

        recyclerView.setLayoutAnimation(controller);
        // Requires an adapter to be set already; rebinding all rows lets the scheduled layout
        // animation play over the new list.
        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }

    private void getClicksFromNetwork() {

        showProgress();

        IxtarelSdk.getInstance().getClicks(new ApiCallback<IxtarelClick[]>() {
            @Override
            public void onResponse(IxtarelClick[] clicks) {
                // Example: the user opens clicks, then taps pending claims before clicks returns;
                // the selected id is now action_pending_claims, so the clicks array is dropped and
                // the progress bar stays up for the pending request.
                if (mBottomNavigationView.getSelectedItemId() != R.id.action_clicks) {
                    return;
                }
                hideProgress();

                // The adapter gets this activity as its click listener plus the resources, so row
                // taps come back to onItemClick.
                mClicksAdapter = new ClicksAdapter(clicks, SupportActivity.this,
                        SupportActivity.this.getResources());

                // Each tab swaps the whole adapter on the shared RecyclerView. Responses arrive in
                // whatever order the requests finish, so each one is dropped unless its tab is
                // still the selected one.
                mRecyclerView.setAdapter(mClicksAdapter);
                runLayoutAnimation(mRecyclerView);

                if (clicks.length == 0) {
                    mNoOffersView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void getPendingClaimsFromNetwork() {

        showProgress();

        IxtarelSdk.getInstance().getPendingClaims(new ApiCallback<IxtarelPendingClaim[]>() {
            @Override
            public void onResponse(IxtarelPendingClaim[] claims) {
                if (mBottomNavigationView.getSelectedItemId() != R.id.action_pending_claims) {
                    return;
                }
                hideProgress();

                // Pending and accredited claim adapters take only the data; no click listener is
                // passed to them here.
                mPendingClaimsAdapter = new PendingClaimsAdapter(claims);

                mRecyclerView.setAdapter(mPendingClaimsAdapter);
                runLayoutAnimation(mRecyclerView);

                if (claims.length == 0) {
                    mNoOffersView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void getClaimsFromNetwork() {

        showProgress();

        IxtarelSdk.getInstance().getClaims(new ApiCallback<IxtarelClaim[]>() {
            @Override
            public void onResponse(IxtarelClaim[] claims) {
                if (mBottomNavigationView.getSelectedItemId() != R.id.action_accredited_claims) {
                    return;
                }
                hideProgress();

                mClaimsAdapter = new ClaimsAdapter(claims);

                mRecyclerView.setAdapter(mClaimsAdapter);
                runLayoutAnimation(mRecyclerView);

                if (claims.length == 0) {
                    mNoOffersView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {

        if (menuItem.getItemId() == R.id.action_clicks) {
            getClicksFromNetwork();
        } else if (menuItem.getItemId() == R.id.action_pending_claims) {
            getPendingClaimsFromNetwork();
        } else if (menuItem.getItemId() == R.id.action_accredited_claims) {
            getClaimsFromNetwork();
        }

        // Returning true lets the navigation view select the tapped item, which the response
        // checks in the fetch callbacks rely on.
        return true;
    }

    @Override
    public void onItemClick(IxtarelClick click) {
        // Opens the missing-points screen with the tapped click handed to it.
        MissingPointsActivity.startActivity(click, this);
    }

    /**
     * Logs a debug line, then starts the activity unless the intent is null.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
