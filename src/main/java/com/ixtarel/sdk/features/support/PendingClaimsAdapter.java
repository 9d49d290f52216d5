/*
 * Lists pending missing-points claims in the support row layout using ClicksAdapter's ViewHolder.
 * Each row shows the title and a date line formatted by the ixtarel_pending_claim_date string. The
 * array is only read, and rows get no click handling here.
 */
package com.ixtarel.sdk.features.support;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtarel.sdk.entities.IxtarelPendingClaim;
import com.ixtarel.ixtarel_app.R;

/**
 * Missing-points claims still waiting for a decision.
 */
public class PendingClaimsAdapter extends RecyclerView.Adapter<ClicksAdapter.ViewHolder> {

    private final IxtarelPendingClaim[] mClaims;

    public PendingClaimsAdapter(IxtarelPendingClaim[] claims) {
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
        IxtarelPendingClaim claim = mClaims[position];
        holder.title.setText(claim.getTitle());
        // The context comes from the row view, so this adapter needs no Resources of its own,
        // unlike ClicksAdapter.
        holder.detail.setText(holder.itemView.getContext().getString(R.string.ixtarel_pending_claim_date, claim.getDate()));
    }
}
