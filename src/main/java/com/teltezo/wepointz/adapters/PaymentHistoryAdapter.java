/*
 * Feeds a RecyclerView with one row per PaymentHistory request, followed by a single load-more
 * footer row, using the same footer-at-index-size scheme as the earning list. Each item row draws
 * a three-step tracker (reviewing, processing, success). Its icons, connecting lines and labels
 * are chosen from the entry's status and isAudited values. The row then fills in the remarks, the
 * amount with a currency prefix, the account details, the payout-method logo and the date. The
 * footer hides its button once the loaded count equals totalItems; when clicked, it shows a
 * progress bar and calls the LoadMoreClickListener.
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
import com.teltezo.wepointz.models.PaymentHistory;
import com.teltezo.wepointz.utilities.DateCalendar;
import com.teltezo.wepointz.utilities.StringUtils;

import java.util.List;

public class PaymentHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
  private static final int TYPE_ITEM = 1;
  private static final int TYPE_FOOTER = 2;
  public View view;
  /**
   * The caller's list reference is stored as given; getItemCount, getItemViewType and
   * onBindViewHolder all read it at call time.
   */
  private List<PaymentHistory> paymentHistoryList;
  private LoadMoreClickListener loadMoreClickListener;
  private String userId;
  /**
   * Number of requests available in total, compared against the footer position to decide whether
   * more can be loaded.
   */
  private int totalItems;
  private Context mContext;

  public PaymentHistoryAdapter(LoadMoreClickListener loadMoreClickListener, Context context, String userId, List<PaymentHistory> paymentHistoryList, int totalItems) {
    this.paymentHistoryList = paymentHistoryList;
    this.userId = userId;
    this.totalItems = totalItems;
    this.mContext = context;
    this.loadMoreClickListener = loadMoreClickListener;
  }

  /**
   * Any view type other than TYPE_ITEM inflates the footer layout.
   */
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == TYPE_ITEM) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewgroup_payment_history, parent, false);
      return new ItemViewHolder(view);
    } else {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_load_more, parent, false);
      return new FooterViewHolder(view);
    }
  }

  /**
   * Index size, one past the last request, is the footer; for an empty list that makes index 0 the
   * footer and the only slot.
   */
  @Override
  public int getItemViewType(int position) {
    if (position == paymentHistoryList.size()) {
      return TYPE_FOOTER;
    } else {
      return TYPE_ITEM;
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    if (holder instanceof ItemViewHolder) {
      ItemViewHolder itemHolder = (ItemViewHolder) holder;
      // These two values alone choose the tracker state below; the remaining fields only affect
      // text, logo and date.
      int status = paymentHistoryList.get(position).getStatus();
      int isAudited = paymentHistoryList.get(position).getIsAudited();

      itemHolder.textViewRemarks.setText(paymentHistoryList.get(position).getRemarks());

      // Status -1 with isAudited 0: only the reviewing step is shown as ongoing and labelled,
      // while processing and success stay pending with their labels hidden.
      if (status == -1 && isAudited == 0) {
        itemHolder.imageViewReviewing.setImageResource(R.drawable.ic_review_ongoing);
        // The connector lines are ImageViews filled with a color resource rather than a drawable.
        itemHolder.imageViewReviewingLineEnd.setImageResource(R.color.line_pending);
        itemHolder.textViewReviewing.setVisibility(View.VISIBLE);
        itemHolder.imageViewProcessing.setImageResource(R.drawable.ic_process_pending);
        itemHolder.imageViewProcessingLineStart.setImageResource(R.color.line_pending);
        itemHolder.imageViewProcessingLineEnd.setImageResource(R.color.line_pending);
        itemHolder.textViewProcessing.setVisibility(View.GONE);
        itemHolder.imageViewSuccess.setImageResource(R.drawable.ic_success_pending);
        itemHolder.imageViewSuccessLineStart.setImageResource(R.color.line_pending);
        itemHolder.textViewSuccess.setVisibility(View.GONE);
      } else if (status == -1 && isAudited == 1) {
        itemHolder.imageViewReviewing.setImageResource(R.drawable.ic_review_done);
        itemHolder.imageViewReviewingLineEnd.setImageResource(R.color.line_ongoing);
        itemHolder.textViewReviewing.setVisibility(View.GONE);
        itemHolder.imageViewProcessing.setImageResource(R.drawable.ic_process_ongoing);
        itemHolder.imageViewProcessingLineStart.setImageResource(R.color.line_ongoing);
        itemHolder.imageViewProcessingLineEnd.setImageResource(R.color.line_pending);
        itemHolder.textViewProcessing.setVisibility(View.VISIBLE);
        itemHolder.imageViewSuccess.setImageResource(R.drawable.ic_success_pending);
        itemHolder.imageViewSuccessLineStart.setImageResource(R.color.line_pending);
        itemHolder.textViewSuccess.setVisibility(View.GONE);
      } else if (status == 1) {
        itemHolder.imageViewReviewing.setImageResource(R.drawable.ic_review_done);
        itemHolder.imageViewReviewingLineEnd.setImageResource(R.color.line_done);
        itemHolder.textViewReviewing.setVisibility(View.GONE);
        itemHolder.imageViewProcessing.setImageResource(R.drawable.ic_process_done);
        itemHolder.imageViewProcessingLineStart.setImageResource(R.color.line_done);
        itemHolder.imageViewProcessingLineEnd.setImageResource(R.color.line_done);
        itemHolder.textViewProcessing.setVisibility(View.GONE);
        itemHolder.imageViewSuccess.setImageResource(R.drawable.ic_success_done);
        itemHolder.imageViewSuccessLineStart.setImageResource(R.color.line_done);
        itemHolder.textViewSuccess.setText("Success");
        itemHolder.textViewSuccess.setVisibility(View.VISIBLE);
      } else if (status == 0) {
        itemHolder.imageViewReviewing.setImageResource(R.drawable.ic_review_failed);
        itemHolder.imageViewReviewingLineEnd.setImageResource(R.color.line_failed);
        itemHolder.textViewReviewing.setVisibility(View.GONE);
        itemHolder.imageViewProcessing.setImageResource(R.drawable.ic_process_failed);
        itemHolder.imageViewProcessingLineStart.setImageResource(R.color.line_failed);
        itemHolder.imageViewProcessingLineEnd.setImageResource(R.color.line_failed);
        itemHolder.textViewProcessing.setVisibility(View.GONE);
        itemHolder.imageViewSuccess.setImageResource(R.drawable.ic_success_failed);
        itemHolder.imageViewSuccessLineStart.setImageResource(R.color.line_failed);
        itemHolder.textViewSuccess.setText("Failed");
        itemHolder.textViewSuccess.setVisibility(View.VISIBLE);
      } else {
        itemHolder.imageViewReviewing.setImageResource(R.drawable.ic_review_ongoing);
        itemHolder.imageViewReviewingLineEnd.setImageResource(R.color.line_pending);
        itemHolder.textViewReviewing.setVisibility(View.VISIBLE);
        itemHolder.imageViewProcessing.setImageResource(R.drawable.ic_process_pending);
        itemHolder.imageViewProcessingLineStart.setImageResource(R.color.line_pending);
        itemHolder.imageViewProcessingLineEnd.setImageResource(R.color.line_pending);
        itemHolder.textViewProcessing.setVisibility(View.GONE);
        itemHolder.imageViewSuccess.setImageResource(R.drawable.ic_success_pending);
        itemHolder.imageViewSuccessLineStart.setImageResource(R.color.line_pending);
        itemHolder.textViewSuccess.setVisibility(View.GONE);
      }

      // The payout method picks the account text, currency prefix, logo and logo backdrop. For
      // gcash and maya the row shows name/mobile number and a Php amount. For paypal it shows the
      // email address and a dollar amount. Any other value shows only the mobile number with the
      // load logo. Only maya uses the black circle. getModeOfPayment must be non-null because
      // equals is called on it.
      if (paymentHistoryList.get(position).getModeOfPayment().equals("gcash")) {
        itemHolder.textViewPaymentDetails.setText(paymentHistoryList.get(position).getName() + "/" + paymentHistoryList.get(position).getMobileNumber());
        itemHolder.textViewAmount.setText("Php" + StringUtils.convertAmountToString(paymentHistoryList.get(position).getAmountRequested()));
        itemHolder.imageViewMode.setImageResource(R.mipmap.gcash);
        itemHolder.imageViewMOPBg.setImageResource(R.drawable.white_circle);
      } else if (paymentHistoryList.get(position).getModeOfPayment().equals("maya")) {
        itemHolder.textViewPaymentDetails.setText(paymentHistoryList.get(position).getName() + "/" + paymentHistoryList.get(position).getMobileNumber());
        itemHolder.textViewAmount.setText("Php" + StringUtils.convertAmountToString(paymentHistoryList.get(position).getAmountRequested()));
        itemHolder.imageViewMode.setImageResource(R.mipmap.maya);
        itemHolder.imageViewMOPBg.setImageResource(R.drawable.black_circle);
      } else if (paymentHistoryList.get(position).getModeOfPayment().equals("paypal")) {
        itemHolder.textViewAmount.setText("$" + StringUtils.convertAmountToString(paymentHistoryList.get(position).getAmountRequested()));
        itemHolder.textViewPaymentDetails.setText(paymentHistoryList.get(position).getPaypalEmailAddress());
        itemHolder.imageViewMode.setImageResource(R.mipmap.paypal);
        itemHolder.imageViewMOPBg.setImageResource(R.drawable.white_circle);
      } else {
        itemHolder.textViewAmount.setText("Php" + StringUtils.convertAmountToString(paymentHistoryList.get(position).getAmountRequested()));
        itemHolder.textViewPaymentDetails.setText(paymentHistoryList.get(position).getMobileNumber());
        itemHolder.imageViewMode.setImageResource(R.mipmap.load);
        itemHolder.imageViewMOPBg.setImageResource(R.drawable.white_circle);
      }

      // Set after the method branches, so every request shows its creation date in this pattern,
      // whichever method it used.
      itemHolder.textViewDate.setText(DateCalendar.convertMillisToDateFormat(paymentHistoryList.get(position).getCreateDate(), "MMM dd, yyyy hh:mm aa"));

    } else if (holder instanceof FooterViewHolder) {
      final FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
      // Hidden for an empty list or when the footer position equals totalItems exactly. For
      // example, with totalItems 30, 10 loaded shows the button and 30 loaded hides it.
      footerViewHolder.buttonLoadMore.setVisibility((position == 0 || position == totalItems) ? View.GONE : View.VISIBLE);
      // Rebinding clears any spinner left from an earlier click.
      footerViewHolder.progressBar.setVisibility(View.GONE);
      // The button is hidden before the listener is called, so it cannot trigger a second load
      // while this footer is showing.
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
   * A null list gives no rows, an empty list gives only the footer, and n requests give n + 1
   * rows, for example 10 requests report 11.
   */
  @Override
  public int getItemCount() {
    if (paymentHistoryList == null) {
      return 0;
    } else if (paymentHistoryList.size() == 0) {
      return 1;
    } else {
      return (paymentHistoryList.size() + 1);
    }
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView)
  {
    super.onAttachedToRecyclerView(recyclerView);
  }

  /**
   * Caches the row's text fields, the payout logo with its backdrop, and the ten views of the
   * status tracker, each looked up once at creation.
   */
  public static class ItemViewHolder extends RecyclerView.ViewHolder {
    TextView textViewRemarks;
    TextView textViewAmount;
    TextView textViewDate;
    TextView textViewPaymentDetails;
    ImageView imageViewMode;
    ImageView imageViewMOPBg;
    TextView textViewReviewing;
    ImageView imageViewReviewing;
    ImageView imageViewReviewingLineEnd;
    TextView textViewProcessing;
    ImageView imageViewProcessing;
    ImageView imageViewProcessingLineStart;
    ImageView imageViewProcessingLineEnd;
    TextView textViewSuccess;
    ImageView imageViewSuccess;
    ImageView imageViewSuccessLineStart;

    ItemViewHolder(View itemView) {
      super(itemView);
      textViewRemarks = itemView.findViewById(R.id.viewgroup_payment_history_remarks);
      textViewAmount = itemView.findViewById(R.id.viewgroup_payment_history_amount);
      textViewDate = itemView.findViewById(R.id.viewgroup_payment_history_date);
      textViewPaymentDetails = itemView.findViewById(R.id.viewgroup_payment_history_account);
      imageViewMode = itemView.findViewById(R.id.viewgroup_payment_history_imageview_mode);
      imageViewMOPBg = itemView.findViewById(R.id.viewgroup_payment_history_imageview_mop_bg);
      textViewReviewing = itemView.findViewById(R.id.viewgroup_payment_history_textview_reviewing_label);
      imageViewReviewing = itemView.findViewById(R.id.viewgroup_payment_history_imageview_reviewing);
      imageViewReviewingLineEnd = itemView.findViewById(R.id.viewgroup_payment_history_imageview_reviewing_line_end);
      textViewProcessing = itemView.findViewById(R.id.viewgroup_payment_history_textview_processing_label);
      imageViewProcessing = itemView.findViewById(R.id.viewgroup_payment_history_imageview_processing);
      imageViewProcessingLineStart = itemView.findViewById(R.id.viewgroup_payment_history_imageview_processing_line_start);
      imageViewProcessingLineEnd = itemView.findViewById(R.id.viewgroup_payment_history_imageview_processing_line_end);
      textViewSuccess = itemView.findViewById(R.id.viewgroup_payment_history_textview_success_label);
      imageViewSuccess = itemView.findViewById(R.id.viewgroup_payment_history_imageview_success);
      imageViewSuccessLineStart = itemView.findViewById(R.id.viewgroup_payment_history_imageview_success_line_start);
    }
  }

  /**
   * buttonLoadMore is a TextView used as a button; both views come from the shared
   * footer_load_more layout.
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
