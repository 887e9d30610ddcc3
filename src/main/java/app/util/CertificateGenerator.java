/*
 * Builds a self-signed certificate with Bouncy Castle, then writes it to a file and reads it back,
 * so the certificate field comes from the file's bytes. The constructor does all the work in
 * order: key pair, certificate, file write, file read, fingerprint; any failure throws out of the
 * constructor. The two stream fields stay open after construction, and closeQuietly is the helper
 * for closing them.
 */
package app.util;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Makes a fresh RSA key pair and a self-signed X.509 certificate for a TLS WebSocket server. The
 * certificate is written to "alias.crt" under dirPath and read back from there. fingerprint holds the
 * lower-case hex SHA-256 of the DER certificate last generated.
 */
public class CertificateGenerator {
    /**
     * Static, so each new generator replaces the value every reader sees.
     */
    public static String fingerprint;
    public X509Certificate certificate;
    public PrivateKey privateKey;
    public FileInputStream inputStream;
    public FileOutputStream outputStream;

    public CertificateGenerator(String alias, String dirPath) throws Exception {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(2048);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        privateKey = keyPair.getPrivate();
        // now serves both as the serial number and as the anchor of the validity window, which
        // runs from one day before creation to 365 days after it.
        long now = System.currentTimeMillis();
        X500Name name = new X500Name("CN=" + alias);
        // Issuer and subject are the same name, which makes the certificate self-signed.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 24 * 3600 * 1000L), new Date(now + 365 * 24 * 3600 * 1000L), name, keyPair.getPublic());
        byte[] der = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(privateKey)).getEncoded();
        File certFile = new File(dirPath, alias + ".crt");
        // FileOutputStream truncates, so each run overwrites the file for the same alias.
        outputStream = new FileOutputStream(certFile);
        outputStream.write(der);
        outputStream.flush();
        inputStream = new FileInputStream(certFile);
        certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(inputStream);
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two hex digits, so the 32-byte SHA-256 digest gives 64 characters; a
        // byte of -1, for example, is written as ff.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())) {
            hex.append(String.format("%02x", b));
        }
        fingerprint = hex.toString();
    }

    /**
     * Closes without throwing: null is ignored and errors are only logged.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                AppLog.debug("CertificateGenerator", "close error = " + e);
            }
        }
    }
}
