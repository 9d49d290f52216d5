/*
 * Robolectric tests of the earning history screen, which reads user u1's point entries from the
 * Firebase database and lists them newest first, followed by a footer row with a load-more button.
 * Each test clears the database, seeds userPoints entries and, where needed, userMembership
 * pointsCount, launches the activity, and reads rows by scrolling to them so the recycler view
 * binds each one. The db, idle and map helpers come from RedeemActivityTest.
 */
package com.teltezo.wepointz;

import static com.teltezo.wepointz.RedeemActivityTest.db;
import static com.teltezo.wepointz.RedeemActivityTest.idle;
import static com.teltezo.wepointz.RedeemActivityTest.map;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class EarningHistoryActivityTest {

    private EarningHistoryActivity activity;
    private RecyclerView recyclerView;

    /**
     * Clears the whole database and lets it settle so that entries from an earlier test cannot
     * show up.
     */
    @Before
    public void reset() {
        FirebaseDatabase.getInstance().getReference().removeValue();
        idle();
    }

    private void launch() {
        // The screen takes the user from the userId extra; u1 matches the seeded paths.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EarningHistoryActivity.class).putExtra("userId", "u1");
        activity = Robolectric.buildActivity(EarningHistoryActivity.class, intent).setup().get();
        idle();
        recyclerView = activity.findViewById(R.id.activity_earning_history_recyclerview);
    }

    private void seed(int index, long createDate, String code, String log, int points) {
        // Also stores the negated create date, so 1000 becomes -1000 and ascending order on that
        // field puts the newest entry first; index makes the keys e1, e2 and so on.
        db("userPoints/u1/e" + index).setValue(map("createDate", createDate, "reversedCreateDate", -createDate, "code", code, "log", log, "points", points));
    }

    private View row(int position) {
        // The recycler view binds only rows near the visible ones, so it scrolls to the position
        // and idles before asking for the holder.
        recyclerView.scrollToPosition(position);
        idle();
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String res(Drawable drawable) {
        // Maps a drawable back to the name of the resource it was created from, so tests can
        // compare names such as ic_winner.
        return activity.getResources().getResourceEntryName(shadowOf(drawable).getCreatedFromResId());
    }

    private int footerButton(int position) {
        return row(position).findViewById(R.id.footer_load_more_button_load_more).getVisibility();
    }

    @Test
    public void loadMoreAddsTheRowsPastTheFirstTwenty() {
        // pointsCount 23 with 23 entries: the first page shows 20 rows plus the footer, which
        // makes 21 items.
        db("userMembership/u1/pointsCount").setValue(23);
        for (int i = 1; i <= 23; i++) {
            seed(i, 1000L * i, "ads", "Task " + i, i);
        }
        launch();

        assertEquals(21, recyclerView.getAdapter().getItemCount());
        assertEquals("Task 23", text(row(0), R.id.viewgroup_earning_history_log));
        // Row 20 is the footer; its button loads the remaining 3, giving 23 rows plus the footer,
        // which makes 24.
        row(20).findViewById(R.id.footer_load_more_button_load_more).performClick();
        idle();
        assertEquals(24, recyclerView.getAdapter().getItemCount());
        // Row 22 is the last and oldest entry, Task 1 with create date 1000.
        assertEquals("Task 1", text(row(22), R.id.viewgroup_earning_history_log));
        // With all 23 entries loaded, the footer at position 23 hides its button.
        assertEquals(View.GONE, footerButton(23));
    }

    @Test
    public void noPointsShowsOnlyTheEmptyText() {
        // No pointsCount is stored, so the seeded entry is not listed: only the footer row exists,
        // and the empty text shows.
        seed(1, 1000L, "ads", "Task", 5);
        launch();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_earning_history_textview_no_earnings).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_earning_history_progressbar).getVisibility());
        assertEquals(1, recyclerView.getAdapter().getItemCount());
        assertEquals(View.GONE, footerButton(0));
    }

    @Test
    public void eachCodeHasItsIconAndSpaceShooterLogsTheirLabels() {
        // Each row gives a code, its stored log and the expected icon; payment, at index 6, is the
        // only one that gets the red points box.
        String[][] rows = {
                {"ads", "Watched an ad", "ic_task_completed"},
                {"share reward", "Share reward", "ic_commission"},
                {"winner", "You are the Winner of Space Shooter!", "ic_winner"},
                {"archived points", "Archived Points", "ic_archive"},
                {"referral_reward", "Referral reward", "ic_referral_reward"},
                {"enter_code", "Entered a code", "ic_invitation"},
                {"payment", "Payment", "ic_payment"},
                {"bonus", "You got 5 points for playing Space Shooter", "ic_others"}};
        db("userMembership/u1/pointsCount").setValue(rows.length);
        for (int i = 0; i < rows.length; i++) {
            // Create dates fall by one per index, so the rows come back in array order.
            seed(i, 100000L - i, rows[i][0], rows[i][1], 1234);
        }
        launch();

        for (int i = 0; i < rows.length; i++) {
            View row = row(i);
            assertEquals(rows[i][2], res(((ImageView) row.findViewById(R.id.viewgroup_earning_history_icon)).getDrawable()));
            assertEquals(i == 6 ? "red_box" : "light_blue_box", res(row.findViewById(R.id.viewgroup_earning_history_linearlayout_points).getBackground()));
            // 1234 points are shown with a grouping comma.
            assertEquals("1,234", text(row, R.id.viewgroup_earning_history_textview_points));
        }
        assertEquals("Watched an ad", text(row(0), R.id.viewgroup_earning_history_log));
        // The winner and bonus logs are shown as labels rather than as stored.
        assertEquals("Winner of Space Shooter", text(row(2), R.id.viewgroup_earning_history_log));
        assertEquals("Consolation for playing Space Shooter", text(row(7), R.id.viewgroup_earning_history_log));
        // The archived points row shows no date.
        assertEquals("", text(row(3), R.id.viewgroup_earning_history_date));
        // Row 2 has create date 100000 - 2 = 99998 ms, formatted in the default locale and time
        // zone.
        assertEquals(new SimpleDateFormat("MMM dd, yyyy hh:mm aa").format(new Date(99998L)), text(row(2), R.id.viewgroup_earning_history_date));
        assertEquals(View.GONE, footerButton(rows.length));
    }
}
