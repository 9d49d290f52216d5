/*
 * Inflates the profile layout and rebinds it whenever the activity-scoped ProfileViewModel
 * publishes a ProfileVariables. bind sets the name and photo and wires two buttons. One opens the
 * earning history for the user id, and the other shows the rating dialog with the app URL and user
 * id.
 */
package com.teltezo.wepointz.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.squareup.picasso.Picasso;
import com.teltezo.wepointz.EarningHistoryActivity;
import com.teltezo.wepointz.R;
import com.teltezo.wepointz.dialogs.RateUsDialog;
import com.teltezo.wepointz.models.ProfileVariables;
import com.teltezo.wepointz.utilities.DialogUtils;
import com.teltezo.wepointz.viewmodels.ProfileViewModel;

/**
 * Profile tab: the member's name and photo, the earning history and the rating prompt.
 */
public class ProfileFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false; the fragment manager attaches the view.
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View root, Bundle savedInstanceState) {
        // Same activity-scoped ViewModel instance as the host activity. The view lifecycle owner
        // removes the observer when the view goes and rebinds from the latest value when it comes
        // back.
        new ViewModelProvider(requireActivity()).get(ProfileViewModel.class).getProfileVariables()
                .observe(getViewLifecycleOwner(), profileVariables -> bind(root, profileVariables));
    }

    /**
     * Called again for each new value, replacing the handlers so they use the newest
     * ProfileVariables.
     */
    private void bind(View root, final ProfileVariables profileVariables) {
        TextView textViewName = root.findViewById(R.id.fragment_profile_textview_name);
        ImageView imageViewPhoto = root.findViewById(R.id.fragment_profile_imageview_photo);
        textViewName.setText(profileVariables.getName());

        // As in the referral list: the default avatar while loading, on failure, and when the
        // request cannot be built (an empty or missing photo URI).
        try {
            Picasso.get()
                    .load(profileVariables.getPhotoUri())
                    .placeholder(R.mipmap.avatar_default)
                    .error(R.mipmap.avatar_default)
                    .into(imageViewPhoto);
        } catch (Exception e) {
            imageViewPhoto.setImageResource(R.mipmap.avatar_default);
        }

        root.findViewById(R.id.fragment_profile_button_earning_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The history screen gets only the user id; anything else it shows it must load
                // itself.
                Intent intent = new Intent(requireContext(), EarningHistoryActivity.class);
                intent.putExtra("userId", profileVariables.getUserId());
                startActivity(intent);
            }
        });

        root.findViewById(R.id.fragment_profile_button_rate_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This constructor takes the listener first, then the URL and user id, unlike the
                // other dialogs built in these tabs. The empty callback leaves the tab unchanged
                // after the dialog closes.
                RateUsDialog dialog = new RateUsDialog(requireContext(), isSuccess -> { },
                        profileVariables.getAppUrl(), profileVariables.getUserId());
                new DialogUtils().resizeDialog(requireContext(), dialog);
                dialog.show();
            }
        });
    }
}
