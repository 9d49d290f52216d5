// Stand-in for Firebase's FirebaseApp: nothing to set up, the Firebase stand-ins need no
// configuration.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static final FirebaseApp INSTANCE = new FirebaseApp();

    public static FirebaseApp initializeApp(Context context) {
        return INSTANCE;
    }
}
