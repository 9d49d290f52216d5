/*
 * Robolectric tests that drive the offer wall, support and missing-points screens against an
 * IxtarelTestServer, checking the rows each bottom-navigation tab shows, the link or screen a
 * click starts, and the empty views. Each test builds its own server with the answer and sub-id it
 * needs, and tearDown stops it after every test. The helpers open a screen, wait for its progress
 * bar to disappear, and only then read row texts from the recycler view, so rows are loaded before
 * they are read or clicked.
 */
package com.ixtarel.sdk;

import static com.ixtarel.sdk.IxtarelTestServer.await;
import static com.ixtarel.sdk.IxtarelTestServer.awaitGone;
import static com.ixtarel.sdk.IxtarelTestServer.clickRow;
import static com.ixtarel.sdk.IxtarelTestServer.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ixtarel.sdk.entities.IxtarelPendingClaim;
import com.ixtarel.ixtarel_app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {

    private IxtarelTestServer wall;

    @After
    public void tearDown() {
        wall.stop();
    }

    /**
     * Starts the wall through its own startActivity, takes the started screen from the server
     * helper, and waits until the progress bar is gone, so callers get a screen whose first tab
     * has loaded.
     */
    private OfferWallActivity openOfferWall() throws Exception {
        OfferWallActivity.startActivity(wall.app);
        OfferWallActivity activity = wall.launchNext(OfferWallActivity.class);
        awaitGone(activity, R.id.offers_progress_bar);
        return activity;
    }

    /** Selects the tab itemId (0: stays) and returns the texts textId of its rows. */
    private static List<String> showTab(Activity activity, int itemId, int textId) throws Exception {
        // Item id 0 keeps the tab already shown, which lets a caller read another column of that
        // tab, as the reward read of the surveys tab does.
        if (itemId != 0) {
            ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(itemId);
        }
        // Waiting after the selection lets a tab that loads anew finish before its rows are read.
        awaitGone(activity, R.id.offers_progress_bar);
        return texts(activity.findViewById(R.id.offers_recycler_view), textId);
    }

    /** Opens the first offer of the offers tab and returns the URL its open button starts. */
    private String openFirstOffer(OfferWallActivity activity) {
        RecyclerView list = activity.findViewById(R.id.offers_recycler_view);
        // The titles are not checked here; only the call's effect on the list is needed before row
        // 0 is clicked.
        texts(list, R.id.offer_item_title);
        clickRow(list, 0);
        // The click shows a detail dialog, and the latest dialog is that one; its header must show
        // the first offer's 120-point reward.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("+ 120 points", ((TextView) dialog.findViewById(R.id.offer_header_reward_text)).getText().toString());
        dialog.findViewById(R.id.offer_detail_open_button).performClick();
        // The open button starts an activity, and that intent's data string is the offer link the
        // tests compare.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void offerWallShowsEachTabAndOpensTheOfferWithSubId2() throws Exception {
        // Sub-id sub-7 must come back as the subId2 parameter of the opened link.
        wall = new IxtarelTestServer(null, "sub-7");
        OfferWallActivity activity = openOfferWall();

        // The offers tab is the one shown on opening, so id 0 reads it without selecting anything.
        assertEquals(Arrays.asList("Sign up to Daily News", "Movie Quiz", "Pizza Express"),
                showTab(activity, 0, R.id.offer_item_title));
        assertEquals(Collections.singletonList("Install Word Puzzle"), showTab(activity, R.id.action_mobile_apps, R.id.offer_item_title));
        assertEquals(Arrays.asList("Daily opinion poll", "Shopping habits survey"),
                showTab(activity, R.id.action_surveys, R.id.offer_item_title));
        // Id 0 keeps the surveys tab selected above and reads its reward column instead of its
        // titles.
        assertEquals(Arrays.asList("+ 15 points", "+ 80 points"), showTab(activity, 0, R.id.offer_item_reward));

        // the support entry after the offers opens SupportActivity
        RecyclerView list = activity.findViewById(R.id.offers_recycler_view);
        // Row 2 comes after the two survey rows, so it is the support entry; the intent it starts
        // is looked up on the application's shadow.
        clickRow(list, 2);
        assertEquals(SupportActivity.class.getName(), shadowOf(wall.app).getNextStartedActivity().getComponent().getClassName());

        // Goes back to the offers tab so that openFirstOffer clicks the first offer, whose link
        // must carry subId2=sub-7 between the offer and og parameters.
        showTab(activity, R.id.action_offers, R.id.offer_item_title);
        assertEquals("https://wall.example/click?offer=o1&subId2=sub-7&og=sdk-offerwall", openFirstOffer(activity));
    }

    @Test
    public void emptySubId2AddsNoSubId2Parameter() throws Exception {
        // Unlike sub-7 above, an empty sub-id must leave out the subId2 parameter altogether
        // rather than send it blank.
        wall = new IxtarelTestServer(null, "");
        assertEquals("https://wall.example/click?offer=o1&og=sdk-offerwall", openFirstOffer(openOfferWall()));
    }

    @Test
    public void supportShowsEachTabAndAClickOpensMissingPoints() throws Exception {
        // With null for both arguments, the support screen's three tabs list clicked offers,
        // pending claims and accredited claims from the server's answer.
        wall = new IxtarelTestServer(null, null);
        SupportActivity.startActivity(wall.app);
        SupportActivity activity = wall.launchNext(SupportActivity.class);

        // The first tab lists clicked offers; the next line reads the detail column of the same
        // two rows.
        assertEquals(Arrays.asList("Sign up to Daily News", "Install Word Puzzle"), showTab(activity, 0, R.id.support_item_title));
        assertEquals(Arrays.asList("Clicked 2024-05-02", "Clicked 2024-05-03"), showTab(activity, 0, R.id.support_item_detail));
        RecyclerView list = activity.findViewById(R.id.offers_recycler_view);
        // Clicking the second row, Install Word Puzzle, starts the missing-points screen; the
        // intent is kept and launched only after the other tabs are checked, which shows that the
        // intent alone carries the offer.
        clickRow(list, 1);
        Intent missingPoints = shadowOf(activity).getNextStartedActivity();

        assertEquals(Collections.singletonList("Claimed 2024-04-28, pending"), showTab(activity, R.id.action_pending_claims, R.id.support_item_detail));
        // The accredited detail joins the points and the date with a middle dot.
        assertEquals(Collections.singletonList("+ 900 points · 2024-04-20"), showTab(activity, R.id.action_accredited_claims, R.id.support_item_detail));

        // Launching the saved intent shows that the offer title travels in it.
        MissingPointsActivity claim = wall.launch(MissingPointsActivity.class, missingPoints);
        assertEquals("Install Word Puzzle", ((TextView) claim.findViewById(R.id.missing_points_offer)).getText().toString());
    }

    @Test
    public void missingPointsClaimIsSentAndBecomesPending() throws Exception {
        wall = new IxtarelTestServer(null, null);
        SupportActivity.startActivity(wall.app);
        SupportActivity support = wall.launchNext(SupportActivity.class);
        awaitGone(support, R.id.offers_progress_bar);
        RecyclerView list = support.findViewById(R.id.offers_recycler_view);
        texts(list, R.id.support_item_title);
        // Row 0 is the first clicked offer, Sign up to Daily News, which becomes the claim's
        // title.
        clickRow(list, 0);
        MissingPointsActivity activity = wall.launch(MissingPointsActivity.class, shadowOf(support).getNextStartedActivity());
        TextView status = activity.findViewById(R.id.missing_points_status);

        activity.findViewById(R.id.missing_points_send_button).performClick();
        // The answer to the send arrives asynchronously, so the test polls until the status text
        // is set instead of asserting right after the click.
        await(() -> status.length() > 0);
        assertEquals("Your claim was sent. It is pending now.", status.getText().toString());

        // A one-element array lets the lambda store the callback's result; null means no answer
        // yet.
        final IxtarelPendingClaim[][] pending = new IxtarelPendingClaim[1][];
        IxtarelSdk.getInstance().getPendingClaims(claims -> pending[0] = claims);
        await(() -> pending[0] != null);
        // Two pending claims: the one the support screen already showed and the new one, which is
        // last in the array.
        assertEquals(2, pending[0].length);
        assertEquals("Sign up to Daily News", pending[0][1].getTitle());
    }

    @Test
    public void emptyAnswersShowTheEmptyViews() throws Exception {
        // With the answer {} there are no offers, support items or surveys, so each screen must
        // show its empty view once loading ends.
        wall = new IxtarelTestServer("{}", null);
        assertEquals(View.VISIBLE, openOfferWall().findViewById(R.id.no_offers_view).getVisibility());

        SupportActivity.startActivity(wall.app);
        SupportActivity support = wall.launchNext(SupportActivity.class);
        awaitGone(support, R.id.offers_progress_bar);
        assertEquals(View.VISIBLE, support.findViewById(R.id.no_offers_view).getVisibility());

        SurveysOfferWallActivity.startActivity(wall.app);
        SurveysOfferWallActivity surveys = wall.launchNext(SurveysOfferWallActivity.class);
        // The surveys wall has its own progress bar and empty-view ids.
        awaitGone(surveys, R.id.surveys_progress_bar);
        assertEquals(View.VISIBLE, surveys.findViewById(R.id.no_surveys_view).getVisibility());
    }
}
