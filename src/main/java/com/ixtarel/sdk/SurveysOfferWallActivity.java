/*
 * Builds a survey list by first fetching survey providers and then fetching surveys from each
 * provider whose type is "sdk" or "both". providersCount and providersLoaded are shared by all
 * provider callbacks and decide when the progress bar goes away. Each non-empty provider response
 * is added to a LinearLayout one row at a time by a Handler that re-posts itself every 400 ms, so
 * several providers feed rows into the same list. A support button opens the support screen, and
 * tapping a survey opens a detail dialog.
 */
package com.ixtarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.safedk.android.utils.Logger;
import com.ixtarel.sdk.entities.IxtarelSurvey;
import com.ixtarel.sdk.entities.IxtarelSurveysProvider;
import com.ixtarel.sdk.features.surveysOfferWall.SurveyDetailDialog;
import com.ixtarel.sdk.features.surveysOfferWall.SurveysAdapter;
import com.ixtarel.sdk.network.ApiCallback;
import com.ixtarel.ixtarel_app.R;

import java.util.ArrayList;
import java.util.Arrays;

public class SurveysOfferWallActivity extends Activity implements SurveysAdapter.OnItemClickListener {

    /**
     * Backing list for showSurveys2, which appends every response to it; the row-by-row path
     * passes it to per-row adapters but never adds to it.
     */
    private ArrayList<IxtarelSurvey> mSurveys = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private SurveysAdapter mSurveysAdapter;
    private LinearLayoutManager mLinearLayoutManager;

    private LinearLayout mSurveysList;
    private ProgressBar mProgressBar;
    private View mNoSurveysView;
    private View mSupportButton;
    /**
     * Number of providers in the current response and how many have been counted as finished;
     * progress hides once the second reaches the first.
     */
    private int providersCount;
    private int providersLoaded;

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, SurveysOfferWallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // save custom event for this screen
        IxtarelSdk.getInstance().logScreen("SurveysOfferWallActivity");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.surveys_offer_wall_activity);

        assembleUI();
        getSurveysFromNetwork();
    }

    private void assembleUI() {

        mProgressBar = findViewById(R.id.surveys_progress_bar);
        mSurveysList = findViewById(R.id.surveys_list);
        mSupportButton = findViewById(R.id.surveys_support_button);
        mNoSurveysView = findViewById(R.id.no_surveys_view);

        mLinearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView = findViewById(R.id.surveys_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        mSupportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SupportActivity.startActivity(SurveysOfferWallActivity.this);
            }
        });
    }

    private void getSurveysFromNetwork() {

        showProgress();

        IxtarelSdk.getInstance().getSurveysProviders(new ApiCallback<IxtarelSurveysProvider[]>() {
            @Override
            public void onResponse(final IxtarelSurveysProvider[] providers) {
                // The provider-list spinner is hidden here, and getSurveysFromProviders shows it
                // again when there is at least one provider to query.
                hideProgress();

                getSurveysFromProviders(providers);
            }
        });
    }

    private void getSurveysFromProviders(final IxtarelSurveysProvider[] providers) {

        // A null or empty provider array goes straight to the empty view without any survey
        // request.
        if (providers != null && providers.length > 0) {
            providersCount = providers.length;
            providersLoaded = 0;

            showProgress();

            for (final IxtarelSurveysProvider provider : providers) {
                // Example: three providers typed sdk, other, both; the middle one is counted at
                // once in the else branch (1 of 3), and the two survey responses bring the count
                // to 2 and then 3, when the progress bar hides.
                if (TextUtils.equals(provider.getType(), "sdk") || TextUtils.equals(provider.getType(), "both")) {
                    IxtarelSdk.getInstance().getSurveysByProvider(provider.getKey(), new ApiCallback<IxtarelSurvey[]>() {
                        @Override
                        public void onResponse(IxtarelSurvey[] surveysAux) {
                            providersLoaded++;

                            if (providersLoaded >= providersCount) {
                                hideProgress();
                            }

                            Log.d("SDK", "getSurveysByProvider " + provider.getKey() + ". count = "+ surveysAux.length);

                            // Called for every response, empty or not, so rows from all queried
                            // providers are appended to the same mSurveysList.
                            showSurveys(surveysAux);
                        }
                    });
                } else {
                    providersLoaded++;

                    if (providersLoaded >= providersCount) {
                        hideProgress();

                        // The empty view is checked here only when the last provider counted is
                        // one that was not queried; after a survey response the empty case is
                        // handled in showSurveys.
                        if (mSurveysList.getChildCount() == 0) {
                            mNoSurveysView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } else {
            hideProgress();

            mNoSurveysView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A non-empty array is shown row by row by a Runnable posted to a Handler on the calling
     * thread's looper. A null or empty one shows the empty view only while the list has no rows,
     * so an empty provider never hides rows another provider already added.
     */
    private synchronized void showSurveys(final IxtarelSurvey[] ixtarelSurveys) {

        try {

            if (ixtarelSurveys != null && ixtarelSurveys.length > 0) {

                final int surveysCount = ixtarelSurveys.length;
                final Handler handler = new Handler();

                // adds one survey item per run, re-posting itself until all are shown
                handler.postDelayed(new Runnable() {
                    // Cursor into ixtarelSurveys kept on the Runnable itself; because the same
                    // instance is re-posted, it carries over from run to run.
                    private int surveyIndex = 0;

                    @Override
                    public void run() {

                        try {
                            mNoSurveysView.setVisibility(View.GONE);

                            LayoutInflater vi = getLayoutInflater();
                            View v = vi.inflate(R.layout.surveys_list_item, null);
                            SurveysAdapter.MyViewHolder myViewHolder = new SurveysAdapter.MyViewHolder(v);


                            // A new adapter is built per row only to call bindModel, which binds
                            // this survey to the holder wrapping the freshly inflated row.
                            SurveysAdapter surveysAdapter = new SurveysAdapter(mSurveys, SurveysOfferWallActivity.this);
                            surveysAdapter.bindModel(myViewHolder, ixtarelSurveys[surveyIndex]);

                            // load the animation
                            Animation animation = AnimationUtils.loadAnimation(SurveysOfferWallActivity.this,
                                    android.R.anim.slide_in_left);

                            mSurveysList.addView(v);

                            // apply animation
                            if (mSurveysList.getChildCount() < 7) {
                                v.startAnimation(animation);
                            }
                        } catch (Exception ex) {
                            // A failure on one row is printed and skipped; the index still
                            // advances, so the remaining rows are still scheduled.
                            ex.printStackTrace();
                        }
                        surveyIndex++;

                        if (surveyIndex < surveysCount) {
                            // Example: 5 surveys give runs at 0, 400, 800, 1200 and 1600 ms, each
                            // adding one row.
                            handler.postDelayed(this, 400);
                        }
                    }
                }, 0);
            } else {
                if (mSurveysList.getChildCount() == 0) {
                    mNoSurveysView.setVisibility( View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            IxtarelLog.e("showSurveys");
        }
    }

    private synchronized void showSurveys2(IxtarelSurvey[] ixtarelSurveys) {

        if (ixtarelSurveys.length == 0) {
            mNoSurveysView.setVisibility(View.VISIBLE);
        } else {
            // Appends to the end of mSurveys; the adapter is created on the first non-empty call
            // and only refreshed on later ones.
            mSurveys.addAll(mSurveys.size(), Arrays.asList(ixtarelSurveys));

            if (mSurveysAdapter == null) {
                mSurveysAdapter = new SurveysAdapter(mSurveys, SurveysOfferWallActivity.this);
                mRecyclerView.setAdapter(mSurveysAdapter);
                runLayoutAnimation(mRecyclerView);
            } else {
                mSurveysAdapter.notifyDataSetChanged();
                runLayoutAnimation(mRecyclerView);
            }
        }
    }

    private void getSurveysFromNetworkDeprecated() {

        showProgress();

        IxtarelSdk.getInstance().getSurveys(new ApiCallback<IxtarelSurvey[]>() {
            @Override
            public void onResponse(IxtarelSurvey[] surveys) {
                hideProgress();

                mRecyclerView.setAdapter(mSurveysAdapter);
                runLayoutAnimation(mRecyclerView);

                if (surveys.length == 0) {
                    mNoSurveysView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void showProgress() {
        int primaryColor = IxtarelSdk.getInstance().getmPrimaryColor();

        mProgressBar.getIndeterminateDrawable().setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        mProgressBar.getProgressDrawable().setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        mProgressBar.setVisibility(View.VISIBLE);
        // Cleared at each load start so a previous empty state isn't shown under the spinner.
        mNoSurveysView.setVisibility( View.GONE);
    }

    private void hideProgress() {
        mProgressBar.setVisibility(View.GONE);
    }

    private void runLayoutAnimation(final RecyclerView recyclerView) {
        final Context context = recyclerView.getContext();
        final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_fall_down_animation);

        recyclerView.setLayoutAnimation(controller);
        // Requires an adapter to be set already; rebinding all rows lets the scheduled layout
        // animation play over them.
        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }

    @Override
    public void onItemClick(IxtarelSurvey survey) {
        SurveyDetailDialog surveyDetailDialog = new SurveyDetailDialog(survey, this);
        surveyDetailDialog.show();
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
