/*
 * Signs all bytes read from a stream with the constructor's private key, using the algorithm name
 * held by FBSignVerify so that signing and verification match.
 */
package com.facebook.sign.lib;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

public class FBSignSigner {
  private final PrivateKey mPrivateKey;

  public FBSignSigner(PrivateKey privateKey) {
    mPrivateKey = privateKey;
  }

  public byte[] sign(InputStream inputStream)
      throws SignatureException, IOException, InvalidKeyException,
      NoSuchAlgorithmException {
    Signature signature = Signature.getInstance(FBSignVerify.SIG_ALG);
    signature.initSign(mPrivateKey);

    byte[] buffer = new byte[1024];
    int read;
    while ((read = inputStream.read(buffer)) != -1) {
      // Only the first read bytes count, so a short final chunk adds no stale buffer content.
      signature.update(buffer, 0, read);
    }

    return signature.sign();
  }
}
