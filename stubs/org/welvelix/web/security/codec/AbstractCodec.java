/*
 * Stand-in for the platform's codec, which can't be had here.
 */
package org.welvelix.web.security.codec;

/**
 * Encodes a value so that it can be stored, and decodes it back.
 */
public abstract class AbstractCodec {

  public abstract String encode(String plainText);

  public abstract String decode(String encodedText);

}
