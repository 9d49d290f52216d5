// Stand-in for Firebase Realtime Database's DatabaseReference: a location in the in-memory tree
// (see Repo) that the app writes to.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(Repo repo, List<String> path) {
        super(repo, path);
    }

    /** path may hold several "/"-separated segments. */
    public DatabaseReference child(String path) {
        List<String> childPath = new ArrayList<>(this.path);
        childPath.addAll(split(path));
        return new DatabaseReference(repo, childPath);
    }

    /** Maps, strings, numbers, booleans, lists and model objects; null removes the location. */
    public void setValue(Object value) {
        repo.set(path, value, null, this);
    }

    public void setValue(Object value, CompletionListener listener) {
        repo.set(path, value, listener, this);
    }

    public void removeValue() {
        repo.set(path, null, null, this);
    }

    public void removeValue(CompletionListener listener) {
        repo.set(path, null, listener, this);
    }

    /** Runs the handler on the current value and writes its result in one step, unless it aborts. */
    public void runTransaction(Transaction.Handler handler) {
        repo.transact(path, handler, this);
    }
}
