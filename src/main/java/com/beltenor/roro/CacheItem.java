package com.beltenor.roro;

/**
 * What the audio cache keeps for one URL.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    Status status = Status.READY;
    int priority;
    boolean downloaded;
    String path = "";

    static CacheItem empty() {
        return new CacheItem();
    }
}
