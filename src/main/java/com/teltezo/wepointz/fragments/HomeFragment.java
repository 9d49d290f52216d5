/*
 * Inflates the home layout, then binds it each time the activity-scoped HomeViewModel publishes a
 * HomeVariables. bind fills the name, balance and game-button visibility, and sets three click
 * handlers. Those handlers launch the redeem screen, the opponent search, or the free-tickets
 * dialog, each with values taken from the same HomeVariables.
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
import com.teltezo.wepointz.RedeemActivity;
import com.teltezo.wepointz.SpaceShooterFindOpponentActivity;
import com.teltezo.wepointz.dialogs.AvailableTicketsCheckingDialog;
import com.teltezo.wepointz.models.HomeVariables;
import com.teltezo.wepointz.utilities.DialogUtils;
import com.teltezo.wepointz.utilities.StringUtils;
import com.teltezo.wepointz.viewmodels.HomeViewModel;

/**
 * Home tab: the member's name and points, and the ways to spend and earn them (redeem, Space
 * Shooter when it is available, free tickets).
 */
public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View root, Bundle savedInstanceState) {
        // Scoping to the activity makes this the same ViewModel instance the host activity fills.
        // Observing with the view lifecycle owner drops the observer when the view is destroyed,
        // and a recreated view is bound again from the latest value.
        new ViewModelProvider(requireActivity()).get(HomeViewModel.class).getHomeVariables()
                .observe(getViewLifecycleOwner(), homeVariables -> bind(root, homeVariables));
    }

    /**
     * Runs on every new value and replaces the click handlers, so each handler captures the newest
     * HomeVariables rather than the first one.
     */
    private void bind(View root, final HomeVariables homeVariables) {
        TextView textViewDisplayName = root.findViewById(R.id.fragment_home_textview_display_name);
        TextView textViewPoints = root.findViewById(R.id.fragment_home_textview_points);
        View buttonSpaceShooter = root.findViewById(R.id.fragment_home_button_space_shooter);

        textViewDisplayName.setText(homeVariables.getDisplayName());
        textViewPoints.setText(StringUtils.formatStr(homeVariables.getBalance(), "#,###") + " points");
        // Only the value 1 shows the button. Any other value, including the unset default of 0,
        // hides it with GONE, so it takes no layout space and cannot be tapped.
        buttonSpaceShooter.setVisibility(homeVariables.getIsSpaceShooterAvailable() == 1 ? View.VISIBLE : View.GONE);

        root.findViewById(R.id.fragment_home_button_redeem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Payment flags are passed as ints exactly as stored. The extra key for one of
                // them ends in 2 where its getter does not, so the receiving screen must read the
                // key as written here.
                Intent intent = new Intent(requireContext(), RedeemActivity.class);
                intent.putExtra("userId", homeVariables.getUserId());
                intent.putExtra("disableLoad20", homeVariables.getDisableLoad20());
                intent.putExtra("disablePaypal2", homeVariables.getDisablePaypal2());
                intent.putExtra("paymentProcess", homeVariables.getPaymentProcess());
                intent.putExtra("isGCashAvailable2", homeVariables.getIsGCashAvailable());
                intent.putExtra("isMayaAvailable", homeVariables.getIsMayaAvailable());
                intent.putExtra("isLoadAvailable", homeVariables.getIsLoadAvailable());
                intent.putExtra("paymentMessage", homeVariables.getPaymentMessage());
                startActivity(intent);
            }
        });

        buttonSpaceShooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(requireContext(), SpaceShooterFindOpponentActivity.class);
                intent.putExtra("userId", homeVariables.getUserId());
                intent.putExtra("photoUri", homeVariables.getPhotoUri());
                intent.putExtra("appUrl", homeVariables.getAppUrl());
                intent.putExtra("nonWinnerPoints", homeVariables.getNonWinnerPoints());
                intent.putExtra("spaceShooterPrize", homeVariables.getSpaceShooterPrize());
                startActivity(intent);
            }
        });

        root.findViewById(R.id.fragment_home_button_free_tickets).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ticket flag becomes a boolean by the same equals-1 rule. The dismiss
                // callback is empty, so nothing on this tab changes when the dialog closes.
                AvailableTicketsCheckingDialog dialog = new AvailableTicketsCheckingDialog(requireContext(),
                        homeVariables.getUserId(), homeVariables.getHourlyTickets(),
                        homeVariables.getIsHourlyTicketAvailable() == 1, isSuccess -> { });
                // The resize call comes before show.
                new DialogUtils().resizeDialog(requireContext(), dialog);
                dialog.show();
            }
        });
    }
}
