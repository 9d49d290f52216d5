/*
 * Shows one click passed in the intent as a serialized extra and, when the send button is tapped,
 * asks IxtarelSdk to file a missing-points claim for it. The button is disabled while the request
 * runs. The answer arrives on the main thread, sets the status text and re-enables the button only
 * if the claim failed, so a sent claim cannot be sent again from this screen.
 */
package com.ixtarel.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixtarel.sdk.entities.IxtarelClick;
import com.ixtarel.sdk.network.ApiCallback;
import com.ixtarel.ixtarel_app.R;

/**
 * Shows one click (offer and date) and sends a missing-points claim for it.
 */
public class MissingPointsActivity extends Activity {

    private static final String EXTRA_CLICK = "click";

    public static void startActivity(IxtarelClick click, Activity activity) {
        Intent intent = new Intent(activity, MissingPointsActivity.class);
        // Works because IxtarelClick is Serializable; onCreate reads the extra back under the same
        // key.
        intent.putExtra(EXTRA_CLICK, click);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.missing_points_activity);

        final IxtarelClick click = (IxtarelClick) getIntent().getSerializableExtra(EXTRA_CLICK);
        final View sendButton = findViewById(R.id.missing_points_send_button);
        final TextView status = findViewById(R.id.missing_points_status);
        ((TextView) findViewById(R.id.missing_points_offer)).setText(click.getTitle());
        ((TextView) findViewById(R.id.missing_points_date)).setText(getString(R.string.ixtarel_click_date, click.getDate()));

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first, so repeated taps cannot start parallel requests.
                sendButton.setEnabled(false);
                IxtarelSdk.getInstance().sendMissingPointsClaim(click, new ApiCallback<Boolean>() {
                    @Override
                    public void onResponse(Boolean sent) {
                        status.setText(sent ? R.string.ixtarel_missing_points_sent : R.string.ixtarel_missing_points_failed);
                        sendButton.setEnabled(!sent);
                    }
                });
            }
        });
    }
}
