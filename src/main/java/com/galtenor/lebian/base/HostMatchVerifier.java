/*
 * Accepts a TLS hostname only when it exactly equals the host given at construction. The
 * comparison is case-sensitive, and the session is ignored.
 */
package com.galtenor.lebian.base;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

final class HostMatchVerifier implements HostnameVerifier {
    final String host;

    HostMatchVerifier(String host) {
        this.host = host;
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        return host.equals(hostname);
    }
}
