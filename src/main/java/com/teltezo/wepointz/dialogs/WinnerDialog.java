/*
 * Builds a title-less, non-cancelable dialog from the dialog_winner layout and fills it from the
 * constructor arguments. Seat 1 is the local player and seat 2 the opponent. loadPhoto fills both
 * avatars, and the close button's handler is the only way out.
 */
package com.teltezo.wepointz.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltezo.wepointz.R;
import com.teltezo.wepointz.listeners.DialogDismissListener;
import com.squareup.picasso.Picasso;

/**
 * The end of a Space Shooter round: won or lost, the prize, both players' scores and times to
 * their first red hit (in milliseconds), both photos and the opponent's name. Only the close
 * button closes it, and that tells the listener.
 */
public class WinnerDialog extends Dialog {
    public WinnerDialog(
            Context context,
            boolean win,
            int prize,
            int seat1Points,
            long seat1CompletionTime,
            int seat2Points,
            long seat2CompletionTime,
            String photoUri,
            String opponentProfilePic,
            String opponentName,
            final DialogDismissListener dialogDismissListener
    ) {
        super(context);
        // This must run before setContentView; Android rejects feature requests once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_winner);
        // Back presses and outside touches are both blocked, so the listener is reached only
        // through the close button's handler.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        TextView textViewResult = findViewById(R.id.dialog_winner_result);
        TextView textViewPrize = findViewById(R.id.dialog_winner_prize);
        TextView textViewSeat1Points = findViewById(R.id.dialog_winner_seat1_points);
        TextView textViewSeat1Time = findViewById(R.id.dialog_winner_seat1_time);
        TextView textViewSeat2Points = findViewById(R.id.dialog_winner_seat2_points);
        TextView textViewSeat2Time = findViewById(R.id.dialog_winner_seat2_time);
        TextView textViewOpponentName = findViewById(R.id.dialog_winner_opponent_name);
        TextView buttonClose = findViewById(R.id.dialog_winner_button_close);

        textViewResult.setText(win ? R.string.game_you_won : R.string.game_you_lost);
        // The same win flag picks both the text and its colour, so the two never disagree.
        textViewResult.setTextColor(context.getResources().getColor(win ? R.color.game_won : R.color.game_lost));
        textViewPrize.setText(context.getString(R.string.game_prize, prize));
        textViewSeat1Points.setText(context.getString(R.string.game_your_score, seat1Points));
        // Milliseconds become fractional seconds, for example 12345 becomes 12.345f; the string
        // resource decides how many digits appear.
        textViewSeat1Time.setText(context.getString(R.string.game_first_red_hit, seat1CompletionTime / 1000f));
        textViewSeat2Points.setText(context.getString(R.string.game_opponent_score, seat2Points));
        textViewSeat2Time.setText(context.getString(R.string.game_first_red_hit, seat2CompletionTime / 1000f));
        textViewOpponentName.setText(opponentName);

        loadPhoto(photoUri, (ImageView) findViewById(R.id.dialog_winner_seat1_photo));
        loadPhoto(opponentProfilePic, (ImageView) findViewById(R.id.dialog_winner_seat2_photo));

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the listener runs. The listener gets true whether
                // the round was won or lost, and a null listener is allowed.
                WinnerDialog.this.dismiss();

                if (dialogDismissListener != null) {
                    dialogDismissListener.onDismiss(true);
                }
            }
        });
    }

    // The default avatar shows while loading, on a failed load, and when Picasso rejects the
    // address (an empty one).
    private void loadPhoto(String uri, ImageView imageView) {
        try {
            Picasso.get().load(uri).placeholder(R.mipmap.avatar_default).error(R.mipmap.avatar_default).into(imageView);
        } catch (Exception e) {
            imageView.setImageResource(R.mipmap.avatar_default);
        }
    }
}
