/*
 * Runs the points redemption screen, where a user trades points for a payout in one of four modes
 * ("paypal", "gcash", "maya", "load") and browses earlier payouts page by page. Flags from the
 * launching intent, together with a live database flag, decide which sections and buttons are
 * visible. An amount button stores its point cost in pointsEquivalent and opens a RedeemDialog; on
 * completion redeemPayment checks the balance once, asks for confirmation and calls the matching
 * sendPaymentRequest method, which writes a request node and starts a once-a-second poll. The poll
 * ends when the userPayments listener registered at startup sets paymentSuccessful, or after 15
 * checks. Separately, getTotalItems, getStartDate and getPaymentHistory fill the history list in
 * pages ordered by the negated create date. onDestroy detaches every database listener.
 */
package com.teltezo.wepointz;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.wepointz.adapters.PaymentHistoryAdapter;
import com.teltezo.wepointz.dialogs.ConfirmationDialog;
import com.teltezo.wepointz.dialogs.InfoDialog;
import com.teltezo.wepointz.dialogs.PleaseWaitDialog;
import com.teltezo.wepointz.dialogs.RedeemDialog;
import com.teltezo.wepointz.listeners.DialogDismissListener;
import com.teltezo.wepointz.listeners.LoadMoreClickListener;
import com.teltezo.wepointz.listeners.RedeemDialogListener;
import com.teltezo.wepointz.models.PaymentHistory;
import com.teltezo.wepointz.utilities.DialogUtils;
import com.teltezo.wepointz.utilities.GlobalVariables;
import com.teltezo.wepointz.utilities.StringUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements LoadMoreClickListener so the payment history list can ask for its next page.
 * onLoadMoreClick reuses getPaymentHistory with the start key left behind by the previous page.
 */
public class RedeemActivity extends AppCompatActivity implements LoadMoreClickListener {

    /**
     * Points per one unit of a "paypal" amount. A choice of 2 costs 2 * 10000 = 20,000 points, and
     * dividing back gives the 2 that the dialog and messages show.
     */
    private static final int USD_CONVERSION = 10000;
    /**
     * Points per one unit of a "gcash", "maya" or "load" amount, so 100 units cost 100 * 250 =
     * 25,000 points. Every button uses a whole multiple of a rate, so the integer divisions back
     * to an amount lose nothing.
     */
    private static final int PHP_CONVERSION = 250;
    /**
     * Rows per history page. getPaymentHistory asks for LIMIT + 1 = 21 rows and uses the 21st row
     * only as the start key of the next page.
     */
    private static final int LIMIT = 20;

    /**
     * Root reference of the realtime database. Every query and write below is built from its
     * children: userMembership, userPayments and the four paymentRequest nodes.
     */
    private DatabaseReference mFirebaseDatabase;
    private FirebaseDatabase mFirebaseInstance;

    /**
     * Sections and amount buttons from the layout. The availability flags show or hide the three
     * lower sections, and the two disable flags hide the smallest "load" and "paypal" buttons.
     */
    private LinearLayout linearLayoutGCash, linearLayoutMaya, linearLayoutLoad,
            buttonPaypal2Usd, buttonPaypal5Usd, buttonPaypal10Usd, buttonPaypal20Usd, buttonPaypal25Usd,
            buttonGCash100Php, buttonGCash250Php, buttonGCash500Php,
            buttonMaya50Php, buttonMaya100Php, buttonMaya250Php, buttonMaya500Php,
            buttonLoad20Php, buttonLoad50Php, buttonLoad100Php, buttonLoad250Php, buttonLoad500Php;
    private TextView textViewStep1Message, textViewSpecialMessage;
    private RelativeLayout relativeLayoutLoading;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    /**
     * Integer flags read from the launching intent, where 1 means on and a missing extra gives 0.
     * pointsEquivalent instead holds the point cost of the last amount clicked. It carries that
     * cost from the click into the asynchronous balance check and on into the request write.
     */
    private int disableLoad20, disablePaypal2, paymentProcess, pointsEquivalent, isMayaAvailable, isGCashAvailable, isLoadAvailable;
    /**
     * userId keys every database path used here. paymentMessage is shown in the special message
     * view only when it is not blank.
     */
    private String userId, paymentMessage;
    /**
     * Set to true by the userPayments listener and read by the polling timers. Each send method
     * resets it to false just before writing, so an earlier delivery is not taken as the answer to
     * the new request.
     */
    private boolean paymentSuccessful;

    /**
     * The listeners and their queries are kept in fields so that onDestroy can detach them. The
     * membership and userPayments listeners stay attached until then and would otherwise keep
     * firing against this activity.
     */
    private ValueEventListener userMembershipListener, checkBalanceListener, userPaymentListener, totalItemsListener, startDateListener, paymentHistoryListener;
    /**
     * Shared busy dialog. The send methods replace it with a new instance, and the timers dismiss
     * whichever instance this field holds when they finish.
     */
    private PleaseWaitDialog pleaseWaitDialog;

    private SharedPreferences prefs;

    /**
     * getTotalItems builds the adapter over paymentHistoryList. getPaymentHistory appends to that
     * same list and then notifies the adapter, so rows accumulate across pages.
     */
    private PaymentHistoryAdapter paymentAdapter;
    private List<PaymentHistory> paymentHistoryList;

    /**
     * reversedCreateDate of the first row of the next page, or 0 when the last fetch returned no
     * extra row.
     */
    private long nextStartDate;
    private Query userMembershipQuery, checkBalanceQuery, userPaymentQuery, totalItemsQuery, startDateQuery, paymentHistoryQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must run before setContentView, because a window feature cannot be requested once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_redeem);

        // Starts false, so no poll can report success until the userPayments listener has
        // delivered.
        paymentSuccessful = false;

        linearLayoutGCash = findViewById(R.id.activity_redeem_linearlayout_gcash);
        linearLayoutMaya = findViewById(R.id.activity_redeem_linearlayout_maya);
        linearLayoutLoad = findViewById(R.id.activity_redeem_linearlayout_load);
        textViewStep1Message = findViewById(R.id.activity_redeem_step_1_message);
        textViewSpecialMessage = findViewById(R.id.activity_redeem_special_message);
        buttonPaypal2Usd = findViewById(R.id.activity_redeem_linearlayout_paypal_2usd);
        buttonPaypal5Usd = findViewById(R.id.activity_redeem_linearlayout_paypal_5usd);
        buttonPaypal10Usd = findViewById(R.id.activity_redeem_linearlayout_paypal_10usd);
        buttonPaypal20Usd = findViewById(R.id.activity_redeem_linearlayout_paypal_20usd);
        buttonPaypal25Usd = findViewById(R.id.activity_redeem_linearlayout_paypal_25usd);
        buttonGCash100Php = findViewById(R.id.activity_redeem_linearlayout_gcash_100php);
        buttonGCash250Php = findViewById(R.id.activity_redeem_linearlayout_gcash_250php);
        buttonGCash500Php = findViewById(R.id.activity_redeem_linearlayout_gcash_500php);
        buttonMaya50Php = findViewById(R.id.activity_redeem_linearlayout_maya_50php);
        buttonMaya100Php = findViewById(R.id.activity_redeem_linearlayout_maya_100php);
        buttonMaya250Php = findViewById(R.id.activity_redeem_linearlayout_maya_250php);
        buttonMaya500Php = findViewById(R.id.activity_redeem_linearlayout_maya_500php);
        buttonLoad20Php = findViewById(R.id.activity_redeem_linearlayout_load_20php);
        buttonLoad50Php = findViewById(R.id.activity_redeem_linearlayout_load_50php);
        buttonLoad100Php = findViewById(R.id.activity_redeem_linearlayout_load_100php);
        buttonLoad250Php = findViewById(R.id.activity_redeem_linearlayout_load_250php);
        buttonLoad500Php = findViewById(R.id.activity_redeem_linearlayout_load_500php);
        relativeLayoutLoading = findViewById(R.id.activity_redeem_relativelayout_loading);
        recyclerView =  findViewById(R.id.activity_redeem_recyclerview);
        progressBar =  findViewById(R.id.activity_redeem_progressbar);

        // initialize works on the views found above, setting their visibility and click handlers
        // directly.
        initialize();
    }

    private void initialize() {

        // Private preferences file named after the app. The send methods store the last entered
        // account details here.
        prefs = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);

        mFirebaseInstance = FirebaseDatabase.getInstance();
        mFirebaseDatabase = mFirebaseInstance.getReference();

        relativeLayoutLoading.setVisibility(View.VISIBLE);
        // Created once and handed to the adapter later, so every page is appended to this one list
        // instance.
        paymentHistoryList =  new ArrayList<>();
        recyclerView.setVisibility(View.GONE);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Each missing key falls back to 0 or to an empty string. With 0 the optional sections
        // stay hidden and both disable-able buttons stay visible.
        if (extras != null) {
            userId = extras.getString("userId", "");
            disableLoad20 = extras.getInt("disableLoad20", 0);
            disablePaypal2 = extras.getInt("disablePaypal2", 0);
            paymentProcess = extras.getInt("paymentProcess", 0);
            isGCashAvailable = extras.getInt("isGCashAvailable2", 0);
            isMayaAvailable = extras.getInt("isMayaAvailable", 0);
            isLoadAvailable = extras.getInt("isLoadAvailable", 0);
            paymentMessage = extras.getString("paymentMessage", "");
        }
        relativeLayoutLoading.setVisibility(View.GONE);

        // paymentProcess is the day count taken from the intent. Without that extra the message
        // reads 0 days.
        textViewStep1Message.setText("1. Please wait up to " + paymentProcess + " business days to process your request. Saturdays, Sundays, and holidays are not included.");
        // Because of the trim, a message made only of spaces counts as absent and hides the view.
        if (!paymentMessage.trim().isEmpty()) {
            textViewSpecialMessage.setText(paymentMessage);
        } else {
            textViewSpecialMessage.setVisibility(View.GONE);
        }

        pleaseWaitDialog = new PleaseWaitDialog(this);

        // A section shows only when both values are 1. All three sections depend on
        // GlobalVariables.isGCashAvailable together with their own intent flag, and the membership
        // listener reapplies the same rule whenever the global flag changes.
        linearLayoutGCash.setVisibility((GlobalVariables.isGCashAvailable == 1 && this.isGCashAvailable == 1) ? View.VISIBLE : View.GONE);
        linearLayoutMaya.setVisibility((GlobalVariables.isGCashAvailable == 1 && this.isMayaAvailable == 1) ? View.VISIBLE : View.GONE);
        linearLayoutLoad.setVisibility((GlobalVariables.isGCashAvailable == 1 && this.isLoadAvailable == 1) ? View.VISIBLE : View.GONE);

        // No amount is chosen yet; every click handler sets this before opening its dialog.
        pointsEquivalent = 0;
        // A flag of exactly 1 hides the smallest amount of its mode; any other value keeps the
        // button visible.
        buttonLoad20Php.setVisibility(disableLoad20 == 1 ? View.GONE : View.VISIBLE);
        buttonPaypal2Usd.setVisibility(disablePaypal2 == 1 ? View.GONE : View.VISIBLE);

        // Three independent reads start here. Their callbacks arrive later on the main thread,
        // after initialize has finished attaching the click handlers below.
        checkGCashAvailability(userId);
        // The first delivery of this listener reports the current data and so sets
        // paymentSuccessful as well; the reset in each send method discards that.
        triggerUserPaymentChanges(userId);
        // Counts the history entries first, then loads the first page if any exist.
        getTotalItems(userId);

        // Every amount button follows the same pattern. It stores the point cost in the shared
        // field, opens a RedeemDialog with the mode, the cost and the amount, and passes the
        // entered details to redeemPayment only when the dialog reports completion. Here the cost
        // is 2 * 10000 = 20,000 points for an amount of 2.
        buttonPaypal2Usd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pointsEquivalent = 2 * USD_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(RedeemActivity.this, "paypal", pointsEquivalent, (pointsEquivalent / USD_CONVERSION), new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean completed, String name, String accountNumber, String mobileNumber, String paypalEmailAddress) {
                        // A dismissal without completion does nothing, so no balance check and no
                        // write happen.
                        if (completed) {
                            // All four entered fields are forwarded. redeemPayment uses only the
                            // ones its mode needs, which for "paypal" is the email address.
                            redeemPayment("paypal", name, accountNumber, mobileNumber, paypalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(RedeemActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        // 5 * 10000 = 50,000 points for an amount of 5.
        buttonPaypal5Usd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pointsEquivalent = 5 * USD_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(RedeemActivity.this, "paypal", pointsEquivalent, (pointsEquivalent / USD_CONVERSION), new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean completed, String name, String accountNumber, String mobileNumber, String paypalEmailAddress) {
                        if (completed) {
                            redeemPayment("paypal", name, accountNumber, mobileNumber, paypalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(RedeemActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        // 10 units cost 100,000 points.
        buttonPaypal10Usd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pointsEquivalent = 10 * USD_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(RedeemActivity.this, "paypal", pointsEquivalent, (pointsEquivalent / USD_CONVERSION), new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean completed, String name, String accountNumber, String mobileNumber, String paypalEmailAddress) {
                        if (completed) {
                            redeemPayment("paypal", name, accountNumber, mobileNumber, paypalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(RedeemActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        // 20 units cost 200,000 points, and the division gives 20 back.
        buttonPaypal20Usd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pointsEquivalent = 20 * USD_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(RedeemActivity.this, "paypal", pointsEquivalent, (pointsEquivalent / USD_CONVERSION), new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean completed, String name, String accountNumber, String mobileNumber, String paypalEmailAddress) {
                        if (completed) {
                            redeemPayment("paypal", name, accountNumber, mobileNumber, paypalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(RedeemActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        // 25 units cost 250,000 points, the largest "paypal" cost.
        buttonPaypal25Usd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pointsEquivalent = 25 * USD_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(RedeemActivity.this, "paypal", pointsEquivalent, (pointsEquivalent / USD_CONVERSION), new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean completed, String name, String accountNumber, String mobileNumber, String paypalEmailAddress) {
                        if (completed) {
                            redeemPayment("paypal", name, accountNumber, mobileNumber, paypalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(RedeemActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        // The "gcash" buttons use the 250 rate, so 100 units cost 25,000 points. The mode string
        // given to RedeemDialog and to redeemPayment must match, because redeemPayment chooses
        // both the message and the request node from it.
        buttonGCash100Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pointsEquivalent = 100 * PHP_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(RedeemActivity.this, "gcash", pointsEquivalent, (pointsEquivalent / PHP_CONVERSION), new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean completed, String name, String accountNumber, String mobileNumber, String paypalEmailAddress) {
                        if (completed) {
                            // For this mode the name and account number are what matter; the other
                            // fields are passed along unused.
                            redeemPayment("gcash", name, accountNumber, mobileNumber, paypalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(RedeemActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        // 250 units cost 62,500 points.
        buttonGCash250Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pointsEquivalent = 250 * PHP_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(RedeemActivity.this, "gcash", pointsEquivalent, (pointsEquivalent / PHP_CONVERSION), new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean completed, String name, String accountNumber, String mobileNumber, String paypalEmailAddress) {
                        if (completed) {
                            redeemPayment("gcash", name, accountNumber, mobileNumber, paypalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(RedeemActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        // 500 units cost 125,000 points.
        buttonGCash500Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pointsEquivalent = 500 * PHP_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(RedeemActivity.this, "gcash", pointsEquivalent, (pointsEquivalent / PHP_CONVERSION), new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean completed, String name, String accountNumber, String mobileNumber, String paypalEmailAddress) {
                        if (completed) {
                            redeemPayment("gcash", name, accountNumber, mobileNumber, paypalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(RedeemActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        // The "maya" buttons share the 250 rate, so 50 units cost 12,500 points.
        buttonMaya50Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pointsEquivalent = 50 * PHP_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(RedeemActivity.this, "maya", pointsEquivalent, (pointsEquivalent / PHP_CONVERSION), new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean completed, String name, String accountNumber, String mobileNumber, String paypalEmailAddress) {
                        if (completed) {
                            redeemPayment("maya", name, accountNumber, mobileNumber, paypalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(RedeemActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        // 100 units cost 25,000 points, the same as the matching "gcash" button.
        buttonMaya100Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pointsEquivalent = 100 * PHP_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(RedeemActivity.this, "maya", pointsEquivalent, (pointsEquivalent / PHP_CONVERSION), new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean completed, String name, String accountNumber, String mobileNumber, String paypalEmailAddress) {
                        if (completed) {
                            redeemPayment("maya", name, accountNumber, mobileNumber, paypalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(RedeemActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        // 250 units cost 62,500 points.
        buttonMaya250Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pointsEquivalent = 250 * PHP_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(RedeemActivity.this, "maya", pointsEquivalent, (pointsEquivalent / PHP_CONVERSION), new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean completed, String name, String accountNumber, String mobileNumber, String paypalEmailAddress) {
                        if (completed) {
                            redeemPayment("maya", name, accountNumber, mobileNumber, paypalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(RedeemActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        // 500 units cost 125,000 points.
        buttonMaya500Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pointsEquivalent = 500 * PHP_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(RedeemActivity.this, "maya", pointsEquivalent, (pointsEquivalent / PHP_CONVERSION), new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean completed, String name, String accountNumber, String mobileNumber, String paypalEmailAddress) {
                        if (completed) {
                            redeemPayment("maya", name, accountNumber, mobileNumber, paypalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(RedeemActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        // The "load" buttons also use the 250 rate, so this one costs 20 * 250 = 5,000 points, and
        // disableLoad20 can hide it. Only the mobile number reaches the request for this mode.
        buttonLoad20Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pointsEquivalent = 20 * PHP_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(RedeemActivity.this, "load", pointsEquivalent, (pointsEquivalent / PHP_CONVERSION), new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean completed, String name, String accountNumber, String mobileNumber, String paypalEmailAddress) {
                        if (completed) {
                            redeemPayment("load", name, accountNumber, mobileNumber, paypalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(RedeemActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        // 50 units cost 12,500 points.
        buttonLoad50Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pointsEquivalent = 50 * PHP_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(RedeemActivity.this, "load", pointsEquivalent, (pointsEquivalent / PHP_CONVERSION), new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean completed, String name, String accountNumber, String mobileNumber, String paypalEmailAddress) {
                        if (completed) {
                            redeemPayment("load", name, accountNumber, mobileNumber, paypalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(RedeemActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        // 100 units cost 25,000 points.
        buttonLoad100Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pointsEquivalent = 100 * PHP_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(RedeemActivity.this, "load", pointsEquivalent, (pointsEquivalent / PHP_CONVERSION), new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean completed, String name, String accountNumber, String mobileNumber, String paypalEmailAddress) {
                        if (completed) {
                            redeemPayment("load", name, accountNumber, mobileNumber, paypalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(RedeemActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        // 250 units cost 62,500 points.
        buttonLoad250Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pointsEquivalent = 250 * PHP_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(RedeemActivity.this, "load", pointsEquivalent, (pointsEquivalent / PHP_CONVERSION), new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean completed, String name, String accountNumber, String mobileNumber, String paypalEmailAddress) {
                        if (completed) {
                            redeemPayment("load", name, accountNumber, mobileNumber, paypalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(RedeemActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

        // 500 units cost 125,000 points, the largest cost shared by the PHP-rate buttons.
        buttonLoad500Php.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pointsEquivalent = 500 * PHP_CONVERSION;
                RedeemDialog redeemDialog = new RedeemDialog(RedeemActivity.this, "load", pointsEquivalent, (pointsEquivalent / PHP_CONVERSION), new RedeemDialogListener() {
                    @Override
                    public void onDismiss(boolean completed, String name, String accountNumber, String mobileNumber, String paypalEmailAddress) {
                        if (completed) {
                            redeemPayment("load", name, accountNumber, mobileNumber, paypalEmailAddress);
                        }
                    }
                });

                new DialogUtils().resizeDialog(RedeemActivity.this, redeemDialog);
                redeemDialog.show();
            }
        });

    }

    /**
     * Keeps a live listener on the user's isGCashAvailable value. Each delivery, including the
     * first, copies the value into GlobalVariables and reapplies the visibility of the three
     * sections.
     */
    private void checkGCashAvailability(String userId) {

        userMembershipQuery = mFirebaseDatabase.child("userMembership").child(userId).child("isGCashAvailable");
        userMembershipListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                int isGCashAvailable;
                try {
                    // A missing value becomes the string "null" through String.valueOf and fails
                    // to parse, so it counts as 0 and hides all three sections.
                    isGCashAvailable = Integer.parseInt(String.valueOf(dataSnapshot.getValue()));
                } catch (NumberFormatException e) {
                    isGCashAvailable = 0;
                }

                // This is static shared state, so other screens reading GlobalVariables see the
                // value last delivered here.
                GlobalVariables.isGCashAvailable = isGCashAvailable;
                linearLayoutGCash.setVisibility((GlobalVariables.isGCashAvailable == 1 && RedeemActivity.this.isGCashAvailable == 1) ? View.VISIBLE : View.GONE);
                linearLayoutMaya.setVisibility((GlobalVariables.isGCashAvailable == 1 && RedeemActivity.this.isMayaAvailable == 1) ? View.VISIBLE : View.GONE);
                linearLayoutLoad.setVisibility((GlobalVariables.isGCashAvailable == 1 && RedeemActivity.this.isLoadAvailable == 1) ? View.VISIBLE : View.GONE);
            }

            // A cancelled read leaves both the global flag and the current visibility unchanged.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        userMembershipQuery.addValueEventListener(userMembershipListener);
    }

    /**
     * Checks the balance once, then asks for confirmation before anything is written. The mode
     * string selects the message and, on confirmation, the send method. The cost comes from
     * pointsEquivalent as it stands when each callback runs.
     */
    private void redeemPayment(final String modeOfPayment, final String name, final String gCashAccountNumber, final String mobileNumber, final String paypalEmailAddress) {

        // Shown until the single read returns; both callbacks dismiss it.
        pleaseWaitDialog.show();

        // Reads the whole membership node of the user, although only its balance child is used.
        checkBalanceQuery = mFirebaseDatabase.child("userMembership").child(userId);
        checkBalanceListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                int balance;
                try {
                    // A missing or non-integer balance counts as 0, which fails the check for any
                    // button because every cost is positive.
                    balance = Integer.parseInt(String.valueOf(dataSnapshot.child("balance").getValue()));
                } catch (NumberFormatException e) {
                    balance = 0;
                }

                new DialogUtils().dismissDialog(pleaseWaitDialog);

                // For example, a "gcash" 100 choice costs 25,000 points. A balance of 25,000
                // passes, while 24,999 leads to the info dialog.
                if (balance >= pointsEquivalent) {
                    String message;
                    // Any mode not named in a case, in practice "load", falls to the default
                    // message, which shows the mobile number.
                    switch (modeOfPayment) {
                        case "paypal":
                            // The amount shown is the cost divided back by the rate, for example
                            // 50,000 / 10000 = 5.
                            message = "You are requesting to redeem $" + StringUtils.formatStr((pointsEquivalent / USD_CONVERSION), "#,###") + " PayPal (" + paypalEmailAddress + "). Continue?";
                            break;
                        case "maya":
                            // The "maya" and "gcash" messages show the entered name together with
                            // the account number, which arrives in the gCashAccountNumber
                            // parameter for both modes.
                            message = "You are requesting to redeem Php" + StringUtils.formatStr((pointsEquivalent / PHP_CONVERSION), "#,###") + " Maya (" + name + "/" + gCashAccountNumber + "). Continue?";
                            break;
                        case "gcash":
                            message = "You are requesting to redeem Php" + StringUtils.formatStr((pointsEquivalent / PHP_CONVERSION), "#,###") + " GCash (" + name + "/" + gCashAccountNumber + "). Continue?";
                            break;
                        default:
                            message = "You are requesting to redeem Php" + StringUtils.formatStr((pointsEquivalent / PHP_CONVERSION), "#,###") + " prepaid load (" + mobileNumber + "). Continue?";
                            break;
                    }

                    // The confirmation callback compares the mode again with equals. Anything
                    // other than the three named modes goes to the load request.
                    ConfirmationDialog confirmationDialog = new ConfirmationDialog(RedeemActivity.this, message, true, new DialogDismissListener() {
                        @Override
                        public void onDismiss(boolean success) {
                            if (success) {
                                if (modeOfPayment.equals("paypal")) {
                                    sendPaymentRequestPaypal(userId, pointsEquivalent, paypalEmailAddress);
                                } else if (modeOfPayment.equals("gcash")) {
                                    sendPaymentRequestGCash(userId, pointsEquivalent, gCashAccountNumber, name);
                                } else if (modeOfPayment.equals("maya")) {
                                    sendPaymentRequestMaya(userId, pointsEquivalent, gCashAccountNumber, name);
                                } else {
                                    sendPaymentRequestLoad(userId, pointsEquivalent, mobileNumber);
                                }
                            }
                        }
                    });
                    // 90 percent of the screen width, so a 1080 px wide screen gives 972 px; the
                    // height wraps the content.
                    int width = (int)(getResources().getDisplayMetrics().widthPixels*0.90);
                    confirmationDialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
                    confirmationDialog.show();
                } else {
                    // The requirement is printed in points, not in the payout unit.
                    showInfoDialog("You need at least " + StringUtils.formatStr(pointsEquivalent, "#,###") + " points to redeem.");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On a cancelled read the busy dialog closes and no request is sent.
                new DialogUtils().dismissDialog(pleaseWaitDialog);
                Toast.makeText(RedeemActivity.this, "Oops! Something went wrong!", Toast.LENGTH_LONG).show();
            }
        };
        // Single-value read: the callback runs once, and the listener is not called again
        // afterwards.
        checkBalanceQuery.addListenerForSingleValueEvent(checkBalanceListener);
    }

    /**
     * Saves the email, replaces the user's pending "paypal" request with one for the chosen
     * points, and starts polling for confirmation once the write is acknowledged.
     */
    private void sendPaymentRequestPaypal(String userId, int points, String paypalEmailAddress) {

        // apply stores the preference asynchronously, and the value is kept even if the request
        // write later fails.
        prefs.edit().putString("paypalEmailAddress", paypalEmailAddress).apply();

        // Reset before the write, so only a userPayments delivery arriving after this point ends
        // the poll with success.
        paymentSuccessful = false;
        // A fresh dialog is created for each request; the earlier one was already dismissed in the
        // balance callback.
        pleaseWaitDialog = new PleaseWaitDialog(this);
        pleaseWaitDialog.show();

        // Deletes every earlier request of this user first, so after both writes only the new
        // points key remains, for example paymentRequestPaypal/<userId>/50000/paypalEmailAddress.
        mFirebaseDatabase.child("paymentRequestPaypal").child(userId).removeValue();
        mFirebaseDatabase
                .child("paymentRequestPaypal")
                .child(userId)
                .child(String.valueOf(points))
                .child("paypalEmailAddress")
                .setValue(paypalEmailAddress, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        // Polling starts only after the server acknowledges the write. A failed
                        // write closes the dialog and shows a toast instead.
                        if (databaseError == null) {
                            checkUserPaymentChangesPaypal(0);
                        } else {
                            new DialogUtils().dismissDialog(pleaseWaitDialog);
                            Toast.makeText(RedeemActivity.this, "Oops! Something went wrong!", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Each call arms a one second timer whose onFinish checks the flag and, if it is not yet set,
     * calls this method again with tries + 1. Checks run for tries 0 to 14, so success is reported
     * after 1 to 15 seconds; the timer for tries 15 reports failure after about 16 seconds.
     */
    private void checkUserPaymentChangesPaypal(final int tries) {

        // Only onFinish matters. A 1000 ms total with a 1000 ms interval gives one finish per
        // call.
        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {

                if (tries < 15) {
                    if (paymentSuccessful) {
                        new DialogUtils().dismissDialog(pleaseWaitDialog);
                        showInfoDialog("Success! You should receive your payment within " + paymentProcess + " business days.");
                        // Cleared so that a later poll does not reuse this success.
                        paymentSuccessful = false;
                    } else {
                        checkUserPaymentChangesPaypal(tries + 1);
                    }
                } else {
                    // Giving up only ends the wait on this screen; the request node written
                    // earlier stays in place.
                    new DialogUtils().dismissDialog(pleaseWaitDialog);
                    showInfoDialog("Something went wrong. Please try again.");
                }
            }
        }.start();
    }

    /**
     * Follows the same flow as the "paypal" request, but the node stores the account number as a
     * key with the name beneath it.
     */
    private void sendPaymentRequestGCash(String userId, int points, String gCashAccountNumber, String name) {

        // Name and number are saved before the write, each through its own edit.
        prefs.edit().putString("gcashAccountName", name).apply();
        prefs.edit().putString("gcashAccountNumber", gCashAccountNumber).apply();

        // Wait for the payment listener to report a change.
        // Once there are changes, tell user that he will receive his payment soon.
        paymentSuccessful = false;
        pleaseWaitDialog = new PleaseWaitDialog(this);
        pleaseWaitDialog.show();

        // Clears earlier "gcash" requests of this user so that only one amount remains, for
        // example paymentRequestGCash/<userId>/25000/<account number>/name. Because the account
        // number becomes a path key, it must not contain characters that the database rejects in
        // keys.
        mFirebaseDatabase.child("paymentRequestGCash").child(userId).removeValue();
        mFirebaseDatabase
                .child("paymentRequestGCash")
                .child(userId)
                .child(String.valueOf(points))
                .child(gCashAccountNumber)
                .child("name")
                .setValue(name, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        // Same acknowledgement rule as the "paypal" path: polling begins only
                        // after a successful write.
                        if (databaseError == null) {
                            checkUserPaymentChangesGCash(0);
                        } else {
                            new DialogUtils().dismissDialog(pleaseWaitDialog);
                            Toast.makeText(RedeemActivity.this, "Oops! Something went wrong!", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Same poll as for "paypal": up to 15 one-second checks of paymentSuccessful, then a failure
     * message.
     */
    private void checkUserPaymentChangesGCash(final int tries) {

        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {

                if (tries < 15) {
                    if (paymentSuccessful) {
                        new DialogUtils().dismissDialog(pleaseWaitDialog);
                        showInfoDialog("Success! You should receive your payment within " + paymentProcess + " business days.");
                        paymentSuccessful = false;
                    } else {
                        checkUserPaymentChangesGCash(tries + 1);
                    }
                } else {
                    new DialogUtils().dismissDialog(pleaseWaitDialog);
                    showInfoDialog("Something went wrong. Please try again.");
                }
            }
        }.start();
    }

    /**
     * "maya" requests follow the "gcash" layout under paymentRequestMaya. They save the details
     * under their own preference keys, so the "gcash" values are not overwritten.
     */
    private void sendPaymentRequestMaya(String userId, int points, String gCashAccountNumber, String name) {

        prefs.edit().putString("mayaAccountName", name).apply();
        prefs.edit().putString("mayaAccountNumber", gCashAccountNumber).apply();

        paymentSuccessful = false;
        pleaseWaitDialog = new PleaseWaitDialog(this);
        pleaseWaitDialog.show();

        // For example, a 12,500 point choice ends up at paymentRequestMaya/<userId>/12500/<account
        // number>/name.
        mFirebaseDatabase.child("paymentRequestMaya").child(userId).removeValue();
        mFirebaseDatabase
                .child("paymentRequestMaya")
                .child(userId)
                .child(String.valueOf(points))
                .child(gCashAccountNumber)
                .child("name")
                .setValue(name, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if (databaseError == null) {
                            checkUserPaymentChangesMaya(0);
                        } else {
                            new DialogUtils().dismissDialog(pleaseWaitDialog);
                            Toast.makeText(RedeemActivity.this, "Oops! Something went wrong!", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Waits for the "maya" request through chained timers. Each recursive call holds its own tries
     * count, and the pleaseWaitDialog field is shared by all of them.
     */
    private void checkUserPaymentChangesMaya(final int tries) {

        // Poll once a second until the payment listener reports a change, up to 15 tries.
        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {

                if (tries < 15) {
                    if (paymentSuccessful) {
                        new DialogUtils().dismissDialog(pleaseWaitDialog);
                        showInfoDialog("Success! You should receive your payment within " + paymentProcess + " business days.");
                        paymentSuccessful = false;
                    } else {
                        checkUserPaymentChangesMaya(tries + 1);
                    }
                } else {
                    new DialogUtils().dismissDialog(pleaseWaitDialog);
                    showInfoDialog("Something went wrong. Please try again.");
                }
            }
        }.start();
    }

    /**
     * "load" requests store only the mobile number, under
     * paymentRequestLoad/<userId>/<points>/mobileNumber; the smallest choice uses 5000 as the
     * points key.
     */
    private void sendPaymentRequestLoad(String userId, int points, String mobileNumber) {

        prefs.edit().putString("mobileNumber", mobileNumber).apply();

        paymentSuccessful = false;
        pleaseWaitDialog = new PleaseWaitDialog(this);
        pleaseWaitDialog.show();

        // Removes the user's earlier "load" request before the new one is written.
        mFirebaseDatabase.child("paymentRequestLoad").child(userId).removeValue();
        mFirebaseDatabase
                .child("paymentRequestLoad")
                .child(userId)
                .child(String.valueOf(points))
                .child("mobileNumber")
                .setValue(mobileNumber, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if (databaseError == null) {
                            checkUserPaymentChangesLoad(0);
                        } else {
                            new DialogUtils().dismissDialog(pleaseWaitDialog);
                            Toast.makeText(RedeemActivity.this, "Oops! Something went wrong!", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Same 15-try poll as the other modes. Any userPayments delivery seen during the wait counts
     * as success for this request.
     */
    private void checkUserPaymentChangesLoad(final int tries) {

        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {

                if (tries < 15) {
                    if (paymentSuccessful) {
                        new DialogUtils().dismissDialog(pleaseWaitDialog);
                        showInfoDialog("Success! You should receive your payment within " + paymentProcess + " business days.");
                        paymentSuccessful = false;
                    } else {
                        checkUserPaymentChangesLoad(tries + 1);
                    }
                } else {
                    new DialogUtils().dismissDialog(pleaseWaitDialog);
                    showInfoDialog("Something went wrong. Please try again.");
                }
            }
        }.start();
    }

    /**
     * Listens to the last child of userPayments for this user. Every delivery sets
     * paymentSuccessful, whether it reports a new payment, an edit of that last entry or the
     * initial snapshot. The polls then read the flag as the answer to the latest request.
     */
    private void triggerUserPaymentChanges(String userId) {

        // limitToLast(1) in the default key order, so either a new child after the current last
        // one or a change to that last one causes a new delivery.
        userPaymentQuery = mFirebaseDatabase.child("userPayments").child(userId).limitToLast(1);
        userPaymentListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                paymentSuccessful = true;
            }

            // A cancelled listener leaves the flag untouched, so any running poll ends by timing
            // out.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        userPaymentQuery.addValueEventListener(userPaymentListener);
    }

    /**
     * The info dialog is given no dismiss listener, so closing it triggers nothing further.
     */
    private void showInfoDialog(String message) {
        InfoDialog infoDialog = new InfoDialog(RedeemActivity.this, message, true, null);
        new DialogUtils().resizeDialog(RedeemActivity.this, infoDialog);
        infoDialog.show();
    }

    /**
     * Reads all of the user's payments once to count them and to backfill the sort key. It then
     * builds the adapter and, when entries exist, asks for the newest start key.
     */
    private void getTotalItems(String userId) {

        totalItemsQuery = mFirebaseDatabase.child("userPayments").child(userId);
        totalItemsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for (DataSnapshot payment : dataSnapshot.getChildren()) {

                    long createDate;
                    try {
                        // A missing or unparseable value becomes 0; the same holds for
                        // reversedCreateDate below.
                        createDate = Long.parseLong(String.valueOf(payment.child("createDate").getValue()));
                    } catch (NumberFormatException e) {
                        createDate = 0;
                    }

                    long reversedCreateDate;
                    try {
                        reversedCreateDate = Long.parseLong(String.valueOf(payment.child("reversedCreateDate").getValue()));
                    } catch (NumberFormatException e) {
                        reversedCreateDate = 0;
                    }

                    // If there is no reversed create date, create it. We need this for sort operation.
                    if (reversedCreateDate == 0) {
                        // Writes the negated createDate, so 1500 becomes -1500, and ascending
                        // order on reversedCreateDate lists larger createDate values first. An
                        // entry without a createDate gets 0 written and keeps showing 0 on later
                        // reads.
                        mFirebaseDatabase.child("userPayments").child(userId).child(payment.getKey()).child("reversedCreateDate").setValue(createDate * -1L);
                    }
                }

                // The count covers every child, including those whose key was just backfilled.
                int totalItems = (int) dataSnapshot.getChildrenCount();

                // The adapter receives the shared list, which is still empty here, along with the
                // total count. Since this is a single-value read, the adapter and layout manager
                // are set once per screen.
                paymentAdapter = new PaymentHistoryAdapter(RedeemActivity.this, RedeemActivity.this, userId, paymentHistoryList, totalItems);
                LinearLayoutManager layoutManager = new LinearLayoutManager(RedeemActivity.this);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(paymentAdapter);
                recyclerView.setVisibility(View.VISIBLE);

                // If there are no items,
                // hide progress bar.
                if (totalItems == 0) {
                    progressBar.setVisibility(View.GONE);
                }
                // After getting the list of items,
                // Get the start date of load more items.
                else {
                    getStartDate();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // The list stays hidden after a cancelled read, because only onDataChange makes
                // the RecyclerView visible.
                progressBar.setVisibility(View.GONE);
            }
        };
        totalItemsQuery.addListenerForSingleValueEvent(totalItemsListener);
    }

    /**
     * Finds the smallest reversedCreateDate, which belongs to the entry with the largest
     * createDate, and uses it as the start key of the first page.
     */
    private void getStartDate() {

        startDateQuery = mFirebaseDatabase.child("userPayments").child(userId).orderByChild("reversedCreateDate").limitToFirst(1);
        startDateListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Reset so that an empty result leaves the key at 0.
                nextStartDate = 0;

                for (DataSnapshot item : dataSnapshot.getChildren()) {

                    // If the key parses as "null" or fails to parse, the exception is swallowed
                    // and no page is requested.
                    try {
                        nextStartDate = Long.parseLong(String.valueOf(item.child("reversedCreateDate").getValue()));
                        // limitToFirst(1) returns at most one child, so at most one page request
                        // starts from here.
                        getPaymentHistory(userId, LIMIT, nextStartDate);
                    } catch (NumberFormatException|NullPointerException e) {
                    }
                }
            }

            // On a cancelled read no page is requested; only the progress bar is removed.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressBar.setVisibility(View.GONE);
            }
        };
        startDateQuery.addListenerForSingleValueEvent(startDateListener);
    }

    /**
     * Fetches one page of up to limit rows starting at startDate in reversedCreateDate order, plus
     * one extra row whose key becomes nextStartDate. With 45 entries and LIMIT 20, the first call
     * adds rows 1 to 20 and keeps the key of row 21. The next call adds rows 21 to 40 and keeps
     * the key of row 41, and the third adds 5 rows and leaves nextStartDate at 0.
     */
    private void getPaymentHistory(final String userId, final int limit, long startDate) {

        // startAt is inclusive, so the extra row of the previous page becomes the first row of
        // this one.
        paymentHistoryQuery = mFirebaseDatabase.child("userPayments").child(userId).orderByChild("reversedCreateDate").startAt(startDate).limitToFirst(limit + 1);
        paymentHistoryListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Counts the rows as they come in order, so the limit + 1 position identifies the
                // extra row.
                int incr = 0;
                for (DataSnapshot item : dataSnapshot.getChildren()) {

                    incr++;

                    // The extra item only marks where the next page starts.
                    if (incr == limit + 1) {
                        try {
                            // If the extra row's key fails to parse, nextStartDate keeps the 0 set
                            // by the row before it.
                            nextStartDate = Long.parseLong(String.valueOf(item.child("reversedCreateDate").getValue()));
                        } catch (NumberFormatException e) {
                        }

                        continue;
                    }

                    // Cleared on every regular row, so the key stays non-zero only when an extra
                    // row comes last.
                    nextStartDate = 0;

                    PaymentHistory paymentHistory = new PaymentHistory();

                    long createDate;
                    try {
                        createDate = Long.parseLong(String.valueOf(item.child("createDate").getValue()));
                    } catch (NumberFormatException e) {
                        createDate = 0;
                    }

                    double amountRequested;
                    try {
                        // The amount is parsed as a double, so decimal values stored in the node
                        // are kept.
                        amountRequested = Double.parseDouble(String.valueOf(item.child("amount").getValue()));
                    } catch (NumberFormatException e) {
                        amountRequested = 0;
                    }

                    int status;
                    try {
                        // status and isAudited default to 0 when missing or not integers.
                        status = Integer.parseInt(String.valueOf(item.child("status").getValue()));
                    } catch (NumberFormatException e) {
                        status = 0;
                    }

                    int isAudited;
                    try {
                        isAudited = Integer.parseInt(String.valueOf(item.child("isAudited").getValue()));
                    } catch (NumberFormatException e) {
                        isAudited = 0;
                    }

                    // Missing text children become the literal string "null" through
                    // String.valueOf rather than an empty value.
                    paymentHistory.setRemarks(String.valueOf(item.child("remarks").getValue()));
                    paymentHistory.setStatus(status);
                    paymentHistory.setIsAudited(isAudited);
                    paymentHistory.setAmountRequested(amountRequested);
                    paymentHistory.setCreateDate(createDate);
                    paymentHistory.setKey(item.getKey());
                    paymentHistory.setPaypalEmailAddress(String.valueOf(item.child("paypalEmailAddress").getValue()));
                    paymentHistory.setModeOfPayment(String.valueOf(item.child("modeOfPayment").getValue()));
                    paymentHistory.setName(String.valueOf(item.child("name").getValue()));
                    paymentHistory.setMobileNumber(String.valueOf(item.child("mobileNumber").getValue()));

                    // Appended to the list the adapter already holds, so earlier pages remain and
                    // this page follows them.
                    paymentHistoryList.add(paymentHistory);
                }

                // The progress bar is hidden after the first page arrives and stays hidden for
                // later pages.
                progressBar.setVisibility(View.GONE);
                // A full refresh of the list, run once per page.
                paymentAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On failure the list keeps what it already had; the refresh still runs so the
                // adapter matches the list.
                progressBar.setVisibility(View.GONE);
                paymentAdapter.notifyDataSetChanged();
            }
        };
        paymentHistoryQuery.addListenerForSingleValueEvent(paymentHistoryListener);
    }

    @Override
    public void onDestroy() {
        // Each listener is only non-null once its query has been assigned in the same method, so
        // removeEventListener always has a target. Removing a single-value listener whose read is
        // still pending stops its callback from touching this activity's views after destruction.
        super.onDestroy();

        if (checkBalanceListener != null) {
            checkBalanceQuery.removeEventListener(checkBalanceListener);
        }

        if (userPaymentListener != null) {
            // Stops the persistent userPayments listener, which otherwise keeps setting
            // paymentSuccessful after the screen is gone.
            userPaymentQuery.removeEventListener(userPaymentListener);
        }

        if (totalItemsListener != null) {
            totalItemsQuery.removeEventListener(totalItemsListener);
        }

        if (startDateListener != null) {
            startDateQuery.removeEventListener(startDateListener);
        }

        if (paymentHistoryListener != null) {
            paymentHistoryQuery.removeEventListener(paymentHistoryListener);
        }

        if (userMembershipListener != null) {
            // Stops the persistent membership listener, which otherwise keeps writing
            // GlobalVariables and changing this activity's views.
            userMembershipQuery.removeEventListener(userMembershipListener);
        }
    }

    /**
     * Requests the next page from the key left by the last fetch. When that key is 0, startAt(0)
     * lies above every negated positive date, so only entries whose key is 0 or higher come back.
     */
    @Override
    public void onLoadMoreClick() {
        getPaymentHistory(userId, LIMIT, nextStartDate);
    }
}
