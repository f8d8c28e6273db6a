/*
 * Builds an Apache HTTP SSL socket factory whose sockets come from its own TLS context,
 * initialised with trust managers built from the given key store. Both createSocket overrides go
 * through that context, so the trust choice made in the constructor applies to every socket.
 */
package app.security;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * 주어진 KeyStore 의 인증서를 신뢰하는 HTTPS 소켓 팩토리. KeyStore 가 비어 있으면 플랫폼 기본 신뢰 저장소를 쓴다.
 * 호스트 이름 검증은 상위 클래스(SSLSocketFactory.connectSocket)가 그대로 한다.
 */
public class KeyStoreSocketFactory extends SSLSocketFactory {

    /**
     * Initialised after super(truststore) returns but before the constructor body runs, so it
     * exists when init is called below; a missing TLS provider surfaces as the constructor's
     * NoSuchAlgorithmException.
     */
    private final SSLContext sslContext = SSLContext.getInstance("TLS");

    public KeyStoreSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(truststore != null && truststore.size() > 0 ? truststore : null);
        sslContext.init(null, tmf.getTrustManagers(), null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
