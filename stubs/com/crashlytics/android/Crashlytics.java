package com.crashlytics.android;

/**
 * Stand-in for the crash reporting SDK's kit (not served by any registry). It collects and sends
 * nothing.
 */
public class Crashlytics {
}
