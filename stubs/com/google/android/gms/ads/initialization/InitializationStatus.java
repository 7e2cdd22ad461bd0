// Stand-in for the ad SDK's initialisation status: the stand-in has no adapters to report.
package com.google.android.gms.ads.initialization;

/**
 * In the SDK this is an interface with getAdapterStatusMap.
 */
public class InitializationStatus {
}
