package com.bravara;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTPS through HttpURLConnection as on the devices of the app's time. The app installs the
 * response-cache library com.integralblue.httpresponsecache, whose HTTP stack then serves every
 * HttpURLConnection (twitter4j, Volley). It sets up each TLS socket through the Android 4 socket
 * setters (setEnabledCompressionMethods, setUseSessionTickets, setHostname); the TLS provider under
 * Robolectric lacks them, so the library falls back to SSLv3 alone, which no server speaks now.
 * The default factory set here wraps the TLS sockets it layers over a connection (the library's
 * way) in one that has those setters (they change nothing), so the library keeps the provider's
 * TLS; other sockets are the provider's own.
 */
public final class LegacyTls extends SSLSocketFactory {

    private final SSLSocketFactory mDelegate;

    private LegacyTls(SSLSocketFactory delegate) {
        mDelegate = delegate;
    }

    static void install() {
        if (!(HttpsURLConnection.getDefaultSSLSocketFactory() instanceof LegacyTls)) {
            HttpsURLConnection.setDefaultSSLSocketFactory(new LegacyTls(HttpsURLConnection.getDefaultSSLSocketFactory()));
        }
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return new Android4Socket((SSLSocket) mDelegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket() throws IOException {
        return mDelegate.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return mDelegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return mDelegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return mDelegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return mDelegate.createSocket(address, port, localAddress, localPort);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    /** A TLS socket with the Android 4 setters; everything else is the wrapped socket's. */
    public static final class Android4Socket extends SSLSocket {

        private final SSLSocket s;

        Android4Socket(SSLSocket socket) {
            s = socket;
        }

        public void setEnabledCompressionMethods(String[] methods) {
        }

        public void setUseSessionTickets(boolean use) {
        }

        public void setHostname(String hostname) {
        }

        @Override public String[] getSupportedCipherSuites() { return s.getSupportedCipherSuites(); }
        @Override public String[] getEnabledCipherSuites() { return s.getEnabledCipherSuites(); }
        @Override public void setEnabledCipherSuites(String[] suites) { s.setEnabledCipherSuites(suites); }
        @Override public String[] getSupportedProtocols() { return s.getSupportedProtocols(); }
        @Override public String[] getEnabledProtocols() { return s.getEnabledProtocols(); }
        @Override public void setEnabledProtocols(String[] protocols) { s.setEnabledProtocols(protocols); }
        @Override public SSLSession getSession() { return s.getSession(); }
        @Override public void addHandshakeCompletedListener(HandshakeCompletedListener l) { s.addHandshakeCompletedListener(l); }
        @Override public void removeHandshakeCompletedListener(HandshakeCompletedListener l) { s.removeHandshakeCompletedListener(l); }
        @Override public void startHandshake() throws IOException { s.startHandshake(); }
        @Override public void setUseClientMode(boolean mode) { s.setUseClientMode(mode); }
        @Override public boolean getUseClientMode() { return s.getUseClientMode(); }
        @Override public void setNeedClientAuth(boolean need) { s.setNeedClientAuth(need); }
        @Override public boolean getNeedClientAuth() { return s.getNeedClientAuth(); }
        @Override public void setWantClientAuth(boolean want) { s.setWantClientAuth(want); }
        @Override public boolean getWantClientAuth() { return s.getWantClientAuth(); }
        @Override public void setEnableSessionCreation(boolean flag) { s.setEnableSessionCreation(flag); }
        @Override public boolean getEnableSessionCreation() { return s.getEnableSessionCreation(); }
        @Override public InputStream getInputStream() throws IOException { return s.getInputStream(); }
        @Override public OutputStream getOutputStream() throws IOException { return s.getOutputStream(); }
        @Override public void setSoTimeout(int timeout) throws SocketException { s.setSoTimeout(timeout); }
        @Override public int getSoTimeout() throws SocketException { return s.getSoTimeout(); }
        @Override public InetAddress getInetAddress() { return s.getInetAddress(); }
        @Override public boolean isConnected() { return s.isConnected(); }
        @Override public boolean isClosed() { return s.isClosed(); }
        @Override public void shutdownInput() throws IOException { s.shutdownInput(); }
        @Override public void shutdownOutput() throws IOException { s.shutdownOutput(); }
        @Override public void close() throws IOException { s.close(); }
    }
}
