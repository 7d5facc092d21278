/*
 * Forces TLS 1.2 on older Android. enableTls12OnPreLollipop builds a TLSv1.2 SSLContext with the
 * platform's default trust manager, wraps its socket factory in this class and hands both to the
 * OkHttp builder. Every createSocket overload delegates to that wrapped factory and then passes
 * the socket through patch, which limits its enabled protocols to TLSv1.2.
 */
package privirel.ng.restapi;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import privirel.model.Utility;

/**
 * Socket factory that switches TLS 1.2 on. Android 4.1-4.4 support TLS 1.2 but leave it disabled
 * by default.
 */
public class Tls12SocketFactory extends SSLSocketFactory {
    private static final String TAG = Tls12SocketFactory.class.getSimpleName();
    private static final String[] TLS_V12_ONLY = {"TLSv1.2"};

    private final SSLSocketFactory delegate;

    public Tls12SocketFactory(SSLSocketFactory base) {
        this.delegate = base;
    }

    /**
     * On API 16-21 makes the client use TLS 1.2; on other versions returns the builder unchanged.
     */
    public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
        // The range is API 16 to 21 inclusive; below 16 and from 22 up the builder keeps OkHttp's
        // own TLS setup.
        if (Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT < 22) {
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the system's default trusted certificates.
                trustManagerFactory.init((KeyStore) null);
                // Takes the first trust manager as the X509 one; the same instance goes to
                // sslSocketFactory so OkHttp and the sockets use the same trust.
                X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, new TrustManager[]{trustManager}, null);
                client.sslSocketFactory(new Tls12SocketFactory(sslContext.getSocketFactory()), trustManager);

                // Copies MODERN_TLS restricted to TLS 1.2 and lists it first; COMPATIBLE_TLS and
                // CLEARTEXT stay after it, so older-TLS specs and plain HTTP are still offered.
                ConnectionSpec tls12 = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();
                client.connectionSpecs(Arrays.asList(tls12, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT));
            } catch (Exception e) {
                // Any failure, such as a missing algorithm or a failed cast, is only logged, and
                // the builder is returned with whichever settings were applied before it.
                Utility.Log.e(TAG, "Could not enable TLS 1.2", e);
            }
        }
        return client;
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
        // Layered form on top of an existing socket s; the SSL socket created over it is the one
        // patched.
        return patch(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return patch(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return patch(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return patch(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return patch(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Non-SSL sockets pass through unchanged; SSL sockets get TLSv1.2 as their only enabled
     * protocol, so a server without TLS 1.2 fails the handshake.
     */
    private Socket patch(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(TLS_V12_ONLY);
        }
        return socket;
    }
}
