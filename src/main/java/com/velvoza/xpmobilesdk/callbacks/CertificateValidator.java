/*
 * Deprecated callback through which the application decides whether a server chain the default
 * trust check did not accept is kept or refused; CertificateTrustManager throws on REJECTED.
 */
package com.velvoza.xpmobilesdk.callbacks;

import java.security.cert.X509Certificate;

/**
 * CertificateValidator interface is used to help the developer to interact between the SDK and the
 * application code, enabling the SDK opt to terminate the connection depending on the certificate
 * chain obtained during the handshake process. 
 */
@Deprecated
public interface CertificateValidator {

    @Deprecated
    public static enum ValidationResult {
        CONTINUED,
        REJECTED
    }
    
    @Deprecated
    public ValidationResult validate(X509Certificate[] result);
}
