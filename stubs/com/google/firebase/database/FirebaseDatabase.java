// Stand-in for Firebase Realtime Database's FirebaseDatabase: the entry point to the process's one
// in-memory tree (see Repo); the hosted database is not available here.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private final Repo repo = new Repo();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(repo, new ArrayList<>());
    }

    /**
     * Not a member of Firebase's client: stands in for the hosted database's security rules, which
     * its console sets. From now on reads at or under these paths are cancelled with "Permission
     * denied"; no paths allows every read again.
     */
    public void setDeniedReads(String... paths) {
        List<List<String>> denied = new ArrayList<>();
        for (String path : paths) {
            denied.add(Query.split(path));
        }
        repo.denyReads(denied);
    }
}
