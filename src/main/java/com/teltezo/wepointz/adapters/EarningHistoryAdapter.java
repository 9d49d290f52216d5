/*
 * Feeds a RecyclerView with one row per EarningHistory entry, followed by a single load-more
 * footer row. getItemCount adds one slot past the list, and getItemViewType marks only the slot at
 * index size as the footer. onCreateViewHolder then inflates the matching layout. Item rows show
 * the date, the points, a log label, and an icon and background chosen from the entry's code. The
 * footer hides its button once the loaded count reaches totalItems; a click swaps the button for a
 * progress bar and then calls the LoadMoreClickListener.
 */
package com.teltezo.wepointz.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.wepointz.R;
import com.teltezo.wepointz.listeners.LoadMoreClickListener;
import com.teltezo.wepointz.models.EarningHistory;
import com.teltezo.wepointz.utilities.DateCalendar;
import com.teltezo.wepointz.utilities.StringUtils;

import java.util.List;

public class EarningHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
  /**
   * Only the difference between these ids matters: onCreateViewHolder tests for TYPE_ITEM and
   * treats any other type as the footer.
   */
  private static final int TYPE_ITEM = 1;
  private static final int TYPE_FOOTER = 2;
  public View view;
  private LoadMoreClickListener loadMoreClickListener;
  /**
   * The caller's list reference is kept as given, so later changes to it are seen by every size
   * and get call here.
   */
  private List<EarningHistory> earningHistoryList;
  /**
   * Number of entries available in total; the footer compares its own position, which equals the
   * loaded count, against this.
   */
  private int totalItems;
  private Context mContext;

  public EarningHistoryAdapter(LoadMoreClickListener loadMoreClickListener, Context context, List<EarningHistory> earningHistoryList, int totalItems) {
    this.loadMoreClickListener = loadMoreClickListener;
    this.earningHistoryList = earningHistoryList;
    this.totalItems = totalItems;
    this.mContext = context;
  }

  /**
   * The footer sits at index size, one past the last entry. With an empty list that is index 0, so
   * the only slot is the footer.
   */
  @Override
  public int getItemViewType(int position) {
    if (position == earningHistoryList.size()) {
      return TYPE_FOOTER;
    } else {
      return TYPE_ITEM;
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == TYPE_ITEM) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewgroup_earning_history, parent, false);
      return new ItemViewHolder(view);
    } else {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_load_more, parent, false);
      return new FooterViewHolder(view);
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    if (holder instanceof ItemViewHolder) {
      ItemViewHolder itemHolder = (ItemViewHolder) holder;
      int points = earningHistoryList.get(position).getPoints();
      String log = earningHistoryList.get(position).getLog();
      String code = earningHistoryList.get(position).getCode();

      // Archived-points rows show no date, but the text is still cleared so a recycled row does
      // not keep the previous entry's date. log must be non-null because equals and contains are
      // called on it.
      if (log.equals("Archived Points")) {
        itemHolder.textViewCreateDate.setText("");
      } else {
        itemHolder.textViewCreateDate.setText(DateCalendar.convertMillisToDateFormat(earningHistoryList.get(position).getCreateDate(), "MMM dd, yyyy hh:mm aa"));
      }

      itemHolder.textViewPoints.setText(StringUtils.formatStr(points, "#,###"));

      // Space Shooter logs are matched by substring and replaced with a fixed label, so any extra
      // text in the stored log is not shown; other logs are shown unchanged.
      if (log.contains("Winner of Space Shooter")) {
        itemHolder.textViewLog.setText("Winner of Space Shooter");
      } else if (log.contains("points for playing Space Shooter")) {
        itemHolder.textViewLog.setText("Consolation for playing Space Shooter");
      } else {
        itemHolder.textViewLog.setText(log);
      }

      // Each branch sets both the icon and the background, so a recycled row never keeps an
      // earlier look. Only payment rows get the red box, and unmatched codes get the generic icon.
      // code must be non-null.
      if (code.equals("ads")) { // ads
        itemHolder.imageViewIcon.setImageResource(R.drawable.ic_task_completed);
        itemHolder.linearLayoutPoints.setBackground(mContext.getDrawable(R.drawable.light_blue_box));
      } else if (code.equals("share reward")) { // share
        itemHolder.imageViewIcon.setImageResource(R.drawable.ic_commission);
        itemHolder.linearLayoutPoints.setBackground(mContext.getDrawable(R.drawable.light_blue_box));
      } else if (code.equals("winner")) { // Space Shooter
        itemHolder.imageViewIcon.setImageResource(R.drawable.ic_winner);
        itemHolder.linearLayoutPoints.setBackground(mContext.getDrawable(R.drawable.light_blue_box));
      } else if (code.equals("archived points")) { // Points Archive
        itemHolder.imageViewIcon.setImageResource(R.drawable.ic_archive);
        itemHolder.linearLayoutPoints.setBackground(mContext.getDrawable(R.drawable.light_blue_box));
      } else if (code.equals("referral_reward")) { // Referral Reward
        itemHolder.imageViewIcon.setImageResource(R.drawable.ic_referral_reward);
        itemHolder.linearLayoutPoints.setBackground(mContext.getDrawable(R.drawable.light_blue_box));
      } else if (code.equals("enter_code")) { // Enter Code
        itemHolder.imageViewIcon.setImageResource(R.drawable.ic_invitation);
        itemHolder.linearLayoutPoints.setBackground(mContext.getDrawable(R.drawable.light_blue_box));
      } else if (code.equals("payment")) { // payment
        itemHolder.imageViewIcon.setImageResource(R.drawable.ic_payment);
        itemHolder.linearLayoutPoints.setBackground(mContext.getDrawable(R.drawable.red_box));
      }else {
        itemHolder.imageViewIcon.setImageResource(R.drawable.ic_others);
        itemHolder.linearLayoutPoints.setBackground(mContext.getDrawable(R.drawable.light_blue_box));
      }
    } else if (holder instanceof FooterViewHolder) {
      final FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
      // Hidden for an empty list (position 0) or when everything is loaded. For example, with
      // totalItems 45, a footer at position 20 shows the button, and one at position 45 hides it.
      footerViewHolder.buttonLoadMore.setVisibility((position == 0 || position >= totalItems) ? View.GONE : View.VISIBLE);
      // Rebinding resets the spinner, so one left over from an earlier click disappears when the
      // footer is bound again.
      footerViewHolder.progressBar.setVisibility(View.GONE);
      // The button is hidden before the listener runs, so it cannot be clicked again while this
      // footer is showing.
      footerViewHolder.buttonLoadMore.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          footerViewHolder.progressBar.setVisibility(View.VISIBLE);
          footerViewHolder.buttonLoadMore.setVisibility(View.GONE);
          loadMoreClickListener.onLoadMoreClick();
        }
      });
    }
  }

  /**
   * One extra slot holds the footer. A null list yields no rows, an empty list yields only the
   * footer, and 20 entries yield 21.
   */
  @Override
  public int getItemCount() {
    if (earningHistoryList == null) {
      return 0;
    } else if (earningHistoryList.size() == 0) {
      return 1;
    } else {
      return (earningHistoryList.size() + 1);
    }
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView)
  {
    super.onAttachedToRecyclerView(recyclerView);
  }

  /**
   * Looks up the row's child views once, at creation, so binding does not search the view tree
   * each time.
   */
  public static class ItemViewHolder extends RecyclerView.ViewHolder {
    TextView textViewCreateDate;
    TextView textViewLog;
    TextView textViewPoints;
    LinearLayout linearLayoutPoints;
    ImageView imageViewIcon;

    ItemViewHolder(View itemView) {
      super(itemView);
      textViewCreateDate = itemView.findViewById(R.id.viewgroup_earning_history_date);
      textViewLog = itemView.findViewById(R.id.viewgroup_earning_history_log);
      textViewPoints = itemView.findViewById(R.id.viewgroup_earning_history_textview_points);
      linearLayoutPoints = itemView.findViewById(R.id.viewgroup_earning_history_linearlayout_points);
      imageViewIcon = itemView.findViewById(R.id.viewgroup_earning_history_icon);
    }
  }

  /**
   * buttonLoadMore is a TextView used as a button; both views come from the footer_load_more
   * layout shared by all three adapters.
   */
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
