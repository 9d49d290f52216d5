/*
 * Causes whose names the event recorder writes into its log text.
 */
package com.welsavel.ignite.authenticator.events;

/** Event causes. */
public enum c_2 {
    ONE_DT_EMPTY_ENTITY,
    FAILED_STORE_ENCRYPTED_DATA
}
