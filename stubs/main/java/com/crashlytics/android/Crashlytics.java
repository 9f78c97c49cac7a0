/*
 * Stand-in for the Crashlytics crash-reporting kit, com.crashlytics.android.Crashlytics (not served
 * here): the kit object the app hands to Fabric.with; it reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
