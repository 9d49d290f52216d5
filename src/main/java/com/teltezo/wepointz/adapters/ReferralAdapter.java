/*
 * Feeds a RecyclerView with one row per UserReferral, showing name, membership date and profile
 * photo, followed by a single load-more footer row. As in the history adapters, the footer
 * occupies index size and getItemCount adds one slot for it. Clicking the footer's button swaps it
 * for a progress bar and calls the LoadMoreClickListener. Profile photos are loaded asynchronously
 * with Picasso into each row's ImageView.
 */
package com.teltezo.wepointz.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.wepointz.R;
import com.teltezo.wepointz.listeners.LoadMoreClickListener;
import com.teltezo.wepointz.models.UserReferral;
import com.teltezo.wepointz.utilities.DateCalendar;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ReferralAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
  /**
   * These ids are numbered the other way round from the history adapters. This is harmless because
   * only TYPE_ITEM is tested when creating holders, and any other type becomes a footer.
   */
  private static final int TYPE_FOOTER = 1;
  private static final int TYPE_ITEM = 2;
  public View view;
  private Context mContext;
  private LoadMoreClickListener loadMoreClickListener;
  /**
   * The caller's list reference is kept as given; size and get calls always read its current
   * contents.
   */
  private List<UserReferral> userReferralList;
  private int totalItems;

  public ReferralAdapter(Context context, LoadMoreClickListener loadMoreClickListener, List<UserReferral> userReferralList, int totalItems) {
    this.mContext = context;
    this.loadMoreClickListener = loadMoreClickListener;
    this.userReferralList = userReferralList;
    this.totalItems = totalItems;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if(viewType == TYPE_ITEM) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewgroup_referral, parent, false);
      return new ItemViewHolder(view);
    } else {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_load_more, parent, false);
      return new FooterViewHolder(view);
    }
  }

  /**
   * Index size is the footer; for an empty list index 0 is the footer and the only slot.
   */
  @Override
  public int getItemViewType(int position) {
    if (position == userReferralList.size()) {
      return TYPE_FOOTER;
    } else {
      return TYPE_ITEM;
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    if(holder instanceof ItemViewHolder) {
      ItemViewHolder itemHolder = (ItemViewHolder) holder;
      itemHolder.textViewName.setText(userReferralList.get(position).getName());
      itemHolder.textViewDateMember.setText(DateCalendar.convertMillisToDateFormat(userReferralList.get(position).getDateMember(), "MMM dd, yyyy hh:mm aa"));

      // Picasso shows the default avatar while loading and when the load fails. The catch handles
      // exceptions thrown while building or starting the request by setting the same avatar
      // directly, so the row never keeps a recycled photo in that case.
      try {
        Picasso.get()
            .load((userReferralList.get(position).getPhotoUri()))
            .placeholder(R.mipmap.avatar_default)
            .error(R.mipmap.avatar_default)
            .into(itemHolder.imageViewProfilePic);
      } catch(Exception e) {
        itemHolder.imageViewProfilePic.setImageResource(R.mipmap.avatar_default);
      }
    } else if(holder instanceof FooterViewHolder){
      final FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
      // Hidden for an empty list or when the footer position, which is the loaded count, equals
      // totalItems. For example, with totalItems 12, 12 loaded hides the button.
      footerViewHolder.buttonLoadMore.setVisibility(((position == 0) || (position == totalItems)) ? View.GONE: View.VISIBLE);
      // Rebinding clears any spinner left over from an earlier click.
      footerViewHolder.progressBar.setVisibility(View.GONE);
      footerViewHolder.buttonLoadMore.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
          footerViewHolder.progressBar.setVisibility(View.VISIBLE);
          footerViewHolder.buttonLoadMore.setVisibility(View.GONE);
          loadMoreClickListener.onLoadMoreClick();
        }
      });
    }
  }

  /**
   * A null list gives no rows, an empty list gives only the footer, and n referrals give n + 1
   * rows.
   */
  @Override
  public int getItemCount() {
    if (userReferralList == null) {
      return 0;
    } else if (userReferralList.size() == 0) {
      return 1;
    } else {
      return (userReferralList.size() + 1);
    }
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView)
  {
    super.onAttachedToRecyclerView(recyclerView);
  }

  /**
   * Caches the name, membership date and photo views once per row, so binding does no lookups.
   */
  public static class ItemViewHolder extends RecyclerView.ViewHolder {
    TextView textViewName;
    TextView textViewDateMember;
    ImageView imageViewProfilePic;

    ItemViewHolder(View itemView) {
      super(itemView);
      textViewName = itemView.findViewById(R.id.viewgroup_referral_name);
      textViewDateMember = itemView.findViewById(R.id.viewgroup_referral_date_member);
      imageViewProfilePic = itemView.findViewById(R.id.viewgroup_referral_profile_pic);
    }
  }

  public static class FooterViewHolder extends RecyclerView.ViewHolder {
    TextView buttonLoadMore;
    ProgressBar progressBar;
    FooterViewHolder(View itemView) {
      super(itemView);
      buttonLoadMore = itemView.findViewById(R.id.footer_load_more_button_load_more);
      progressBar = itemView.findViewById(R.id.footer_load_more_progressbar);
    }
  }

}
