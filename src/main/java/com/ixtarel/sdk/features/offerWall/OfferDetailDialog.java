/*
 * Modal dialog showing one offer's details. The constructor stores the offer and the host
 * activity; onCreate builds a full-screen transparent window, finds the views, and then fills them
 * from the offer. The open button builds the offer link with tracking parameters, opens it through
 * the host activity, and then dismisses; the close button only dismisses. After the text is set, a
 * posted task sizes the conversion point's accent line and background to the text's measured
 * height.
 */
package com.ixtarel.sdk.features.offerWall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.safedk.android.utils.Logger;
import com.squareup.picasso.Picasso;
import com.ixtarel.sdk.IxtarelLog;
import com.ixtarel.sdk.IxtarelSdk;
import com.ixtarel.sdk.entities.IxtarelOffer;
import com.ixtarel.ixtarel_app.R;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

/**
 * Modal view that shows the Offer Wall items details and allows direct interaction.
 */
public class OfferDetailDialog extends Dialog {

    private final IxtarelOffer mOffer;
    private final Activity mContext;
    // Offer details references
    private TextView mOfferDetailTitleReward;
    private View mOfferCloseButton;
    private TextView mOfferTittle;
    private TextView mOfferConversionPoint;
    private TextView mOfferDescription;
    private View mOfferDetailOpenButton;
    private ImageView mOfferImage;
    private TextView mOfferDetailViewButtonText;
    private ImageView mOfferDetailOpenButtonImage;

    /**
     * The activity is kept because the open button launches the link through
     * Activity.startActivity.
     */
    public OfferDetailDialog(IxtarelOffer offer, Activity context) {
        super(context);
        this.mOffer = offer;
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // assembleUI must run first because bindModel writes into the views it finds. Inside it,
        // requestWindowFeature has to precede setContentView, as Android requires.
        assembleUI();
        bindModel();
    }

    private void assembleUI() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.offer_detail_dialog);
        // Full-size layout plus a transparent window background means the layout's own backgrounds
        // define the visible card.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside touches do not close the dialog, so only the close and open
        // buttons dismiss it.
        this.setCancelable(false);

        mOfferDetailTitleReward = findViewById(R.id.offer_header_reward_text);
        mOfferCloseButton = findViewById(R.id.offer_header_close_button);
        mOfferImage = findViewById(R.id.offer_detail_image);
        mOfferTittle = findViewById(R.id.offer_detail_title);
        mOfferConversionPoint = findViewById(R.id.offer_conversion_point);
        mOfferDescription = findViewById(R.id.offer_detail_description);
        mOfferDetailViewButtonText = findViewById(R.id.offer_detail_view_button_text);
        mOfferDetailOpenButton = findViewById(R.id.offer_detail_open_button);
        mOfferDetailOpenButtonImage = findViewById(R.id.offer_header_close_button_image);

        mOfferDetailTitleReward.setTextColor(IxtarelSdk.getInstance().getmPrimaryColor());
        DrawableCompat.setTint(mOfferDetailOpenButtonImage.getDrawable(), IxtarelSdk.getInstance().getmPrimaryColor());

        mOfferCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mOfferDetailOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String offer_url = mOffer.getOffer_url();
                // Parameters are appended with "&", so offer_url is expected to already carry a
                // query. For example, with an offer_url ending in "?a=1" and subId2 "x", the
                // result ends "?a=1&subId2=x&og=sdk-offerwall". A null or empty subId2 gives
                // "?a=1&og=sdk-offerwall".
                Uri offerURL = Uri.parse((!TextUtils.isEmpty(IxtarelSdk.getInstance().getSubId2()) ? offer_url.concat("&subId2=" + IxtarelSdk.getInstance().getSubId2()) : offer_url).concat("&og=sdk-offerwall"));
                intent.setData(offerURL);
                safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(mContext, intent);
                dismiss();
            }
        });
    }

    /**
     * Writes a debug line through the SafeDK Logger, returns silently on a null intent, and
     * otherwise starts it from the given activity.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Picasso loads the image asynchronously, center-crops it to 256 by 256, and rounds the
     * corners with radius 4 and no margin.
     */
    private void bindModel() {
        // Load view model into views
        Picasso.get().load(mOffer.getImg_url()).
                transform(new RoundedCornersTransformation(4, 0))
                .resize(256, 256).centerCrop()
                .into(mOfferImage);

        // %.0f rounds to a whole number, so a value of 12.6 shows as "+ 13" followed by the
        // currency name; the button text repeats it without the plus sign.
        mOfferDetailTitleReward.setText(String.format("+ %.0f %s", mOffer.getVirtual_currency_value(), mOffer.getVirtual_currency()));
        mOfferDetailViewButtonText.setText(String.format("%.0f %s", mOffer.getVirtual_currency_value(), mOffer.getVirtual_currency()));
        mOfferTittle.setText(mOffer.getTitle());
        mOfferConversionPoint.setText(mOffer.getConversion_point());
        mOfferDescription.setText(mOffer.getDescription());

        applyViewStyle();
    }

    private void applyViewStyle() {
        try {
            // Posting defers the work until after layout; before that, getHeight would still be 0.
            // If the conversion text wraps to a height of 96 pixels, both the line and the
            // background are set to 96.
            mOfferConversionPoint.post(new Runnable() {
                @Override
                public void run() {
                    View lineViews = findViewById(R.id.offer_conversion_point_line);
                    View backgroundViews = findViewById(R.id.offer_conversion_point_background);

                    ViewGroup.LayoutParams lineLayoutParams = lineViews.getLayoutParams();
                    ViewGroup.LayoutParams backgroundLayoutParams = backgroundViews.getLayoutParams();

                    lineLayoutParams.height = mOfferConversionPoint.getHeight();
                    backgroundLayoutParams.height = mOfferConversionPoint.getHeight();

                    lineViews.setLayoutParams(lineLayoutParams);
                    lineViews.setBackgroundColor(IxtarelSdk.getInstance().getmPrimaryColor());

                    backgroundViews.setLayoutParams(backgroundLayoutParams);
                    // Alpha on the whole view turns the primary-colored background into a faint
                    // tint behind the text.
                    backgroundViews.setAlpha(0.05f);
                    backgroundViews.setBackgroundColor(IxtarelSdk.getInstance().getmPrimaryColor());
                }
            });
        } catch (Exception e) {
            IxtarelLog.e("applyViewStyle error");
        }
    }

}
