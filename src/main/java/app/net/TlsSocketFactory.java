package app.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * 定制化socket 保证TLS 可用（SSLSocketFactory,适配低版本Android设备）
 */
public class TlsSocketFactory extends SSLSocketFactory {
    final SSLSocketFactory delegate;

    /**
     * setEnabledProtocols replaces the enabled list, so only these two remain. Plain TLSv1 and
     * older are turned off.
     */
    private static final String[] TLS_PROTOCOLS = {"TLSv1.1", "TLSv1.2"};

    public TlsSocketFactory( SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * 为 SSLSocket 启用 TLSv1.1 和 TLSv1.2
     */
    private Socket enableTls(Socket sslSocket) {
        // Sockets that are not SSLSocket are returned unchanged. setEnabledProtocols throws
        // IllegalArgumentException if a listed protocol is unsupported.
        if (sslSocket instanceof SSLSocket) {
            ((SSLSocket) sslSocket).setEnabledProtocols(TLS_PROTOCOLS);
        }
        return sslSocket;
    }

    /**
     * Factory method for a socket layered on an ordinary socket.
     */
    @Override public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Every createSocket variant delegates and then applies enableTls, so no created socket
        // skips the protocol change.
        Socket sslSocket = delegate.createSocket(socket, host, port, autoClose);
        enableTls(sslSocket);
        return sslSocket;
    }


    @Override public String[] getDefaultCipherSuites() {
        // Cipher suites are passed through from the delegate unchanged.
        return delegate.getDefaultCipherSuites();
    }

    @Override public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }



    /**
     * Factory method for a socket connected to a given host on a specific port.
     */
    @Override public Socket createSocket(String host, int port) throws IOException {
        Socket sslSocket = delegate.createSocket(host, port);
        enableTls(sslSocket);
        return sslSocket;
    }


    /**
     * Factory method for a socket connected to a given host on a specific port
     * and using a specific local host.
     */
    @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException {
        Socket sslSocket = delegate.createSocket(host, port, localHost, localPort);
        enableTls(sslSocket);
        return sslSocket;
    }



    /**
     * Factory method for a socket connected to a given address on a specific port.
     */
    @Override public Socket createSocket(InetAddress address, int port) throws IOException {
        Socket sslSocket = delegate.createSocket(address, port);
        enableTls(sslSocket);
        return sslSocket;
    }


    /**
     * Factory method for a socket connected to a given address on a specific port
     * and using a specific local address.
     */
    @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
            int localPort) throws IOException {
        Socket sslSocket = delegate.createSocket(address, port, localAddress, localPort);
        enableTls(sslSocket);
        return sslSocket;
    }
}
