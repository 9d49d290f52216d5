package com.ixtarel.sdk;

import static com.ixtarel.sdk.IxtarelTestServer.awaitGone;
import static com.ixtarel.sdk.IxtarelTestServer.texts;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtarel.ixtarel_app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The SDK's example (mvn -o -q test -Dtest=OfferWallExample): starts the stand-in offer-wall
 * server, configures the SDK to it, opens the offer wall and the surveys welcome screen and prints
 * what they show.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferWallExample {

    @Test
    public void run() throws Exception {
        IxtarelTestServer wall = new IxtarelTestServer(null, null);
        // what the SDK's user calls once: server, user, subId2 and the two colours
        IxtarelSdk.getInstance().configure(wall.app, wall.server.getBaseUrl(), "demo-user", "campaign-1",
                Color.parseColor("#6A1B9A"), Color.parseColor("#EF6C00"));
        System.out.println("Offer-wall server: " + wall.server.getBaseUrl());

        OfferWallActivity.startActivity(wall.app);
        OfferWallActivity offerWall = wall.launchNext(OfferWallActivity.class);
        awaitGone(offerWall, R.id.offers_progress_bar);
        System.out.println("OfferWallActivity, tab Offers:");
        List<String> rewards = texts(offerWall.findViewById(R.id.offers_recycler_view), R.id.offer_item_reward);
        List<String> titles = texts(offerWall.findViewById(R.id.offers_recycler_view), R.id.offer_item_title);
        for (int i = 0; i < titles.size(); i++) {
            System.out.println("  " + titles.get(i) + "  " + rewards.get(i));
        }

        SurveysWelcomeActivity.startActivity(wall.app);
        SurveysWelcomeActivity welcome = wall.launchNext(SurveysWelcomeActivity.class);
        System.out.println("SurveysWelcomeActivity:");
        for (int id : new int[]{R.id.welcome_tip_1, R.id.welcome_tip_2, R.id.welcome_tip_3}) {
            System.out.println("  - " + ((TextView) ((ViewGroup) welcome.findViewById(id)).getChildAt(1)).getText());
        }
        System.out.println("  [" + ((TextView) welcome.findViewById(R.id.start_button)).getText() + "]  "
                + ((TextView) welcome.findViewById(R.id.terms_and_conditions_button)).getText());
        wall.stop();
    }
}
