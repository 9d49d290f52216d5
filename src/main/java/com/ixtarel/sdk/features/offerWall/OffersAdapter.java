/*
 * Feeds a RecyclerView with one row per offer plus a trailing support row and picks the layout by
 * position. An offer row shows the title, a reward tinted with the SDK's primary colour and an
 * image loaded by Picasso. Taps on either kind of row go to the one listener, which receives the
 * offer or a support call. The offers array is only read, so showing a different list takes a new
 * adapter.
 */
package com.ixtarel.sdk.features.offerWall;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.ixtarel.sdk.IxtarelSdk;
import com.ixtarel.sdk.entities.IxtarelOffer;
import com.ixtarel.ixtarel_app.R;

/**
 * Offer rows (image, title, reward) followed by one support entry.
 */
public class OffersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(IxtarelOffer offer);

        void onSupportClick();
    }

    private static final int TYPE_OFFER = 0;
    private static final int TYPE_SUPPORT = 1;

    private final IxtarelOffer[] mOffers;
    private final OnItemClickListener mListener;
    private final Context mContext;

    public OffersAdapter(IxtarelOffer[] offers, OnItemClickListener listener, Context context) {
        this.mOffers = offers;
        this.mListener = listener;
        this.mContext = context;
    }

    @Override
    public int getItemCount() {
        // One more than the number of offers, for the support row; with no offers the list still
        // shows the support row alone.
        return mOffers.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 to length-1 are offers; with 3 offers, for example, position 3 is the
        // support row.
        return position < mOffers.length ? TYPE_OFFER : TYPE_SUPPORT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_OFFER ? R.layout.offers_list_item : R.layout.offers_support_item;
        // An anonymous ViewHolder, because rows look up their views on every bind instead of
        // caching them.
        return new RecyclerView.ViewHolder(LayoutInflater.from(mContext).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The support row has no data to bind, only a click target.
        if (getItemViewType(position) == TYPE_SUPPORT) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onSupportClick();
                }
            });
            return;
        }
        final IxtarelOffer offer = mOffers[position];
        TextView reward = holder.itemView.findViewById(R.id.offer_item_reward);
        ((TextView) holder.itemView.findViewById(R.id.offer_item_title)).setText(offer.getTitle());
        // %.0f drops the decimals with half-up rounding: a value of 12.5 with currency coins gives
        // "+ 13 coins". String.format uses the default locale.
        reward.setText(String.format("+ %.0f %s", offer.getVirtual_currency_value(), offer.getVirtual_currency()));
        reward.setTextColor(IxtarelSdk.getInstance().getmPrimaryColor());
        // resize and centerCrop scale the image to 128 by 128 pixels before it is set, cropping
        // the longer side.
        Picasso.get().load(offer.getImg_url()).resize(128, 128).centerCrop()
                .into((ImageView) holder.itemView.findViewById(R.id.offer_item_image));
        // The listener is replaced on every bind, so a recycled row reports the offer now bound to
        // it.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemClick(offer);
            }
        });
    }
}
