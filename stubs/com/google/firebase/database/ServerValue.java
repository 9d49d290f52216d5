// Stand-in for Firebase Realtime Database's ServerValue: the placeholder the tree (see Repo)
// replaces with the server's time in milliseconds when it is written.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
