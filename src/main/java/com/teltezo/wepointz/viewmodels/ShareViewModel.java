package com.teltezo.wepointz.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.teltezo.wepointz.models.ShareVariables;

/**
 * Holds the share tab's launch values; MainActivity fills it and the share fragment observes it,
 * both through the activity-scoped provider. The fragment can be created while the activity's
 * layout is inflated, before the values are set, so it observes rather than reads once.
 */
public class ShareViewModel extends ViewModel {
    private final MutableLiveData<ShareVariables> shareVariables = new MutableLiveData<>();

    public LiveData<ShareVariables> getShareVariables() {
        return shareVariables;
    }

    public void setShareVariables(ShareVariables shareVariables) {
        this.shareVariables.setValue(shareVariables);
    }
}
