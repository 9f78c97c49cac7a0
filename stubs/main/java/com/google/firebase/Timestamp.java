/*
 * Stand-in for Firebase's com.google.firebase.Timestamp (not served here): a point in time as whole
 * seconds since the epoch, as the Firestore stand-in's documents hold it.
 */
package com.google.firebase;

public class Timestamp {

    private final long mSeconds;

    /** The fraction of a second (nanoseconds) is accepted as Firestore does; nothing here reads it. */
    public Timestamp (long seconds, int nanoseconds) {
        mSeconds = seconds;
    }

    public long getSeconds () {
        return mSeconds;
    }
}
