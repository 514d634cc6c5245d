/*
 * Wraps the socket factory of a freshly initialised TLS context, and turns on every protocol each
 * created socket reports as supported. Queries for cipher suites pass straight through to the
 * wrapped factory, and each createSocket overload delegates first and then runs its result through
 * enableAll. Construction fails with IllegalStateException when the platform cannot supply a TLS
 * context.
 */
package com.galtenor.lebian;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The platform's TLS socket factory with every protocol the created sockets support enabled:
 * before Lollipop, TLS 1.1 and 1.2 are supported but off by default.
 */
public class CompatSslSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    public CompatSslSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers, trust managers and random source select the platform defaults, so
            // certificate checks stay the platform's own.
            context.init(null, null, null);
            delegate = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Socket enableAll(Socket socket) {
        // A socket that isn't an SSLSocket is returned unchanged; the check guards the cast.
        if (socket instanceof SSLSocket) {
            SSLSocket ssl = (SSLSocket) socket;
            // The whole supported set is enabled, so every protocol the socket supports is on, not
            // only TLS 1.1 and 1.2.
            ssl.setEnabledProtocols(ssl.getSupportedProtocols());
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This overload layers TLS over an existing socket s; autoClose decides whether closing
        // the TLS socket also closes s.
        return enableAll(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableAll(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableAll(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableAll(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableAll(delegate.createSocket(address, port, localAddress, localPort));
    }
}
