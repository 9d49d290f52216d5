package com.ixtarel.sdk.network;

/**
 * Answer of one IxtarelSdk request, delivered on the main thread.
 */
public interface ApiCallback<T> {

    void onResponse(T response);
}
