/*
 * Deprecated X509TrustManager that first runs the platform's default trust manager and passes
 * chains it cannot settle to an application CertificateValidator. The constructor picks the first
 * X509TrustManager from the default TrustManagerFactory. checkServerTrusted then checks the leaf's
 * dates and the default manager; on expiry, not-yet-valid or path-validation failure it asks the
 * validator through checkWithValidator. The last leaf the validator accepted is remembered, so
 * later handshakes presenting the same leaf are not asked about again.
 */
package com.velvoza.xpmobilesdk.communication;

import android.util.Log;

import com.velvoza.xpmobilesdk.callbacks.CertificateValidator;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TrustManager doing additional certificate checking in SDK
 */
@Deprecated
public class CertificateTrustManager implements X509TrustManager {
    private String host = "";
    private X509TrustManager defaultTrustManager = null;
    private CertificateValidator validator = null;

    private boolean accepted = false;
    private X509Certificate acceptedCertificate = null;
    
    @Deprecated
    public CertificateTrustManager(String host, CertificateValidator validator) {
        super();
        
        this.host = host;
        this.validator = validator;
        
        TrustManagerFactory tmf = null;

        // If the factory cannot be created or initialised, both exceptions are swallowed and
        // defaultTrustManager stays null, which sends every server chain to the validator.
        try {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore)null);
            
        } catch (NoSuchAlgorithmException e) {
        } catch (KeyStoreException e) {
        }
        
        if (tmf != null) {
            TrustManager[] tms = tmf.getTrustManagers();
            
            for (TrustManager tm : tms) {
                if(tm instanceof X509TrustManager) {
                    defaultTrustManager = (X509TrustManager)tm;
                    break;
                }
            }
        }
    }

    @Deprecated
    public X509Certificate[] getAcceptedIssuers() {
        // Always returns an empty array rather than the default manager's issuers.
        return new X509Certificate[0];
    }

    @Deprecated
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        Log.d("TrustManager", "checkClientTrusted...");

        // When no default manager was found, this returns without checking the client chain.
        if (defaultTrustManager != null) {
            defaultTrustManager.checkClientTrusted(chain, authType);
        }
    }

    @Deprecated
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        
        if(chain != null && chain.length > 0) {
            boolean cert_ok = false;
            
            try {
                // Dates are checked on the leaf first; if the leaf is expired or not yet valid,
                // the default chain check below is skipped and the validator decides.
                chain[0].checkValidity();
                
                if (defaultTrustManager != null) {
                    defaultTrustManager.checkServerTrusted(chain, authType);
                    
                    // Set only when the default manager accepted the chain without throwing; that
                    // is the one path that does not go to the validator.
                    cert_ok = true;
                }
                
            } catch (CertificateException e) {
                // Time issues and unverifiable chains are left to the validator
                if(!(e instanceof CertificateNotYetValidException) &&
                        !(e instanceof CertificateExpiredException)) {
                    Throwable cause = e.getCause();
                    
                    // Any other failure, including one whose cause is not a
                    // CertPathValidatorException, ends the handshake with a generic message, and
                    // the original exception is dropped.
                    if(cause == null || !(cause instanceof CertPathValidatorException)) {
                        throw new CertificateException("Invalid certificate!");
                    }
                }
            }
            
            if(!cert_ok) {
                checkWithValidator(chain);
            }
        }
        else {
            throw new CertificateException("Invalid certificate!");
        }
    }

    @Deprecated
    private void checkWithValidator(X509Certificate[] chain) throws CertificateException {
        // Asks the validator unless this same leaf was already accepted, compared with
        // X509Certificate.equals. A REJECTED answer throws and leaves the remembered leaf
        // unchanged.
        if(!accepted || !chain[0].equals(acceptedCertificate)) {         
            CertificateValidator.ValidationResult result = validator.validate(chain);

            if (result == CertificateValidator.ValidationResult.REJECTED) {
                throw new CertificateException("Rejected!");
            }
            
            acceptedCertificate = chain[0];
            accepted = true;
        }
    }
}
