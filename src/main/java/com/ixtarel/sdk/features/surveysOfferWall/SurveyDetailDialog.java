/*
 * Shows a survey's reward, title and length in a dialog that fills the screen over a transparent
 * window background, so only the layout's own drawing is visible. The close button only dismisses.
 * The open button starts an ACTION_VIEW intent on the survey link through the owning activity and
 * then dismisses.
 */
package com.ixtarel.sdk.features.surveysOfferWall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.ixtarel.sdk.IxtarelSdk;
import com.ixtarel.sdk.entities.IxtarelSurvey;
import com.ixtarel.ixtarel_app.R;

/**
 * Modal view with a survey's details; its open button opens the survey's link.
 */
public class SurveyDetailDialog extends Dialog {

    private final IxtarelSurvey mSurvey;
    /**
     * The activity is kept so the link's intent is started from an activity context.
     */
    private final Activity mContext;

    public SurveyDetailDialog(IxtarelSurvey survey, Activity context) {
        super(context);
        this.mSurvey = survey;
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, because requesting a window feature after the content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.survey_detail_dialog);
        // Set after setContentView, so the dialog fills the screen instead of wrapping its
        // content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView reward = findViewById(R.id.survey_detail_reward);
        // Same half-up rounding as the list rows: 25.5 with currency points gives "+ 26 points".
        reward.setText(String.format("+ %.0f %s", mSurvey.getVirtual_currency_value(), mSurvey.getVirtual_currency()));
        reward.setTextColor(IxtarelSdk.getInstance().getmPrimaryColor());
        ((TextView) findViewById(R.id.survey_detail_title)).setText(mSurvey.getTitle());
        ((TextView) findViewById(R.id.survey_detail_loi)).setText(getContext().getString(R.string.ixtarel_survey_minutes, mSurvey.getLoi()));

        findViewById(R.id.survey_detail_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.survey_detail_open_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link goes to whatever app handles ACTION_VIEW for it, normally a browser for
                // http links. The dialog closes right after the activity starts.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mSurvey.getLink())));
                dismiss();
            }
        });
    }
}
