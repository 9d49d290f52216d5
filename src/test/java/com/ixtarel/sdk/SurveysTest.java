/*
 * Robolectric tests of the surveys flow: the welcome screen sends an unregistered user to a
 * profile form for a result, the form checks gender and birth year before sending, and the surveys
 * wall lists surveys and opens either a survey's link or the support screen. A fresh
 * IxtarelTestServer with null for both arguments is created before each test and stopped after it.
 * Registration is remembered by the SDK, so once a profile is accepted the welcome screen's start
 * button goes straight to the wall.
 */
package com.ixtarel.sdk;

import static com.ixtarel.sdk.IxtarelTestServer.await;
import static com.ixtarel.sdk.IxtarelTestServer.awaitGone;
import static com.ixtarel.sdk.IxtarelTestServer.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixtarel.ixtarel_app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SurveysTest {

    private IxtarelTestServer wall;

    @Before
    public void setUp() throws Exception {
        wall = new IxtarelTestServer(null, null);
    }

    @After
    public void tearDown() {
        wall.stop();
    }

    /**
     * Starts the welcome screen and taps start; the caller reads what that tap started, which is
     * either the profile request or the wall.
     */
    private SurveysWelcomeActivity openWelcome() {
        SurveysWelcomeActivity.startActivity(wall.app);
        SurveysWelcomeActivity welcome = wall.launchNext(SurveysWelcomeActivity.class);
        welcome.findViewById(R.id.start_button).performClick();
        return welcome;
    }

    @Test
    public void welcomeLeadsThroughTheProfileToTheSurveysWall() throws Exception {
        SurveysWelcomeActivity welcome = openWelcome();
        assertNotNull(((ImageView) welcome.findViewById(R.id.welcome_logo)).getDrawable());
        assertTrue(ShadowLog.getLogsForTag("IxtarelSdk").stream().noneMatch(log -> log.msg.equals("applyCustomizedColors")));

        // Start opens the profile for a result; the request holds the intent that is launched next
        // and answered later.
        ShadowActivity.IntentForResult request = shadowOf(welcome).getNextStartedActivityForResult();
        SurveysProfileActivity profile = wall.launch(SurveysProfileActivity.class, request.intent);
        ((RadioButton) profile.findViewById(R.id.surveys_profile_male)).setChecked(true);
        ((TextView) profile.findViewById(R.id.surveys_profile_birth_year)).setText("1990");
        profile.findViewById(R.id.surveys_profile_send_button).performClick();
        // Sending is asynchronous, so the test polls until the profile finishes and then reads its
        // result code.
        await(profile::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());

        // Robolectric does not hand the profile's result back to welcome by itself, so it is
        // delivered by hand; welcome must then finish and start the surveys wall.
        shadowOf(welcome).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(welcome.isFinishing());
        assertEquals(SurveysOfferWallActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        // registered now: the next start goes straight to the wall
        assertEquals(SurveysOfferWallActivity.class.getName(), shadowOf(openWelcome()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileRequiresGenderAndBirthYear() throws Exception {
        // Launched directly rather than from welcome, because only its validation is under test.
        SurveysProfileActivity profile = wall.launch(SurveysProfileActivity.class, new Intent(wall.app, SurveysProfileActivity.class));
        TextView error = profile.findViewById(R.id.surveys_profile_error);
        ((TextView) profile.findViewById(R.id.surveys_profile_birth_year)).setText("1990");
        profile.findViewById(R.id.surveys_profile_send_button).performClick();
        // Gender is checked even when a birth year is given.
        assertEquals("Choose your gender", error.getText().toString());

        ((RadioButton) profile.findViewById(R.id.surveys_profile_female)).setChecked(true);
        ((TextView) profile.findViewById(R.id.surveys_profile_birth_year)).setText("");
        profile.findViewById(R.id.surveys_profile_send_button).performClick();
        // With a gender chosen, an empty birth year gets its own message.
        assertEquals("Enter your birth year", error.getText().toString());
        // Sleeping and then draining the main looper gives any send started in the background time
        // to finish; the profile must still be open and the user still unregistered.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(profile.isFinishing());
        assertFalse(IxtarelSdk.getInstance().isIxtarelUserRegisteredForSurveys());
    }

    @Test
    public void surveysWallShowsOnlySurveysOfSdkAndBothProviders() throws Exception {
        SurveysOfferWallActivity.startActivity(wall.app);
        SurveysOfferWallActivity activity = wall.launchNext(SurveysOfferWallActivity.class);
        LinearLayout list = activity.findViewById(R.id.surveys_list);
        awaitGone(activity, R.id.surveys_progress_bar);
        // Runs the main looper 400 ms further on the clock before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Sorted because only the set of three titles matters, not their order in the list.
        assertEquals(Arrays.asList("Food and drinks", "Mobile phones", "Travel plans"),
                texts(list, R.id.survey_item_title).stream().sorted().collect(Collectors.toList()));

        list.getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String title = ((TextView) dialog.findViewById(R.id.survey_detail_title)).getText().toString();
        dialog.findViewById(R.id.survey_detail_open_button).performClick();
        String link = shadowOf(activity).getNextStartedActivity().getDataString();
        // The first child may be either of two surveys, so the expected link is chosen by the
        // dialog title: Mobile phones opens s1, and any other title opens s4.
        assertEquals(title.equals("Mobile phones") ? "https://wall.example/survey?id=s1" : "https://wall.example/survey?id=s4", link);

        // The support button must start SupportActivity from this screen.
        activity.findViewById(R.id.surveys_support_button).performClick();
        assertEquals(SupportActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
