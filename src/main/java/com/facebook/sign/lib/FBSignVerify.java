/*
 * Checks a signature against data using the public key of the certificate given at construction.
 * The data stream is fed through the verifier in chunks, then the whole signature stream is
 * collected into memory and checked in one call.
 */
package com.facebook.sign.lib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

public class FBSignVerify {
  public static final String SIG_ALG = "SHA256withRSA";

  private final X509Certificate mCertificate;

  public FBSignVerify(X509Certificate certificate) {
    mCertificate = certificate;
  }

  public boolean verify(InputStream dataStream, InputStream sigStream)
      throws IOException {
    final Signature verifier;

    // A missing algorithm, an unusable key and signature errors all surface as RuntimeException,
    // so callers see only IOException or a boolean result.
    try {
      verifier = Signature.getInstance(SIG_ALG);
      verifier.initVerify(mCertificate);
    } catch (NoSuchAlgorithmException nsa) {
      throw new RuntimeException(nsa);
    } catch (InvalidKeyException ike) {
      throw new RuntimeException(ike);
    }

    byte[] buffer = new byte[1024];
    int read;
    while ((read = dataStream.read(buffer)) != -1) {
      try {
        verifier.update(buffer, 0, read);
      } catch (SignatureException se) {
        throw new RuntimeException(se);
      }
    }

    final ByteArrayOutputStream sigCollector = new ByteArrayOutputStream();

    while ((read = sigStream.read(buffer)) != -1) {
      sigCollector.write(buffer, 0, read);
    }

    final byte[] signature = sigCollector.toByteArray();

    try {
      // The data stream has to be fully consumed before this, since verify closes the computation
      // over it.
      return verifier.verify(signature);
    } catch (SignatureException se) {
      throw new RuntimeException(se);
    }
  }
}
