/*
 * Binds surveys from a list to rows showing the title, a reward tinted with the SDK's primary
 * colour and the length in minutes, and passes a tapped survey to the listener. onBindViewHolder
 * only forwards to bindModel, which works on any MyViewHolder whose view has the three survey item
 * ids. The list is held by reference, so changes the caller makes to it appear only after the
 * adapter is notified.
 */
package com.ixtarel.sdk.features.surveysOfferWall;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtarel.sdk.IxtarelSdk;
import com.ixtarel.sdk.entities.IxtarelSurvey;
import com.ixtarel.ixtarel_app.R;

import java.util.ArrayList;

/**
 * Survey rows (title, reward, length); tapping one reports it to the listener. bindModel also
 * fills rows that are not in a RecyclerView.
 */
public class SurveysAdapter extends RecyclerView.Adapter<SurveysAdapter.MyViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(IxtarelSurvey survey);
    }

    /**
     * The same list the caller passed in, not a copy.
     */
    private final ArrayList<IxtarelSurvey> mSurveys;
    private final OnItemClickListener mListener;

    public SurveysAdapter(ArrayList<IxtarelSurvey> surveys, OnItemClickListener listener) {
        this.mSurveys = surveys;
        this.mListener = listener;
    }

    @Override
    public int getItemCount() {
        return mSurveys.size();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.surveys_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // position indexes the list directly, so it has to stay below getItemCount.
        bindModel(holder, mSurveys.get(position));
    }

    public void bindModel(MyViewHolder holder, final IxtarelSurvey survey) {
        holder.title.setText(survey.getTitle());
        // A value of 25 with currency points gives "+ 25 points"; the format uses the default
        // locale.
        holder.reward.setText(String.format("+ %.0f %s", survey.getVirtual_currency_value(), survey.getVirtual_currency()));
        holder.reward.setTextColor(IxtarelSdk.getInstance().getmPrimaryColor());
        // The int length is inserted into ixtarel_survey_minutes, so a missing length shows as 0.
        holder.loi.setText(holder.itemView.getContext().getString(R.string.ixtarel_survey_minutes, survey.getLoi()));
        // Set on every bind, so a recycled row reports the survey most recently bound to it.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onItemClick(survey);
            }
        });
    }

    /**
     * Public, so code outside this package can build one from a surveys_list_item view and pass it
     * to bindModel.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView reward;
        final TextView loi;

        public MyViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.survey_item_title);
            reward = itemView.findViewById(R.id.survey_item_reward);
            loi = itemView.findViewById(R.id.survey_item_loi);
        }
    }
}
