/*
 * Lists credited claims in the shared support row layout and reuses ClicksAdapter's ViewHolder for
 * the title and detail views. Each row shows the title, then a single detail line joining the
 * rounded reward, the currency and the date.
 */
package com.ixtarel.sdk.features.support;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtarel.sdk.entities.IxtarelClaim;
import com.ixtarel.ixtarel_app.R;

/**
 * Accredited claims with the points they credited.
 */
public class ClaimsAdapter extends RecyclerView.Adapter<ClicksAdapter.ViewHolder> {

    private final IxtarelClaim[] mClaims;

    public ClaimsAdapter(IxtarelClaim[] claims) {
        this.mClaims = claims;
    }

    @Override
    public int getItemCount() {
        return mClaims.length;
    }

    @NonNull
    @Override
    public ClicksAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ClicksAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.support_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ClicksAdapter.ViewHolder holder, int position) {
        IxtarelClaim claim = mClaims[position];
        holder.title.setText(claim.getTitle());
        // A value of 40 with currency points and date d gives "+ 40 points · d"; the format uses
        // the default locale.
        holder.detail.setText(String.format("+ %.0f %s · %s", claim.getVirtual_currency_value(), claim.getVirtual_currency(), claim.getDate()));
    }
}
