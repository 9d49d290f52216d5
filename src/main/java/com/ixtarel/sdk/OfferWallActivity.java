/*
 * Shows offers fetched from the SDK by category, with a bottom navigation bar whose items each ask
 * for a different comma-separated category list. onCreate builds the views and loads the default
 * categories. Each tab tap goes through getOffersFromNetworkByCategory, which shows the progress
 * bar and records the requested string in mCategoryId. On response it installs a fresh
 * OffersAdapter and replays the fall-down layout animation. Tapping an offer opens a detail
 * dialog, and the adapter's support callback opens the support screen.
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
import com.ixtarel.sdk.entities.IxtarelOffer;
import com.ixtarel.sdk.features.offerWall.OfferDetailDialog;
import com.ixtarel.sdk.features.offerWall.OffersAdapter;
import com.ixtarel.sdk.network.ApiCallback;
import com.ixtarel.ixtarel_app.R;

public class OfferWallActivity extends Activity implements BottomNavigationView.OnNavigationItemSelectedListener, OffersAdapter.OnItemClickListener {

    private RecyclerView mRecyclerView;
    private OffersAdapter mOffersAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private ProgressBar mProgressBar;
    private View mNoOffersView;
    private BottomNavigationView mBottomNavigationView;
    /**
     * Category string of the latest request, written before each call and read by every pending
     * callback, so only the response matching the last tab tapped reaches the list.
     */
    private String mCategoryId;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a Context that is not an
     * Activity, such as an application context.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, OfferWallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // save custom event for this screen
        IxtarelSdk.getInstance().logScreen("OfferWallActivity");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offer_wall_activity);

        assembleUI();
        // Same string as the offers tab in onNavigationItemSelected, so the first load shows
        // exactly what that tab shows when tapped again.
        getOffersFromNetworkByCategory("signups,quizz,trial,purchase,social,gambling");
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

    /**
     * categoryId is a comma-separated list of category keys sent as one string. Each response
     * replaces the adapter rather than appending to it; a response for a category that is no
     * longer the last one asked for is dropped.
     */
    private void getOffersFromNetworkByCategory(String categoryId) {

        showProgress();
        mCategoryId = categoryId;

        IxtarelSdk.getInstance().getOffersByCategory(categoryId, new ApiCallback<IxtarelOffer[]>() {
            @Override
            public void onResponse(IxtarelOffer[] offers) {
                if (!categoryId.equals(mCategoryId)) {
                    return;
                }
                hideProgress();

                mOffersAdapter = new OffersAdapter(offers, OfferWallActivity.this,
                        OfferWallActivity.this);
                mRecyclerView.setAdapter(mOffersAdapter);
                runLayoutAnimation(mRecyclerView);

                // Only the empty case is set here; showProgress already hid the empty view when
                // the request began, so a tab with offers never shows it.
                if (offers.length == 0) {
                    mNoOffersView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void showProgress() {
        // Both the indeterminate and the progress drawable are tinted with the SDK's primary
        // colour, so the bar matches whichever mode the layout uses.
        int primaryColor = IxtarelSdk.getInstance().getmPrimaryColor();

        mProgressBar.getIndeterminateDrawable().setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        mProgressBar.getProgressDrawable().setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        mProgressBar.setVisibility(View.VISIBLE);
        // Hiding the empty view here clears an empty state left by the previous tab while the new
        // request loads.
        mNoOffersView.setVisibility(View.GONE);
    }

    private void hideProgress() {
        mProgressBar.setVisibility(View.GONE);
    }

    private void runLayoutAnimation(final RecyclerView recyclerView) {
        final Context context = recyclerView.getContext();
        final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_fall_down_animation);

        recyclerView.setLayoutAnimation(controller);
        // getAdapter must already be set, so this is only called right after setAdapter;
        // notifyDataSetChanged rebinds the rows so the scheduled layout animation plays on them.
        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {

        if (menuItem.getItemId() == R.id.action_offers) {
            getOffersFromNetworkByCategory("signups,quizz,trial,purchase,social,gambling");
        } else if (menuItem.getItemId() == R.id.action_mobile_apps) {
            getOffersFromNetworkByCategory("androidapps");
        } else if (menuItem.getItemId() == R.id.action_surveys) {
            getOffersFromNetworkByCategory("dailysurveys,surveys");
        }

        // Returning true marks the tapped item as selected, even for an id that matches none of
        // the three branches and so starts no request.
        return true;
    }

    @Override
    public void onItemClick(IxtarelOffer offer) {
        OfferDetailDialog offerDetailDialog = new OfferDetailDialog(offer, this);
        offerDetailDialog.show();
    }

    @Override
    public void onSupportClick() {
        SupportActivity.startActivity(OfferWallActivity.this);
    }

    /**
     * Logs a debug line, then starts the activity unless the intent is null, in which case nothing
     * happens.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
