// Stand-in for Play services' exception of the same name (see ProviderInstaller); never thrown.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(String message) {
        super(message);
    }
}
