// Stand-in for Play services' ProviderInstaller (com.google.android.gms:play-services-basement, not
// on Maven Central): the platform's security provider is used as it is, so installing is a no-op
// that succeeds.
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class ProviderInstaller {
    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
    }
}
