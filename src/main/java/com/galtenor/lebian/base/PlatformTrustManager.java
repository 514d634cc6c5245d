/*
 * An X509TrustManager that never rejects a client chain, checks server chains with the platform's
 * default trust manager, and reports no accepted issuers. A fresh platform factory is built on
 * every server check, so nothing is cached between calls.
 */
package com.galtenor.lebian.base;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class PlatformTrustManager implements X509TrustManager {
    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    /**
     * Accepts a chain only if the first platform X509 trust manager accepts it. That manager's
     * CertificateException propagates unchanged.
     */
    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        // validate against the platform's trusted certificate authorities
        TrustManager[] managers;
        // Failure to build the platform manager is wrapped in a CertificateException, so callers
        // see the same exception type as they would for a rejected chain.
        try {
            TrustManagerFactory factory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore loads the platform's default trusted authorities.
            factory.init((KeyStore) null);
            managers = factory.getTrustManagers();
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        // Only the first X509 manager is consulted: once it accepts, the return skips any others.
        for (TrustManager manager : managers) {
            if (manager instanceof X509TrustManager) {
                ((X509TrustManager) manager).checkServerTrusted(chain, authType);
                return;
            }
        }
        // Reached only when the platform factory yields no X509 manager, so the chain is rejected
        // rather than accepted.
        throw new CertificateException("No platform trust manager");
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array rather than the platform's issuer list.
        return new X509Certificate[0];
    }
}
