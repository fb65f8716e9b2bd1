// Stand-in for Play services' exception of the same name (see ProviderInstaller); never thrown.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
