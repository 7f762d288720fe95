/*
 * Apache HttpClient LayeredSocketFactory that produces SSL sockets from a wrapped javax
 * SSLSocketFactory and runs a hostname check on each connection. connectSocket binds to a local
 * address if one is given, connects using the connection timeout from HttpParams, then sets the
 * read timeout and checks the host. createSocket(Socket, ...) layers SSL over an existing socket
 * and checks the host in the same way. The browser-compatible verifier is the default, and
 * setHostnameVerifier replaces it. The private constructor uses the HttpsURLConnection default
 * socket factory, while the public one uses the factory it is given.
 */
package com.sybedor.transfer.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.HostNameResolver;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SecureSocketFactory implements LayeredSocketFactory{
	 private final SSLSocketFactory socketFactory;
	  private final HostNameResolver hostNameResolver;
	  private final SSLContext sslContext = null;//not used

	  private static final SecureSocketFactory DEFAULT_INSTANCE =
	      new SecureSocketFactory();

	  public static final X509HostnameVerifier ALLOW_ALL_VERIFIER =
	      new AllowAllHostnameVerifier();

	  public static final X509HostnameVerifier BROWSER_COMPAT_VERIFIER =
	      new BrowserCompatHostnameVerifier();

	  public static final X509HostnameVerifier STRICT_VERIFIER =
	      new StrictHostnameVerifier();

	  /**
	   * Used without a null check in both connect paths, which is why setHostnameVerifier rejects
	   * null.
	   */
	  private X509HostnameVerifier hostnameVerifier = BROWSER_COMPAT_VERIFIER;

	  private SecureSocketFactory() {
	    socketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
	    hostNameResolver = null;
	  }

	  public SecureSocketFactory(SSLSocketFactory socketFactory) {
	    this.socketFactory = socketFactory;
	    this.hostNameResolver = null;
	  }

	  public void setHostnameVerifier(X509HostnameVerifier hostnameVerifier) {
	    if (hostnameVerifier == null) {
	      throw new IllegalArgumentException(
	          "Hostname verifier may not be null");
	    }
	    this.hostnameVerifier = hostnameVerifier;
	  }

	  @Override
	  public Socket connectSocket(final Socket socket, final String host, final int port,
	      final InetAddress localAddress, final int localPort,
	      final HttpParams params) throws IOException {

	    if (host == null) {
	      throw new IllegalArgumentException("Target host may not be null.");
	    }
	    if (params == null) {
	      throw new IllegalArgumentException("Parameters may not be null.");
	    }

	    // A socket passed in must be an SSLSocket, or this cast throws ClassCastException.
	    SSLSocket sslSocket = (SSLSocket) ((socket != null) ? socket : createSocket());

	    // A bind is done only when a local address or a positive port is requested. A negative
	    // port becomes 0, so the system picks the port, for example a localAddress with port -1
	    // binds to port 0.
	    if ((localAddress != null) || (localPort > 0)) {
	      // we need to bind explicitly
	      int localPortConfig = localPort;
	      if (localPort < 0) {
	        localPortConfig = 0; // indicates "any"
	      }
	      InetSocketAddress isa = new InetSocketAddress(localAddress,
	          localPortConfig);
	      sslSocket.bind(isa);
	    }

	    // Under java.net.Socket rules a value of 0 means no timeout. The connect timeout applies
	    // only to connect, and the SO timeout applies to reads after it.
	    int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
	    int soTimeout = HttpConnectionParams.getSoTimeout(params);

	    InetSocketAddress remoteAddress;
	    if (hostNameResolver != null) {
	      remoteAddress = new InetSocketAddress(hostNameResolver.resolve(host), port);
	    } else {
	      // InetSocketAddress resolves the host name at this point.
	      remoteAddress = new InetSocketAddress(host, port);
	    }
	    sslSocket.connect(remoteAddress,connTimeout);
	    sslSocket.setSoTimeout(soTimeout);

	    try {
	      // The check runs after connect so that the peer's certificate is available. On failure
	      // the socket is closed before the exception is rethrown, so the open connection is not
	      // kept.
	      hostnameVerifier.verify(host, sslSocket);
	    } catch (IOException iox) {
	      // close the socket before re-throwing the exception
	      try { sslSocket.close(); } catch (Exception x) {
	        /*ignore*/
	      }
	      throw iox;
	    }
	    return sslSocket;
	  }

	  @Override
	  public Socket createSocket() throws IOException {
	    // the cast makes sure that the factory is working as expected
	    return (SSLSocket) socketFactory.createSocket();
	  }

	  @Override
	  public Socket createSocket(final Socket socket, final String host, final int port,
	      final boolean autoClose) throws IOException {
	    // autoClose tells the SSL layer whether closing it also closes the socket underneath.
	    SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(socket, host, port, autoClose);
	    hostnameVerifier.verify(host, sslSocket);
	    return sslSocket;
	  }

	  /**
	   * Checks that the socket is an open SSL socket.
	   *
	   * @param sock              the connected socket
	   *
	   * @return <code>true</code>  if the socket passes the checks
	   */

	  @Override
	  public boolean isSecure(Socket sock) {
	    if (sock == null) {
	      throw new IllegalArgumentException("Socket may not be null.");
	    }
	    // This instanceof check is in line with createSocket() above.
	    if (!(sock instanceof SSLSocket)) {
	      throw new IllegalArgumentException(
	          "Socket not created by this factory.");
	    }
	    if (sock.isClosed()) {
	      throw new IllegalArgumentException("Socket is closed.");
	    }

	    // Returns true or throws; it never returns false.
	    return true;
	  }

}
