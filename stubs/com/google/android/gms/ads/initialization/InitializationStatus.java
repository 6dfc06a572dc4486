// Stand-in for the ad service (Google Mobile Ads): the status of a finished initialization.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
