/*
 * Event types; the recorder logs each one by its name() string.
 */
package com.welsavel.ignite.authenticator.events;

/** Event types. */
public enum d_2 {
    RAW_ONE_DT_ERROR,
    ENCRYPTION_EXCEPTION
}
