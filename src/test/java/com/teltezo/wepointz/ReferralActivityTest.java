/*
 * Robolectric tests of the referral list screen for user "u1". Each test seeds downlines and
 * memberships in the database, launches ReferralActivity and idles the main looper so the reads
 * finish. It then checks the recycler rows, the referral count and the empty-state views. reset
 * clears the whole database before every test, so each test sees only the data it writes. row
 * scrolls before fetching a holder because only laid-out positions have one.
 */
package com.teltezo.wepointz;

import static com.teltezo.wepointz.RedeemActivityTest.db;
import static com.teltezo.wepointz.RedeemActivityTest.idle;
import static com.teltezo.wepointz.RedeemActivityTest.map;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.database.FirebaseDatabase;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ReferralActivityTest {

    private ReferralActivity activity;
    private RecyclerView recyclerView;

    @Before
    public void reset() {
        // Registers Picasso's provider under the app's authority so that image loading in the rows
        // can get a context.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.teltezo.wepointz.com.squareup.picasso");
        // Clears the data from earlier tests; the idle lets the removal finish before a test seeds
        // new data.
        FirebaseDatabase.getInstance().getReference().removeValue();
        idle();
    }

    private void launch() {
        // The "userId" extra must match the u1 paths seeded in the tests.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReferralActivity.class).putExtra("userId", "u1");
        activity = Robolectric.buildActivity(ReferralActivity.class, intent).setup().get();
        idle();
        recyclerView = activity.findViewById(R.id.activity_referral_recyclerview);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the list scrolls and idles before the holder is read.
        recyclerView.scrollToPosition(position);
        idle();
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void loadMoreAddsTheReferralsPastTheFirstTwenty() {
        for (int i = 1; i <= 22; i++) {
            // reversedCreateDate is the negated memberDate, so d22 holds the smallest value
            // (-22000) and comes first, which is why row 0 shows Member 22.
            db("userDownlines/u1/d" + i).setValue(map("memberDate", 1000L * i, "reversedCreateDate", -1000L * i));
            db("userMembership/d" + i).setValue(map("displayName", "Member " + i, "membershipType", "regular"));
        }
        launch();

        assertEquals("22", text(activity.getWindow().getDecorView(), R.id.activity_referral_textview_referral_count));
        assertEquals(View.VISIBLE, shown(R.id.activity_referral_textview_referral_count));
        // Twenty referrals plus one footer row holding the load-more button, which is why that
        // button is found at row 20.
        assertEquals(21, recyclerView.getAdapter().getItemCount());
        View first = row(0);
        assertEquals("Member 22", text(first, R.id.viewgroup_referral_name));
        // The expected date uses the same pattern and the default zone, applied to d22's
        // memberDate of 22 × 1000 ms.
        assertEquals(new SimpleDateFormat("MMM dd, yyyy hh:mm aa").format(new Date(22000L)), text(first, R.id.viewgroup_referral_date_member));
        ImageView photo = first.findViewById(R.id.viewgroup_referral_profile_pic);
        // No profile picture is stored, so the row shows the default avatar resource.
        assertEquals(R.mipmap.avatar_default, shadowOf(photo.getDrawable()).getCreatedFromResId());

        row(20).findViewById(R.id.footer_load_more_button_load_more).performClick();
        idle();
        // After loading more, the list holds 22 referrals plus the footer, which makes 23; the
        // oldest, Member 1, is at row 21.
        assertEquals(23, recyclerView.getAdapter().getItemCount());
        assertEquals("Member 1", text(row(21), R.id.viewgroup_referral_name));
        assertEquals(View.GONE, row(22).findViewById(R.id.footer_load_more_button_load_more).getVisibility());
    }

    @Test
    public void noDownlinesShowsTheEmptyTextWithoutCount() {
        // Nothing is seeded, so u1 has no downlines at all.
        launch();

        assertEquals(View.VISIBLE, shown(R.id.activity_referral_textview_no_referrals));
        assertEquals(View.GONE, shown(R.id.activity_referral_progressbar));
        assertEquals(View.GONE, shown(R.id.activity_referral_textview_referral_count));
        assertEquals(View.GONE, shown(R.id.activity_referral_textview_label));
    }
}
