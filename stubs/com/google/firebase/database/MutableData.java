// Stand-in for Firebase Realtime Database's MutableData: the value a transaction handler reads and
// sets (see Transaction).
package com.google.firebase.database;

public class MutableData {
    private Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
