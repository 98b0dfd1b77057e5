package com.bravilin.network;

/**
 * State of a paged list's network load, shown by the list adapters as an extra row. The shared
 * instances are compared with ==.
 */
public class NetworkState {
    public static final NetworkState LOADING = new NetworkState(Status.RUNNING);

    public final Status status;

    private NetworkState(Status status) {
        this.status = status;
    }
}
