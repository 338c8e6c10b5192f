package com.pelrevex.plugin.mqtt.utils;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Socket factories for MQTT over TLS, from PEM files: the CA certificate that the broker's
 * certificate must chain to, and optionally the client's certificate with its encrypted key.
 */
public class SSLUtils {

    /**
     * Trusts only the CA certificate in caPath.
     */
    public static SSLSocketFactory getSingleSocketFactory(String caPath) throws Exception {
        return createSocketFactory(caPath, null);
    }

    /**
     * Trusts the CA certificate in caPath and presents the certificate in crtPath with the private
     * key in keyPath, a PEM key encrypted with password.
     */
    public static SSLSocketFactory getSocketFactory(String caPath, String crtPath, String keyPath, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) makes an empty in-memory store. Without it the store is uninitialised
        // and setKeyEntry throws.
        keyStore.load(null, null);
        // The same password protects the key entry and, at keyManagerFactory.init, unlocks it
        // again. The chain holds only the client certificate. A null password throws here.
        keyStore.setKeyEntry("client", readPrivateKey(keyPath, password.toCharArray()), password.toCharArray(),
                new Certificate[]{readCertificate(crtPath)});
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password.toCharArray());
        return createSocketFactory(caPath, keyManagerFactory);
    }

    private static SSLSocketFactory createSocketFactory(String caPath, KeyManagerFactory keyManagerFactory) throws Exception {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        // The store holds this one CA under "ca", so the broker's certificate must chain to it.
        trustStore.setCertificateEntry("ca", readCertificate(caPath));
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered. A null SecureRandom takes the
        // default.
        context.init(keyManagerFactory == null ? null : keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    private static Certificate readCertificate(String path) throws Exception {
        try (InputStream in = new FileInputStream(path)) {
            // generateCertificate reads one certificate, the first in the file, so only that one
            // of a bundle is trusted.
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * Reads a PKCS#8 "ENCRYPTED PRIVATE KEY" or a traditional OpenSSL encrypted key. BouncyCastle's
     * provider does the decryption, since the platform's first provider may not know PBES2.
     */
    private static PrivateKey readPrivateKey(String path, char[] password) throws Exception {
        // The provider is passed to each builder explicitly and is not registered with Security.
        Provider provider = new BouncyCastleProvider();
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider(provider);
        try (PEMParser parser = new PEMParser(new FileReader(path))) {
            // Only the first PEM object is read. An object that is neither encrypted form, such as
            // an unencrypted key, ends in an exception rather than a key.
            Object pem = parser.readObject();
            if (pem instanceof PKCS8EncryptedPrivateKeyInfo) {
                return converter.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) pem).decryptPrivateKeyInfo(
                        new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(provider).build(password)));
            }
            return converter.getKeyPair(((PEMEncryptedKeyPair) pem).decryptKeyPair(
                    new JcePEMDecryptorProviderBuilder().setProvider(provider).build(password))).getPrivate();
        }
    }
}
