/*
 * Collects a gender from a radio group and a birth year from a text field, checks both locally,
 * then posts them through IxtarelSdk.sendSurveysProfile. Validation errors and a failed answer
 * share one error text view. The send button stays disabled while a request is in flight and is
 * re-enabled only on failure. On success the screen sets RESULT_OK for the activity that started
 * it through startActivityForResult.
 */
package com.ixtarel.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixtarel.sdk.network.ApiCallback;
import com.ixtarel.ixtarel_app.R;

/**
 * The surveys profile questionnaire (gender and birth year, both required). Once the server has
 * registered the user it finishes with RESULT_OK.
 */
public class SurveysProfileActivity extends Activity {

    /**
     * The request code the starting activity receives in onActivityResult for this screen.
     */
    private static final int REQUEST_PROFILE = 1;

    private RadioGroup mGender;
    private EditText mBirthYear;
    private TextView mError;
    private View mSendButton;

    public static void startActivityForResult(Activity activity) {
        activity.startActivityForResult(new Intent(activity, SurveysProfileActivity.class), REQUEST_PROFILE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.surveys_profile_activity);

        mGender = findViewById(R.id.surveys_profile_gender);
        mBirthYear = findViewById(R.id.surveys_profile_birth_year);
        mError = findViewById(R.id.surveys_profile_error);
        mSendButton = findViewById(R.id.surveys_profile_send_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendProfile();
            }
        });
    }

    private void sendProfile() {
        // Maps the checked radio id to the value sent to the server. No selection (id -1) or an id
        // that matches none of the three buttons gives null, which stops the send.
        String gender = mGender.getCheckedRadioButtonId() == R.id.surveys_profile_female ? "female"
                : mGender.getCheckedRadioButtonId() == R.id.surveys_profile_male ? "male"
                : mGender.getCheckedRadioButtonId() == R.id.surveys_profile_other ? "other" : null;
        // Trimmed, so a field holding only spaces counts as empty. Otherwise the year is sent
        // exactly as typed, with no numeric check.
        String birthYear = mBirthYear.getText().toString().trim();
        if (gender == null) {
            mError.setText(R.string.ixtarel_profile_gender_required);
            return;
        }
        if (TextUtils.isEmpty(birthYear)) {
            mError.setText(R.string.ixtarel_profile_birth_year_required);
            return;
        }
        // Clears any earlier message before the request starts.
        mError.setText("");
        mSendButton.setEnabled(false);
        IxtarelSdk.getInstance().sendSurveysProfile(gender, birthYear, new ApiCallback<Boolean>() {
            @Override
            public void onResponse(Boolean registered) {
                // registered is false both when the server refused and when the request itself
                // failed, so both cases show the same message.
                if (registered) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    mError.setText(R.string.ixtarel_profile_failed);
                    mSendButton.setEnabled(true);
                }
            }
        });
    }
}
