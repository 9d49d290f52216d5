/*
 * Starts the space shooter game for one match. It reads the player, opponent and match values from
 * the launching intent's extras and passes them to a new SpaceShooterGame, which runs under the
 * libGDX Android backend with a default configuration. When the intent has no extras, every value
 * falls back to an empty string, 0 or false. Every touch is reported to DetectTouchUtils before
 * normal dispatch.
 */
package com.teltezo.wepointz;

import android.os.Bundle;
import android.view.MotionEvent;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.teltezo.wepointz.spaceshooter.SpaceShooterGame;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

public class AndroidLauncher extends AndroidApplication {
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getExtras() returns null when the intent carries no extras, so the defaults declared
		// below are used as they are.
		Bundle bundle = getIntent().getExtras();
        String strUserId = "";
        String strYourProfilePic = "";
        String appUrl = "";
        String matchKey = "";
        String strOpponentId = "";
        String strOpponentName = "";
        String strOpponentProfilePic = "";
        int nonWinnerPoints = 0;
        int spaceShooterPrize = 0;
        boolean isHost = false;

        if (bundle != null) {
            // The two-argument getString returns the default "" when a key is absent, so a missing
            // key never leaves a field null.
            strUserId = bundle.getString("userId", "");
            strYourProfilePic = bundle.getString("yourProfilePic", "");
            appUrl = bundle.getString("appUrl", "");
            matchKey = bundle.getString("matchKey", "");
            strOpponentId = bundle.getString("opponentId", "");
            strOpponentName = bundle.getString("opponentName", "");
            strOpponentProfilePic = bundle.getString("opponentProfilePic", "");
            nonWinnerPoints = bundle.getInt("nonWinnerPoints", 0);
            spaceShooterPrize = bundle.getInt("spaceShooterPrize", 0);
            isHost = bundle.getBoolean("isHost", false);
        }

        // No options are set, so the backend runs with its default settings.
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		// The arguments are positional, so their order must match SpaceShooterGame's constructor
		// parameters; the activity itself is passed first.
		initialize(new SpaceShooterGame
                        (
                                this,
                                strUserId,
                                strYourProfilePic,
                                appUrl,
                                matchKey,
                                strOpponentId,
                                strOpponentName,
                                strOpponentProfilePic,
                                nonWinnerPoints,
                                spaceShooterPrize,
                                isHost
                        )
                , config);
	}

    /**
     * SafeDK: Detect Touch
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // The touch is reported first and then passed to super, so the game still receives every
        // event and keeps the normal return value.
        DetectTouchUtils.activityOnTouch("com.badlogic.gdx", motionEvent);
        return super.dispatchTouchEvent(motionEvent);
    }
}
