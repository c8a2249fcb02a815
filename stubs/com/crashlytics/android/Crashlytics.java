// Stand-in for the Crashlytics kit of the crash-report service, which no registry here serves: it
// reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
