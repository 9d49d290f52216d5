/*
 * Opens the rate-us dialog from the profile tab and checks what each star choice does on submit.
 * Five stars lead to an ACTION_VIEW of appUrl, and three stars lead to an email chooser.
 * assertRated is shared by every test: the app-name preferences must hold isAppRated, the database
 * must hold it under userMembership/user1, and the dialog must be closed. setUp runs before each
 * test and leaves the dialog open and held in dialog.
 */
package com.teltezo.wepointz;

import static com.teltezo.wepointz.DialogsTestSupport.idle;
import static com.teltezo.wepointz.DialogsTestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.teltezo.wepointz.dialogs.RateUsDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RateUsDialogTest {
    private Activity activity;
    private RateUsDialog dialog;

    @Before
    public void setUp() {
        DialogsTestSupport.reset();
        activity = DialogsTestSupport.main(R.id.navigation_profile,
                new Intent().putExtra("userId", "user1").putExtra("appUrl", "https://store.example/wepointz"));
        activity.findViewById(R.id.fragment_profile_button_rate_us).performClick();
        idle();
        // The latest dialog is cast at once, so the setup fails here if the click opened anything
        // other than RateUsDialog.
        dialog = (RateUsDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * n counts from 1, so star(5) returns star_5; any n outside 1..5 throws
     * ArrayIndexOutOfBoundsException.
     */
    private ImageView star(int n) {
        int[] ids = {R.id.dialog_rate_us_button_star_1, R.id.dialog_rate_us_button_star_2,
                R.id.dialog_rate_us_button_star_3, R.id.dialog_rate_us_button_star_4,
                R.id.dialog_rate_us_button_star_5};
        return dialog.findViewById(ids[n - 1]);
    }

    private void submit() {
        dialog.findViewById(R.id.dialog_rate_us_button_submit).performClick();
        idle();
    }

    private void assertRated() {
        assertTrue(activity.getSharedPreferences(activity.getString(R.string.app_name), Context.MODE_PRIVATE)
                .getBoolean("isAppRated", false));
        // Comparing through String.valueOf accepts the stored 1 whether it comes back as a number
        // or as a string.
        assertEquals("1", String.valueOf(read("userMembership/user1/isAppRated")));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void fiveStarsOpenAppUrl() {
        // The submit button stays GONE until a star is chosen.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_rate_us_button_submit).getVisibility());
        star(5).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_rate_us_button_submit).getVisibility());
        submit();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://store.example/wepointz", started.getDataString());
        assertRated();
    }

    @Test
    public void fiveStarsWithNothingToOpenAppUrlStillClose() {
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // resolves a started intent. This test shows the rating is still recorded and the dialog
        // still closes in that case.
        shadowOf(activity.getApplication()).checkActivities(true);
        star(5).performClick();
        submit();
        assertRated();
    }

    @Test
    public void threeStarsLightThreeAndOpenEmailChooser() {
        star(3).performClick();
        for (int n = 1; n <= 5; n++) {
            // Picking star 3 must light stars 1 to 3 yellow and leave stars 4 and 5 gray. Each
            // star is checked through the resource its drawable was created from.
            assertEquals("star " + n, n <= 3 ? R.drawable.ic_yellow_star : R.drawable.ic_gray_star,
                    shadowOf(star(n).getDrawable()).getCreatedFromResId());
        }
        submit();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@company.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject carries the chosen count: 3 stars gives "3 stars".
        assertEquals("Why I gave WePointz 3 stars", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertRated();
    }
}
