// Stand-in for Firebase Realtime Database's Query: a location with Firebase's ordering, range and
// limit, read through value listeners on the in-memory tree (see Repo).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Query {
    final Repo repo;
    final List<String> path;
    String orderByChild;
    boolean ordered;
    boolean hasStart;
    Object start;
    boolean hasEnd;
    Object end;
    int limit = -1;
    boolean limitFromStart;

    Query(Repo repo, List<String> path) {
        this.repo = repo;
        this.path = Collections.unmodifiableList(path);
    }

    /**
     * Keys holding '.', '#', '$', '[' or ']' pass here unchecked; Firebase rejects them.
     */
    static List<String> split(String path) {
        List<String> segments = new ArrayList<>(Arrays.asList(path.split("/")));
        segments.removeIf(String::isEmpty);
        return segments;
    }

    boolean isFiltered() {
        return ordered || hasStart || hasEnd || limit >= 0;
    }

    private Query copy() {
        Query query = new Query(repo, path);
        query.orderByChild = orderByChild;
        query.ordered = ordered;
        query.hasStart = hasStart;
        query.start = start;
        query.hasEnd = hasEnd;
        query.end = end;
        query.limit = limit;
        query.limitFromStart = limitFromStart;
        return query;
    }

    /**
     * Repeated orderBy calls simply replace each other here; Firebase throws instead.
     */
    public Query orderByKey() {
        Query query = copy();
        query.ordered = true;
        query.orderByChild = null;
        return query;
    }

    public Query orderByChild(String path) {
        Query query = copy();
        query.ordered = true;
        query.orderByChild = path;
        return query;
    }

    public Query startAt(double value) {
        Query query = copy();
        query.hasStart = true;
        query.start = value;
        return query;
    }

    public Query equalTo(String value) {
        Query query = copy();
        query.hasStart = true;
        query.start = value;
        query.hasEnd = true;
        query.end = value;
        return query;
    }

    /**
     * Zero, negative or repeated limits are accepted here; Firebase throws on each. A negative
     * limit means no limit.
     */
    public Query limitToFirst(int limit) {
        Query query = copy();
        query.limit = limit;
        query.limitFromStart = true;
        return query;
    }

    public Query limitToLast(int limit) {
        Query query = copy();
        query.limit = limit;
        query.limitFromStart = false;
        return query;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        repo.listen(this, listener, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        repo.listen(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        repo.unlisten(this, listener);
    }
}
