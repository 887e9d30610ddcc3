/*
 * Pins a server certificate to a known fingerprint. checkServerTrusted hashes the DER encoding of
 * the first chain entry with SHA-256, renders the hash as lowercase hex and compares it, ignoring
 * case, with the fingerprint held by the DeviceBean given at construction. A mismatch or a hashing
 * failure becomes a CertificateException, which aborts the handshake. Client checks are only
 * logged.
 */
package app.mdns.gatt;

import android.text.TextUtils;

import com.motorola.zenvetra.beans.DeviceBean;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import app.util.AppLog;
import app.remote.decoder.DeviceUtils;

/**
 * Trusts a server only when the SHA-256 fingerprint of its certificate
 * matches the device's certificate fingerprint.
 */
public class CertFingerprintTrustManager implements X509TrustManager {
    public final DeviceBean deviceBean;

    public CertFingerprintTrustManager(WsClientManager manager, DeviceBean deviceBean) {
        this.deviceBean = deviceBean;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        AppLog.debug("WsGattClientManager", "checkClientTrusted: no need handle, so exception");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        try {
            // Only chain[0] is hashed and the rest of the chain is never examined; an empty array
            // would throw ArrayIndexOutOfBoundsException here instead of CertificateException.
            byte[] encoded = chain[0].getEncoded();
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");

            byte[] digest = messageDigest.digest(encoded);
            String fingerPrint = DeviceUtils.bytesToHex(digest).toLowerCase();

            AppLog.debug("WsGattClientManager", "checkServerTrusted, fingerPrint:" + fingerPrint);
            // A null stored fingerprint never equals the computed one, so a device without a
            // fingerprint always fails the check.
            if (TextUtils.isEmpty(fingerPrint) ||
                    !fingerPrint.equalsIgnoreCase(deviceBean.getCertFingerPrint())) {
                AppLog.debug("WsGattClientManager", "checkServerTrusted: failed");
                throw new CertificateException("WsGattCertException");
            }
            AppLog.debug("WsGattClientManager", "checkServerTrusted: pass");
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            AppLog.debug("WsGattClientManager", "checkServerTrusted: Exception");
            // Both checked failures are rewrapped so that callers see only the
            // CertificateException this method declares.
            throw new CertificateException("WsGattCertException");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // No issuers are offered; acceptance depends only on the fingerprint comparison.
        return new X509Certificate[0];
    }
}
