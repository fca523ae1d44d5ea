// Stand-in for Google Play services' ConnectionResult: the failure a GoogleApiClient reports (none occurs here).
package com.google.android.gms.common;

public final class ConnectionResult {
}
