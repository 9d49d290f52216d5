package com.welsavel.ignite.cl.aidl;

/**
 * The Ignite service interface. The caller of a handler hands in its implementation.
 */
public interface IIgniteServiceAPI {
}
