/*
 * Stand-in for the codec the platform configures, which can't be had here: AES-GCM under a key of its own, drawn at
 * random when the node starts, so only this node decodes what it encoded.
 */
package org.welvelix.web.security.codec;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encodes a value as the Base64 of a random IV followed by its AES-GCM encryption.
 */
public class AESCodec extends AbstractCodec {

  private static final int    IV_LENGTH = 12;

  private final SecureRandom random = new SecureRandom();

  private final SecretKey     key;

  public AESCodec() {
    try {
      key = KeyGenerator.getInstance("AES").generateKey();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String encode(String plainText) {
    byte[] iv = new byte[IV_LENGTH];
    random.nextBytes(iv);
    byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv, plainText.getBytes(StandardCharsets.UTF_8));
    return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array());
  }

  @Override
  public String decode(String encodedText) {
    ByteBuffer bytes = ByteBuffer.wrap(Base64.getDecoder().decode(encodedText));
    byte[] iv = new byte[IV_LENGTH];
    bytes.get(iv);
    byte[] encrypted = new byte[bytes.remaining()];
    bytes.get(encrypted);
    return new String(cipher(Cipher.DECRYPT_MODE, iv, encrypted), StandardCharsets.UTF_8);
  }

  private byte[] cipher(int mode, byte[] iv, byte[] input) {
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(mode, key, new GCMParameterSpec(128, iv));
      return cipher.doFinal(input);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Cannot " + (mode == Cipher.ENCRYPT_MODE ? "encode" : "decode") + " the value", e);
    }
  }

}
