/*
 * Shows the surveys welcome screen. onCreate inflates the layout, hides the action bar, wires the
 * two buttons, tints the views and the hero vector with the SDK's configured colors, and then
 * starts the tip animations. The start button goes straight to the offer wall when the user is
 * already registered for surveys. Otherwise it launches the profile questionnaire for a result,
 * and a RESULT_OK coming back closes this screen and opens the offer wall. Every launch goes
 * through a static helper that logs the call and skips a null intent.
 */
package com.ixtarel.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;

import com.safedk.android.utils.Logger;
import com.ixtarel.sdk.utils.vectordrawables.VectorChildFinder;
import com.ixtarel.ixtarel_app.R;

public class SurveysWelcomeActivity extends AppCompatActivity {

    /**
     * Fixed address that the terms button opens with an ACTION_VIEW intent.
     */
    private static final String IXTAREL_PRIVACY_URL = "https://wall.example/privacy";
    /**
     * Set in assembleUI during onCreate, and null before that.
     */
    private TextView mStartButton;
    private TextView mTermsButton;

    /**
     * Starts SurveysWelcomeActivity
     *
     * @param context Context
     */
    public static void startActivity(Context context) {
        // FLAG_ACTIVITY_NEW_TASK lets the caller pass a non-Activity context such as the
        // application context, which Android rejects for startActivity without this flag.
        Intent intent = new Intent(context, SurveysWelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the questionnaire or the browser logs the
        // screen again.
        IxtarelSdk.getInstance().logScreen("SurveysWelcomeActivity");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.surveys_welcome_activity);
        // getSupportActionBar returns null when the theme has no action bar; the resulting
        // exception is caught and logged so the screen still builds.
        try {
            getSupportActionBar().hide();
        } catch (Exception e) {
            IxtarelLog.e("getSupportActionBar().hide() - ERROR");
        }
        // All three steps look views up in the layout, so they must run after setContentView.
        assembleUI();
        applyCustomizedColors();
        playUIAnimations();
    }

    private void assembleUI() {
        mStartButton = findViewById(R.id.start_button);
        mTermsButton = findViewById(R.id.terms_and_conditions_button);

        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToProfileSurvey();
            }
        });

        mTermsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateToTermsAndConditions();
            }
        });
    }

    private void applyCustomizedColors() {

        // One catch covers every step below. If any lookup or recolor throws, the remaining tints
        // are skipped and only a log line is written, but the screen still opens.
        try {
            DrawableCompat.setTint(findViewById(R.id.start_button).getBackground(), IxtarelSdk.getInstance().getmConfirmButtonColor());
            DrawableCompat.setTint(findViewById(R.id.welcome_tip_1_icon).getBackground(), IxtarelSdk.getInstance().getmPrimaryColor());
            DrawableCompat.setTint(findViewById(R.id.welcome_tip_2_icon).getBackground(), IxtarelSdk.getInstance().getmPrimaryColor());
            DrawableCompat.setTint(findViewById(R.id.welcome_tip_3_icon).getBackground(), IxtarelSdk.getInstance().getmPrimaryColor());

            ImageView welcomeLogo = findViewById(R.id.welcome_logo);
            // Wraps the hero vector shown in welcomeLogo so its named paths can be recolored one
            // by one; the changes become visible through the invalidate at the end.
            final VectorChildFinder vector = new VectorChildFinder(SurveysWelcomeActivity.this, R.drawable.ic_hero_img, welcomeLogo);
            vector.findPathByName("background").setFillColor(IxtarelSdk.getInstance().getmPrimaryColor());
            // Each group gets the same primary color at a different fill alpha, from a faint 0.05
            // wash here up to 0.8, which builds the illustration's shading out of a single color.
            vector.findPathByName("background").setFillAlpha(0.05f);

            vector.findPathByName("clouds").setFillColor(IxtarelSdk.getInstance().getmPrimaryColor());
            vector.findPathByName("clouds").setFillAlpha(0.3f);

            vector.findPathByName("card").setFillColor(IxtarelSdk.getInstance().getmPrimaryColor());
            vector.findPathByName("card").setFillAlpha(0.5f);

            // The text paths are drawn as strokes, so they take a stroke color instead of a fill.
            vector.findPathByName("text_1").setStrokeColor(IxtarelSdk.getInstance().getmPrimaryColor());
            vector.findPathByName("text_2").setStrokeColor(IxtarelSdk.getInstance().getmPrimaryColor());
            vector.findPathByName("text_3").setStrokeColor(IxtarelSdk.getInstance().getmPrimaryColor());
            vector.findPathByName("text_4").setStrokeColor(IxtarelSdk.getInstance().getmPrimaryColor());


            vector.findPathByName("primary_30_1").setFillColor(IxtarelSdk.getInstance().getmPrimaryColor());
            vector.findPathByName("primary_30_1").setFillAlpha(0.4f);
            vector.findPathByName("primary_30_2").setFillColor(IxtarelSdk.getInstance().getmPrimaryColor());
            vector.findPathByName("primary_30_2").setFillAlpha(0.4f);


            // No fill alpha is set for these paths, so they keep whatever alpha the drawable
            // defines.
            vector.findPathByName("primary_100_1").setFillColor(IxtarelSdk.getInstance().getmPrimaryColor());
            vector.findPathByName("primary_100_2").setFillColor(IxtarelSdk.getInstance().getmPrimaryColor());
            vector.findPathByName("primary_100_3").setFillColor(IxtarelSdk.getInstance().getmPrimaryColor());
            vector.findPathByName("primary_100_4").setFillColor(IxtarelSdk.getInstance().getmPrimaryColor());
            vector.findPathByName("primary_100_5").setFillColor(IxtarelSdk.getInstance().getmPrimaryColor());
            vector.findPathByName("primary_100_6").setFillColor(IxtarelSdk.getInstance().getmPrimaryColor());
            vector.findPathByName("primary_100_7").setFillColor(IxtarelSdk.getInstance().getmPrimaryColor());
            vector.findPathByName("primary_100_8").setFillColor(IxtarelSdk.getInstance().getmPrimaryColor());
            vector.findPathByName("primary_100_9").setFillColor(IxtarelSdk.getInstance().getmPrimaryColor());

            vector.findPathByName("primary_80_1").setFillColor(IxtarelSdk.getInstance().getmPrimaryColor());
            vector.findPathByName("primary_80_2").setFillColor(IxtarelSdk.getInstance().getmPrimaryColor());
            vector.findPathByName("primary_80_3").setFillColor(IxtarelSdk.getInstance().getmPrimaryColor());
            vector.findPathByName("primary_80_3").setFillColor(IxtarelSdk.getInstance().getmPrimaryColor());

            vector.findPathByName("primary_80_1").setFillAlpha(0.8f);
            vector.findPathByName("primary_80_2").setFillAlpha(0.8f);
            vector.findPathByName("primary_80_3").setFillAlpha(0.8f);
            vector.findPathByName("primary_80_3").setFillAlpha(0.8f);

            vector.findPathByName("primary_70_1").setFillColor(IxtarelSdk.getInstance().getmPrimaryColor());
            vector.findPathByName("primary_70_1").setFillAlpha(0.7f);

            // Forces welcomeLogo to redraw with the recolored paths.
            welcomeLogo.invalidate();
        } catch (Exception e) {
            IxtarelLog.e("applyCustomizedColors");
        }
    }

    private void playUIAnimations() {
        // The same Animation object is started on all three tips, so they share its timing.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.item_fall_up_animation);
        findViewById(R.id.welcome_tip_1).startAnimation(animation);
        findViewById(R.id.welcome_tip_2).startAnimation(animation);
        findViewById(R.id.welcome_tip_3).startAnimation(animation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request code is accepted here. A result other than RESULT_OK, such as the user
        // backing out of the questionnaire, leaves this screen shown.
        if (resultCode == RESULT_OK) {
            finish();
            SurveysOfferWallActivity.startActivity(this);
        }
    }

    /**
     * Utility method that navigates user to the Profile Survey/Questionnaire view
     */
    private void navigateToProfileSurvey() {
        // A registered user skips the questionnaire, and the welcome screen is finished so back
        // does not return to it.
        if (IxtarelSdk.getInstance().isIxtarelUserRegisteredForSurveys()) {
            finish();
            SurveysOfferWallActivity.startActivity(this);
        } else {
            // Started for a result, so the questionnaire's outcome arrives in onActivityResult.
            SurveysProfileActivity.startActivityForResult(this);
        }
    }

    /**
     * Utility method that navigates to external browser to show Ixtarel Terms and Conditions
     */
    private void navigateToTermsAndConditions() {
        safedk_SurveysWelcomeActivity_startActivity_8771a4c63d4cb91eea83198414203f18(this, new Intent(Intent.ACTION_VIEW, Uri.parse(IXTAREL_PRIVACY_URL)));
    }

    /**
     * Writes a debug line through the SafeDK Logger, returns silently on a null intent, and
     * otherwise starts it from the given context.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Same pattern as the helper above, but it starts the intent from this activity.
     */
    public static void safedk_SurveysWelcomeActivity_startActivity_8771a4c63d4cb91eea83198414203f18(SurveysWelcomeActivity surveysWelcomeActivity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/ixtarel/sdk/SurveysWelcomeActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        surveysWelcomeActivity.startActivity(intent);
    }
}
