/*
 * Binds each click to a support list row that shows its title and a localized date line, and
 * reports a tap with the click bound to that row. The nested ViewHolder looks up the title and
 * detail views once per row. It is package-visible, so ClaimsAdapter and PendingClaimsAdapter
 * reuse it with the same layout.
 */
package com.ixtarel.sdk.features.support;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtarel.sdk.entities.IxtarelClick;
import com.ixtarel.ixtarel_app.R;

/**
 * The user's clicks; tapping one reports it to the listener (to claim missing points).
 */
public class ClicksAdapter extends RecyclerView.Adapter<ClicksAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(IxtarelClick click);
    }

    private final IxtarelClick[] mClicks;
    private final OnItemClickListener mListener;
    /**
     * Resources supplied by the caller, used to format the date through the ixtarel_click_date
     * string.
     */
    private final Resources mResources;

    public ClicksAdapter(IxtarelClick[] clicks, OnItemClickListener listener, Resources resources) {
        this.mClicks = clicks;
        this.mListener = listener;
        this.mResources = resources;
    }

    @Override
    public int getItemCount() {
        return mClicks.length;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.support_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final IxtarelClick click = mClicks[position];
        holder.title.setText(click.getTitle());
        holder.detail.setText(mResources.getString(R.string.ixtarel_click_date, click.getDate()));
        // Set on every bind, so a recycled row reports its current click and not the one bound
        // before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemClick(click);
            }
        });
    }

    /**
     * Caches the two text views found in support_list_item; any layout used with it needs both
     * ids.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView detail;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.support_item_title);
            detail = itemView.findViewById(R.id.support_item_detail);
        }
    }
}
