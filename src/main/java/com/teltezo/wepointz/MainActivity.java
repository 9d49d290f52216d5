/*
 * Hosts the bottom-navigation screen with its home, share and profile destinations. It copies the
 * launch Intent's extras into fields, then into three activity-scoped view models that the
 * fragments read. During start-up it reads the user's membership record once and, when it is
 * flagged as not eligible, shows a warning whose dismissal ends the process. It also initializes
 * AppLovin for the user and runs an app-check chain: a "requestHash" callable, a Play Integrity
 * token bound to that hash, then a "validateToken" callable. A ConnectivityReceiver built for the
 * user is registered in onResume and unregistered in onPause.
 */
package com.teltezo.wepointz;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.teltezo.wepointz.dialogs.InfoDialog;
import com.teltezo.wepointz.listeners.ConnectivityReceiver;
import com.teltezo.wepointz.listeners.DialogDismissListener;
import com.teltezo.wepointz.models.HomeVariables;
import com.teltezo.wepointz.models.ProfileVariables;
import com.teltezo.wepointz.models.ShareVariables;
import com.teltezo.wepointz.utilities.DialogUtils;
import com.teltezo.wepointz.utilities.GlobalVariables;
import com.teltezo.wepointz.viewmodels.HomeViewModel;
import com.teltezo.wepointz.viewmodels.ProfileViewModel;
import com.teltezo.wepointz.viewmodels.ShareViewModel;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference mFirebaseDatabase;
    private String userId;
    private boolean isNewUser;
    private String referralCode;
    private String displayName;
    private String photoUri;
    private String emailAddress;
    private int versionCode;
    private String appUrl;
    private int hasUpline;
    private int rewardUplinePoints;
    private int nonWinnerPoints;
    private int spaceShooterPrize;
    private int isHourlyTicketAvailable;
    private int isReferAndEarnAvailable;
    private int referAndEarnPoints;
    private int isGCashAvailable;
    private int isSpaceShooterAvailable;
    private int isTheoremReachAvailable;
    private int isAdgemAvailable;
    private int isAdflyAvailable;
    private int disableLoad20;
    private int disablePaypal2;
    private int paymentProcess;
    private int isMayaAvailable;
    private int isLoadAvailable;
    private int askForEmailUpdates;
    private String paymentMessage;
    private int pointsCount;
    private int balance;
    private int isFyberAvailable;
    private int isAdGateAvailable;
    private int hourlyTickets;
    /**
     * Kept with eligibilityListener so that onDestroy can detach the listener from the same query
     * it was added to.
     */
    private Query eligibilityQuery;
    private ValueEventListener eligibilityListener;
    private String emailOptInForm;
    private String emailOptInFormWW;
    private int referAndEarnAddPoints;
    private int referAndEarnFirstMinReq;
    /**
     * Must exist before checkEligibility runs, because the membership listener calls isShowing on
     * it and may dismiss it.
     */
    InfoDialog warningDialog;

    /**
     * Created in initialize, which onCreate calls, so it is set before the first onResume
     * registers it.
     */
    private ConnectivityReceiver connectivityReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BottomNavigationView navView = findViewById(R.id.activity_main_bottom_nav_view);
        // The three destinations are top level, so NavigationUI gives them no Up arrow. The action
        // bar is hidden just below, but this setup and the requireNonNull call both need the theme
        // to supply a support action bar.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_share, R.id.navigation_profile)
                .build();
        final NavController navController = Navigation.findNavController(this,
                R.id.activity_main_nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);

        // Remove the tint from our bottom navigation menu
        navView.setItemIconTintList(null);

        // Remove the action bar in this activity
        Objects.requireNonNull(getSupportActionBar()).hide();

        // Everything in initialize depends on the Intent extras, and it runs on every onCreate,
        // including after a configuration change.
        initialize();
    }

    private void initialize() {
        // Initialize the Firebase Database
        mFirebaseInstance = FirebaseDatabase.getInstance();

        // Get Firebase reference
        mFirebaseDatabase = mFirebaseInstance.getReference();

        // Per-key defaults apply only when a bundle exists. With no extras at all, every field
        // keeps its Java default (null strings, 0, false) and is passed on as is. For example,
        // hasUpline is 1 for a bundle that lacks the key, but 0 when there is no bundle.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userId = extras.getString("userId", "");
            appUrl = extras.getString("appUrl", "");
            referralCode = extras.getString("referralCode", "");
            photoUri = extras.getString("photoUri", "");
            displayName = extras.getString("displayName", "");
            emailAddress = extras.getString("emailAddress", "");
            versionCode = extras.getInt("versionCode", 0);
            hasUpline = extras.getInt("hasUpline", 1);
            rewardUplinePoints = extras.getInt("rewardUplinePoints", 0);
            nonWinnerPoints = extras.getInt("nonWinnerPoints", 0);
            spaceShooterPrize = extras.getInt("spaceShooterPrize", 0);

            isHourlyTicketAvailable = extras.getInt("isHourlyTicketAvailable", 0);
            hourlyTickets = extras.getInt("hourlyTickets", 0);

            disableLoad20 = extras.getInt("disableLoad20", 0);
            disablePaypal2 = extras.getInt("disablePaypal2", 0);
            isReferAndEarnAvailable = extras.getInt("isReferAndEarnAvailable", 0);
            referAndEarnPoints = extras.getInt("referAndEarnPoints", 0);
            // The "isGCashAvailable" extra goes to the static GlobalVariables field. The instance
            // field that HomeVariables receives is read from "isGCashAvailable2" instead, so the
            // two values can differ.
            GlobalVariables.isGCashAvailable = extras.getInt("isGCashAvailable", 0);
            isNewUser = extras.getBoolean("isNewUser", false);
            paymentProcess = extras.getInt("paymentProcess", 0);

            isSpaceShooterAvailable = extras.getInt("isSpaceShooterAvailable", 0);
            isTheoremReachAvailable = extras.getInt("isTheoremReachAvailable", 0);
            isAdgemAvailable = extras.getInt("isAdgemAvailable", 0);
            isAdflyAvailable = extras.getInt("isAdflyAvailable", 0);
            isFyberAvailable = extras.getInt("isFyberAvailable", 0);
            isAdGateAvailable = extras.getInt("isAdGateAvailable", 0);
            isGCashAvailable = extras.getInt("isGCashAvailable2", 0);
            isMayaAvailable = extras.getInt("isMayaAvailable", 0);
            isLoadAvailable = extras.getInt("isLoadAvailable", 0);
            paymentMessage = extras.getString("paymentMessage", "");
            // Read from the key "askForEmailUpdates2", not "askForEmailUpdates".
            askForEmailUpdates = extras.getInt("askForEmailUpdates2", 0);
            emailOptInForm = extras.getString("emailOptInForm", "");
            emailOptInFormWW = extras.getString("emailOptInFormWW", "");
            pointsCount = extras.getInt("pointsCount", 0);
            balance = extras.getInt("balance", 0);
            referAndEarnAddPoints = extras.getInt("referAndEarnAddPoints", 0);
            referAndEarnFirstMinReq = extras.getInt("referAndEarnFirstMinReq", 0);
        }

        // Save these variables in homeViewModel, so that they can be accessed by
        // the fragments of this activity
        HomeVariables homeVariables = new HomeVariables();
        homeVariables.setUserId(userId);
        homeVariables.setRewardUplinePoints(rewardUplinePoints);
        homeVariables.setNonWinnerPoints(nonWinnerPoints);
        homeVariables.setSpaceShooterPrize(spaceShooterPrize);

        homeVariables.setIsHourlyTicketAvailable(isHourlyTicketAvailable);
        homeVariables.setHourlyTickets(hourlyTickets);

        homeVariables.setDisplayName(displayName);
        homeVariables.setVersionCode(versionCode);
        homeVariables.setHasUpline(hasUpline);
        homeVariables.setPhotoUri(photoUri);
        homeVariables.setAppUrl(appUrl);
        homeVariables.setNewUser(isNewUser);
        homeVariables.setReferralCode(referralCode);
        homeVariables.setIsSpaceShooterAvailable(isSpaceShooterAvailable);
        homeVariables.setDisableLoad20(disableLoad20);
        homeVariables.setDisablePaypal2(disablePaypal2);
        homeVariables.setPaymentProcess(paymentProcess);
        homeVariables.setIsTheoremReachAvailable(isTheoremReachAvailable);
        homeVariables.setIsAdgemAvailable(isAdgemAvailable);
        homeVariables.setIsAdflyAvailable(isAdflyAvailable);
        homeVariables.setIsAdGateAvailable(isAdGateAvailable);
        homeVariables.setIsFyberAvailable(isFyberAvailable);
        homeVariables.setIsGCashAvailable(isGCashAvailable);
        homeVariables.setIsMayaAvailable(isMayaAvailable);
        homeVariables.setIsLoadAvailable(isLoadAvailable);
        homeVariables.setPaymentMessage(paymentMessage);
        homeVariables.setPointsCount(pointsCount);
        homeVariables.setBalance(balance);
        homeVariables.setAskForEmailUpdates(askForEmailUpdates);
        homeVariables.setEmailOptInForm(emailOptInForm);
        homeVariables.setEmailOptInFormWW(emailOptInFormWW);

        // ViewModelProvider(this) scopes the model to this activity, so fragments that ask for
        // HomeViewModel from their activity get this same instance. Because it survives
        // recreation, the setter here replaces the earlier values with freshly read extras.
        HomeViewModel homeViewModel =
                new ViewModelProvider(this).get(HomeViewModel.class);
        homeViewModel.setHomeVariables(homeVariables);

        // Save these variables in shareViewModel, so that they can be accessed by
        // the fragments of this activity
        ShareVariables shareVariables = new ShareVariables();
        shareVariables.setUserId(userId);
        shareVariables.setReferralCode(referralCode);
        shareVariables.setAppUrl(appUrl);
        shareVariables.setRewardUplinePoints(rewardUplinePoints);
        shareVariables.setIsReferAndEarnAvailable(isReferAndEarnAvailable);
        shareVariables.setReferAndEarnPoints(referAndEarnPoints);
        shareVariables.setReferAndEarnAddPoints(referAndEarnAddPoints);
        shareVariables.setReferAndEarnFirstMinReq(referAndEarnFirstMinReq);

        ShareViewModel shareViewModel =
                new ViewModelProvider(this).get(ShareViewModel.class);
        // Gets only the referral-related subset of the extras; the home model gets the rest.
        shareViewModel.setShareVariables(shareVariables);

        // Save these variables in profileViewModel, so that they can be accessed by
        // the fragments of this activity
        ProfileVariables profileVariables = new ProfileVariables();
        profileVariables.setName(displayName);
        profileVariables.setUserId(userId);
        profileVariables.setPhotoUri(photoUri);
        profileVariables.setAppUrl(appUrl);

        ProfileViewModel profileViewModel =
                new ViewModelProvider(this).get(ProfileViewModel.class);
        // The profile model holds just the identity fields: name, id, photo and app URL.
        profileViewModel.setProfileVariables(profileVariables);

        // The dismiss callback ignores isSuccess and calls System.exit(0), so any dismissal of
        // this warning ends the whole process.
        warningDialog = new InfoDialog(this,
                "Our system detects that you are using a VPN/Proxy. In order to use our service without having this issue, you may try to connect to other network and refrain from using a VPN/Proxy. Thank you!",
                false, new DialogDismissListener() {
            @Override
            public void onDismiss(boolean isSuccess) {
                System.exit(0);
            }
        });
        // Runs only after warningDialog is assigned, since the listener touches it.
        checkEligibility(userId);

        // The mediation provider and the user identifier are set on the SDK instance before
        // initializeSdk. The empty callback means nothing in this class waits for initialization
        // to finish.
        AppLovinSdk.getInstance( this ).setMediationProvider( "max" );
        AppLovinSdk.getInstance(this).setUserIdentifier(userId);
        AppLovinSdk.initializeSdk(this, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {

            }
        } );

        // Only constructed here; registration happens in onResume, which always follows onCreate.
        connectivityReceiver = new ConnectivityReceiver(userId);
        verifyApp();
    }

    /**
     * First step of the app-check chain. "requestHash" is called with no arguments, and its string
     * result becomes the request hash for the integrity token. continueWith without an executor
     * runs on the main thread. If the call fails, task.getResult() throws, and requireNonNull
     * throws on null data. Either way the exception ends inside the continuation's task, which
     * nothing observes, and no token is prepared.
     */
    private void verifyApp() {
        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
        mFunctions
                .getHttpsCallable("requestHash")
                .call()
                .continueWith(task -> {
                    String requestHash = (String) Objects.requireNonNull(task.getResult().getData());
                    prepareIntegrityToken(mFunctions, requestHash);
                    // The returned value is not used by any caller.
                    return "";
                });
    }

    private void prepareIntegrityToken(FirebaseFunctions mFunctions,
                                       String requestHash) {
        // Passed to PrepareIntegrityTokenRequest as the cloud project number the token provider is
        // prepared for.
        long cloudProjectNumber = 808014501726L;
        // Create an instance of a manager.
        StandardIntegrityManager integrityManager =
                IntegrityManagerFactory.createStandard(this);

        // Prepare the token provider.
        Task<StandardIntegrityManager.StandardIntegrityTokenProvider> integrityTokenProviderTask =
                integrityManager.prepareIntegrityToken(
                        StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                                .setCloudProjectNumber(cloudProjectNumber)
                                .build());

        // On success, the prepared provider is used immediately for one token request. The failure
        // listener is empty, so a failed preparation ends the chain with no further step.
        integrityTokenProviderTask
                .addOnSuccessListener(tokenProvider -> {
                    requestIntegrityToken(tokenProvider, requestHash, mFunctions);
                })
                .addOnFailureListener(exception -> {
                });
    }

    /**
     * Requests a token bound to the server-issued hash and sends it to the "validateToken"
     * callable under the key "token". The returned string is produced inside the continuation but
     * is not read anywhere in this class.
     */
    private void requestIntegrityToken(StandardIntegrityManager.StandardIntegrityTokenProvider integrityTokenProvider,
                                       String requestHash, FirebaseFunctions mFunctions) {
        Task<StandardIntegrityManager.StandardIntegrityToken> integrityTokenResponse =
                integrityTokenProvider.request(
                        StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                                .setRequestHash(requestHash)
                                .build());

        integrityTokenResponse
                .addOnSuccessListener(new OnSuccessListener<StandardIntegrityManager.StandardIntegrityToken>() {
                    @Override
                    public void onSuccess(StandardIntegrityManager.StandardIntegrityToken integrityToken) {
                        // Send the token to the backend for validation
                        Map<String, Object> data = new HashMap<>();
                        data.put("token", integrityToken.token());
                        mFunctions
                                .getHttpsCallable("validateToken")
                                .call(data)
                                .continueWith(task -> {
                                    String result = (String) Objects.requireNonNull(task.getResult().getData());
                                    return (result);
                                });
                    }
                })
                .addOnFailureListener(exception -> {
                });
    }

    /**
     * eligibilityListener is non-null only once checkEligibility has run, and eligibilityQuery is
     * set in the same method, so the removal has a query to act on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (eligibilityListener != null) {
            eligibilityQuery.removeEventListener(eligibilityListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registered again by the next onResume.
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    /**
     * Whatever the superclass does with the back press, the process is terminated right after.
     */
    @Override
    public void onBackPressed() {
        // Exit the app completely
        super.onBackPressed();
        System.exit(0);
    }

    /**
     * Reads userMembership/<userId> a single time. It shows the warning when isNotEligible equals
     * 1 and dismisses it for any other value.
     */
    private void checkEligibility(String userId) {
        eligibilityQuery = mFirebaseDatabase.child("userMembership").child(userId);
        eligibilityListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // Starts at 0, so a missing field counts as eligible. getValue() returns null,
                // String.valueOf gives "null", and parseInt throws, leaving 0. A value of 1 shows
                // the dialog; 0 or 2 dismisses it.
                int isNotEligible = 0;
                try {
                    isNotEligible = Integer.parseInt(String.valueOf(dataSnapshot.child("isNotEligible").getValue()));
                }
                catch (NumberFormatException nfe) {
                }

                if(isNotEligible == 1) {
                    // The isShowing guard keeps an already visible warning from being shown again.
                    if(!warningDialog .isShowing()) {
                        showWarningMessage();
                    }
                }
                else {
                    new DialogUtils().dismissDialog(warningDialog);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Failed to read value
            }
        };

        // A single-value read, so later changes to the record are not seen while the activity
        // lives.
        eligibilityQuery.addListenerForSingleValueEvent(eligibilityListener);
    }

    /**
     * The window layout is set before show(). For a display 1080 px wide, the dialog becomes
     * (int)(1080 * 0.90) = 972 px wide, and its height wraps the content.
     */
    private void showWarningMessage() {
        int displayWidth = getResources().getDisplayMetrics().widthPixels;
        int dialogWindowWidth = (int) (displayWidth * 0.90);
        int dialogWindowHeight = WindowManager.LayoutParams.WRAP_CONTENT;
        warningDialog.getWindow().setLayout(dialogWindowWidth, dialogWindowHeight);
        warningDialog.show();
    }

    /**
     * Registered for CONNECTIVITY_ACTION on every resume, pairing with the unregister in onPause
     * so that each register has one matching unregister.
     */
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter connectivityIntentFilder = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, connectivityIntentFilder);
    }
}
