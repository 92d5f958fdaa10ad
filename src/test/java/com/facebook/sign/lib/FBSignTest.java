/*
 * Signs a byte stream with a private key from a PKCS12 test keystore, verifies the signature with
 * the matching certificate, then flips one bit of the data and expects verification to fail.
 */
package com.facebook.sign.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class FBSignTest {

    @Test
    public void signedBytesVerifyUntilOneByteChanges() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "testpass".toCharArray();
        // The keystore and its key share one password and the alias signer, and try-with-resources
        // closes the resource stream after loading.
        try (InputStream in = getClass().getResourceAsStream("/sign/signer.p12")) {
            keyStore.load(in, password);
        }
        PrivateKey key = (PrivateKey) keyStore.getKey("signer", password);
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate("signer");

        byte[] data = "a file's bytes, longer than nothing".getBytes(StandardCharsets.UTF_8);
        byte[] signature = new FBSignSigner(key).sign(new ByteArrayInputStream(data));
        FBSignVerify verifier = new FBSignVerify(certificate);

        assertTrue(verifier.verify(new ByteArrayInputStream(data), new ByteArrayInputStream(signature)));
        // XOR with 1 flips the lowest bit of the fourth byte, which is enough to make the same
        // signature fail.
        data[3] ^= 1;
        assertFalse(verifier.verify(new ByteArrayInputStream(data), new ByteArrayInputStream(signature)));
    }
}
