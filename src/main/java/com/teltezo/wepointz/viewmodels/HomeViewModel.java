package com.teltezo.wepointz.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.teltezo.wepointz.models.HomeVariables;

/**
 * Holds the home tab's launch values; MainActivity fills it and the home fragment observes it,
 * both through the activity-scoped provider. The fragment can be created while the activity's
 * layout is inflated, before the values are set, so it observes rather than reads once.
 */
public class HomeViewModel extends ViewModel {
    private final MutableLiveData<HomeVariables> homeVariables = new MutableLiveData<>();

    public LiveData<HomeVariables> getHomeVariables() {
        return homeVariables;
    }

    public void setHomeVariables(HomeVariables homeVariables) {
        this.homeVariables.setValue(homeVariables);
    }
}
