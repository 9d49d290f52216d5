package com.teltezo.wepointz.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.teltezo.wepointz.models.ProfileVariables;

/**
 * Holds the profile tab's launch values; MainActivity fills it and the profile fragment observes it,
 * both through the activity-scoped provider. The fragment can be created while the activity's
 * layout is inflated, before the values are set, so it observes rather than reads once.
 */
public class ProfileViewModel extends ViewModel {
    private final MutableLiveData<ProfileVariables> profileVariables = new MutableLiveData<>();

    public LiveData<ProfileVariables> getProfileVariables() {
        return profileVariables;
    }

    public void setProfileVariables(ProfileVariables profileVariables) {
        this.profileVariables.setValue(profileVariables);
    }
}
