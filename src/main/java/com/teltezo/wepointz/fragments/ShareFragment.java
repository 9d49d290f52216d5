/*
 * Inflates the share layout and binds it from each ShareVariables that the activity-scoped
 * ShareViewModel publishes. The referral code is shown and also reused by two handlers: the share
 * text and the sponsor-code dialog. A third handler opens the referral list for the user id.
 */
package com.teltezo.wepointz.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.teltezo.wepointz.R;
import com.teltezo.wepointz.ReferralActivity;
import com.teltezo.wepointz.dialogs.EnterSponsorCodeDialog;
import com.teltezo.wepointz.models.ShareVariables;
import com.teltezo.wepointz.utilities.DialogUtils;
import com.teltezo.wepointz.viewmodels.ShareViewModel;

/**
 * Share tab: the member's invitation code, sharing it with the app link, entering someone else's
 * code, and the list of the member's referrals.
 */
public class ShareFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false; the fragment manager attaches the view.
        return inflater.inflate(R.layout.fragment_share, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View root, Bundle savedInstanceState) {
        // Activity scope shares the ViewModel with the host activity. The view lifecycle owner
        // ties the observer to this view's life.
        new ViewModelProvider(requireActivity()).get(ShareViewModel.class).getShareVariables()
                .observe(getViewLifecycleOwner(), shareVariables -> bind(root, shareVariables));
    }

    private void bind(View root, final ShareVariables shareVariables) {
        TextView textViewReferralCode = root.findViewById(R.id.fragment_share_textview_referral_code);
        textViewReferralCode.setText(shareVariables.getReferralCode());

        root.findViewById(R.id.fragment_share_button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The message is built by plain concatenation, for example code ABC123 gives
                // "...invitation code ABC123 " followed by the URL. A null code or URL would
                // appear as the text null.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Earn points with " + getString(R.string.app_name)
                        + "! Use my invitation code " + shareVariables.getReferralCode() + " " + shareVariables.getAppUrl());
                // The chooser shows the app picker on every tap, even when the user has set a
                // default for sharing.
                startActivity(Intent.createChooser(sendIntent, getString(R.string.main_share)));
            }
        });

        root.findViewById(R.id.fragment_share_button_enter_invitation_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog receives the member's own code along with the reward points and user
                // id. The empty callback leaves this tab unchanged afterwards.
                EnterSponsorCodeDialog dialog = new EnterSponsorCodeDialog(requireContext(), isSuccess -> { },
                        shareVariables.getRewardUplinePoints(), shareVariables.getReferralCode(), shareVariables.getUserId());
                new DialogUtils().resizeDialog(requireContext(), dialog);
                dialog.show();
            }
        });

        root.findViewById(R.id.fragment_share_button_my_referrals).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(requireContext(), ReferralActivity.class);
                intent.putExtra("userId", shareVariables.getUserId());
                startActivity(intent);
            }
        });
    }
}
