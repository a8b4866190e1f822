// Stand-in for Google Play services' exception: the services are not on this device.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
	public GooglePlayServicesNotAvailableException() {
		super("Google Play services are not available");
	}
}
