/*
 * Builds the starting membership record for a newly signed-up user and stores it under
 * userMembership, keyed by that user's id, through the database reference the caller passes in.
 */
package com.teltezo.wepointz.datasources;

import android.content.Context;

import com.teltezo.wepointz.models.UserMembership;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;

public class UserMembershipDatasource {
    Context mContext;

    // Database
    DatabaseReference mDatabaseReference;

    public UserMembershipDatasource(Context context, DatabaseReference databaseReference) {
        this.mContext = context;
        this.mDatabaseReference = databaseReference;
    }

    /**
     * Fills a fresh UserMembership with the profile fields passed in, zero balance, an unrated-app
     * flag, a new-user flag and the caller's referral code, then writes it in a single call.
     */
    public void createUserMembership(String mAuthUserId, String displayName, String emailAddress, String photoUri, String referralCode) {
        // Create user membership with sign-up tickets
        UserMembership userMembership = new UserMembership();
        userMembership.setDisplayName(displayName);
        userMembership.setEmailAddress(emailAddress);
        userMembership.setPhotoUri(photoUri);
        userMembership.setIsAppRated(0);
        userMembership.setBalance(0);
        userMembership.setTickets(20);
        // ServerValue.TIMESTAMP is a placeholder that the Firebase server swaps for its own clock
        // in milliseconds when it applies the write, so createDate does not depend on the device
        // clock.
        userMembership.setCreateDate(ServerValue.TIMESTAMP);
        userMembership.setIsNewUser(1);
        userMembership.setReferralCode(referralCode);
        // setValue replaces the whole node. Calling this again for an existing id resets balance
        // to 0 and tickets to 20.
        mDatabaseReference.child("userMembership").child(mAuthUserId).setValue(userMembership);
    }
}
