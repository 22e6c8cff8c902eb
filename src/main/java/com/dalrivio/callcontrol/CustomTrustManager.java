/*
 * Checks server certificate chains with the platform X509 trust managers built from the given key
 * store, with two fallbacks when they reject a chain. checkServerTrusted first rebuilds the chain
 * in order from the server certificate to the root and retries if the order changed. If the order
 * was already right, it accepts the chain when its first certificate is itself stored in the key
 * store; otherwise the first CertificateException is rethrown. The client check does nothing, and
 * no accepted issuers are reported.
 */
package com.dalrivio.callcontrol;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CustomTrustManager implements X509TrustManager {

    private final TrustManager[] originalTrustManagers;

    private final KeyStore trustStore;


    /**
     * The key store is used both to build the platform managers and, later, in validateCert to
     * look up a certificate directly.
     */
    public CustomTrustManager(KeyStore trustStore) throws NoSuchAlgorithmException, KeyStoreException {
        this.trustStore = trustStore;
        TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
        factory.init(trustStore);

        originalTrustManagers = factory.getTrustManagers();
    }


    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

    }

    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }


    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            // Every platform manager must accept the chain; the first CertificateException goes to
            // the fallback below.
            for(TrustManager manager : originalTrustManagers) {
                ((X509TrustManager) manager).checkServerTrusted(chain, authType);
            }
        } catch(CertificateException e) {
            try {
                // Example: chain [intermediate, server, root] becomes [server, intermediate,
                // root], which differs, so the check is retried. An empty chain makes the rebuild
                // throw, and the first exception is rethrown.
                X509Certificate[] reordered = reorderCertificateChain(chain);
                if(!Arrays.equals(chain, reordered)) {
                    // The recursive check can fail again; its CertificateException is caught below
                    // and the first exception e is rethrown.
                    checkServerTrusted(reordered, authType);
                } else {
                    if(chain.length > 0 && validateCert(chain[0]))//accept if the server's own certificate is in the trust store
                        return;
                    throw( e);
                }
            } catch(Exception e1)
            {   e1.printStackTrace();
                throw (e);
            }
        }
    }

    /**
     * getCertificateAlias returns an alias only when the key store holds an entry matching the
     * certificate.
     */
    private boolean validateCert(X509Certificate cert) throws KeyStoreException {

        String certAlias = trustStore.getCertificateAlias(cert);

        return certAlias!=null;
    }

    /**
     * The root found goes in the last slot, then each certificate it issued fills the slot before.
     * The loop stops at slot 0 or when no further link is found, and any slots left unfilled stay
     * null.
     */
    private X509Certificate[] reorderCertificateChain(X509Certificate[] chain) {
        X509Certificate[] reorderedChain = new X509Certificate[chain.length];
        List<X509Certificate> certificates = Arrays.asList(chain);
        int position = chain.length -1;
        X509Certificate rootCert = findRootCert(certificates);
        reorderedChain[position] = rootCert;
        X509Certificate cert = rootCert;

        while((cert = findSignedCert(cert, certificates)) != null && position > 0) {
            reorderedChain[--position] = cert;
        }
        return reorderedChain;
    }

    /**
     * The root is the first certificate whose issuer DN matches no subject in the list, or matches
     * its own subject; it is null if there is no such certificate.
     */
    private X509Certificate findRootCert(List<X509Certificate> certificates) {
        X509Certificate rootCert = null;
        for(X509Certificate cert : certificates) {
            X509Certificate signer = findSigner(cert, certificates);
            if(signer == null || signer.equals(cert)) { // no signer found or self signed
                rootCert = cert;
                break;
            }
        }
        return rootCert;
    }

    /**
     * Returns the first other certificate whose issuer DN equals the subject DN of signingCert;
     * links are found by comparing names only.
     */
    private X509Certificate findSignedCert(X509Certificate signingCert, List<X509Certificate> certificates) {
        X509Certificate signed = null;
        for(X509Certificate cert : certificates) {
            Principal signingCertSubjectDN = signingCert.getSubjectDN();
            Principal certIssuerDN = cert.getIssuerDN();
            if(certIssuerDN.equals(signingCertSubjectDN) && !cert.equals(signingCert)) {
                signed = cert;
                break;
            }
        }
        return signed;
    }

    /**
     * Returns the first certificate whose subject DN equals the issuer DN of signedCert, which for
     * a self-signed certificate can be the certificate itself.
     */
    private X509Certificate findSigner(X509Certificate signedCert, List<X509Certificate> certificates) {
        X509Certificate signer = null;
        for(X509Certificate cert : certificates) {
            Principal certSubjectDN = cert.getSubjectDN();
            Principal issuerDN = signedCert.getIssuerDN();
            if(certSubjectDN.equals(issuerDN)) {
                signer = cert;
                break;
            }
        }
        return signer;
    }
}
