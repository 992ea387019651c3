// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (its AAR
// cannot be linked here). Only the status codes the app compares, with the library's values.
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;
}
