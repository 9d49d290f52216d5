/*
 * Shows a borderless wait dialog that the user can't close, with a coin image that pulses in an
 * endless loop of three animations. The constructor sets up the window, turns off every way to
 * cancel, loads the animations and starts the loop. The code that opens it must call dismiss() to
 * close it.
 */
package com.teltezo.wepointz.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.teltezo.wepointz.R;

public class PleaseWaitDialog extends Dialog {

    private ImageView imageViewCoin;
    private Animation zoomIn;
    private Animation zoomOut;
    private Animation noZoom;

    public PleaseWaitDialog(Context context) {
        super(context);
        // The title feature must be requested before setContentView, because window features can't
        // be requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_please_wait);

        imageViewCoin = findViewById(R.id.dialog_please_wait_imageview_coin);
        // Together with setCancelable(false), this means neither a touch outside nor the back key
        // closes the dialog.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        zoomIn = AnimationUtils.loadAnimation(context, R.anim.zoom_in);
        zoomOut = AnimationUtils.loadAnimation(context, R.anim.zoom_out);
        noZoom = AnimationUtils.loadAnimation(context, R.anim.no_zoom);

        animateCoin();
    }

    /**
     * Links the animations into the loop noZoom → zoomIn → zoomOut → noZoom. Each end listener
     * starts the next animation on the same view, so the loop never stops by itself. The listeners
     * are attached right after noZoom starts, and noZoom can only end on a later frame, so the
     * first hand-off is not missed.
     */
    private void animateCoin() {
        imageViewCoin.startAnimation(noZoom);
        zoomIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageViewCoin.startAnimation(zoomOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        zoomOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageViewCoin.startAnimation(noZoom);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        noZoom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageViewCoin.startAnimation(zoomIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
}
