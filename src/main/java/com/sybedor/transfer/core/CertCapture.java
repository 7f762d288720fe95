/*
 * X509TrustManager that records the first certificate chain it is handed, from either a client or
 * a server check, and passes the chain to the platform's default trust manager. A
 * CertificateException from that check propagates to the caller. getAcceptedIssuers returns null
 * rather than an array of issuers.
 */
package com.sybedor.transfer.core;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertCapture implements X509TrustManager {
    private X509Certificate[] certs;
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// Only the first chain seen is kept; later calls leave certs as it is.
		if(certs == null){
			certs = chain;
		}
		if (chain != null && chain.length > 0 && authType != null && authType.length() > 0) {
			platformTrustManager().checkClientTrusted(chain, authType);
		}
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		if(certs == null){
			certs = chain;
		}
		if (chain != null && chain.length > 0 && authType != null && authType.length() > 0) {
			platformTrustManager().checkServerTrusted(chain, authType);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	// The platform's default trust manager, used to verify the captured chains.
	private static X509TrustManager platformTrustManager() throws CertificateException {
		// A new factory is built on each call. Initialising it with a null KeyStore selects the
		// platform's default trust store.
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (GeneralSecurityException e) {
			// Wrapped so that failures fit the CertificateException signature of the check
			// methods.
			throw new CertificateException(e);
		}
		throw new CertificateException("No default X509TrustManager");
	}
	
}
