package org.mortbay.cometd.continuation;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.function.LongSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.container.ExoContainer;
import org.welvelix.web.security.codec.AbstractCodec;

/**
 * Resolves the secret of the cluster: the deployment's own secret, else the one stored in the settings, else a random
 * one that the first node stores for the others.
 *
 * The secret is stored as {@code instant:encoded}, the instant it was stored at and the secret encoded by the codec, so
 * the settings never hold the clear secret.
 */
public class OortSecretResolver {

  /** The scope of the stored secret in the settings. */
  public static final Scope       SETTING_SCOPE         = new Scope("cometd");

  private static final String     SETTING_KEY           = "oortSecret";

  /** The legacy default secret, which is no secret. */
  private static final String     LEGACY_SECRET         = "exo";

  /** How long after a store a node waits for the stores of the other nodes to land. */
  private static final long       DEFAULT_SETTLE_DELAY  = 3_000L;

  /** A secret stored less than this many milliseconds ago may still be replaced by another node. */
  private static final long       RECENT_STORE          = 30_000L;

  private static final Pattern    STORED                = Pattern.compile("(\\d+):(.*)", Pattern.DOTALL);

  private static final Logger     LOG                   = Logger.getLogger(OortSecretResolver.class.getName());

  private static final SecureRandom RANDOM              = new SecureRandom();

  private final SettingService    settingService;

  private final AbstractCodec     codec;

  private final long              settleDelay;

  private final LongSupplier      clock;

  /**
   * @param container the container of the settings service and of the codec; this code reads the settings within no
   *          request life cycle of its own, so it keeps nothing of it
   */
  public OortSecretResolver(ExoContainer container, SettingService settingService, AbstractCodec codec) {
    this(container, settingService, codec, DEFAULT_SETTLE_DELAY, System::currentTimeMillis);
  }

  OortSecretResolver(ExoContainer container,
                     SettingService settingService,
                     AbstractCodec codec,
                     long settleDelay,
                     LongSupplier clock) {
    this.settingService = settingService;
    this.codec = codec;
    this.settleDelay = settleDelay;
    this.clock = clock;
  }

  /**
   * @return true when the value is a secret of its own: neither blank nor the legacy default
   */
  public static boolean isOwnSecret(String secret) {
    return secret != null && !secret.isBlank() && !LEGACY_SECRET.equals(secret.trim());
  }

  /**
   * @param ownSecret the deployment's own secret, if any
   * @return the secret of the cluster, or null when none can be resolved
   */
  public String resolve(String ownSecret) throws InterruptedException {
    if (isOwnSecret(ownSecret)) {
      return ownSecret;
    }
    String stored;
    try {
      stored = read();
    } catch (RuntimeException e) {
      // A node that can't see the stored secret must not overwrite it.
      LOG.log(Level.WARNING, "Cannot read the stored secret of the cluster", e);
      return null;
    }
    if (stored != null && !stored.isBlank()) {
      Matcher matcher = STORED.matcher(stored);
      long age = matcher.matches() ? clock.getAsLong() - Long.parseLong(matcher.group(1)) : Long.MAX_VALUE;
      if (age < RECENT_STORE) {
        // Another node stored it a moment ago: wait for the stores of the other nodes to land and keep the last one.
        Thread.sleep(Math.max(0, Math.min(settleDelay, settleDelay - age)));
        return readBack();
      }
      return decode(stored);
    }
    String secret = generate();
    try {
      settingService.set(Context.GLOBAL, SETTING_SCOPE, SETTING_KEY, SettingValue.create(clock.getAsLong() + ":" + codec.encode(secret)));
    } catch (RuntimeException e) {
      // Another node may have stored its own meanwhile: what is read back decides.
      LOG.log(Level.WARNING, "Cannot store the secret of the cluster", e);
    }
    Thread.sleep(settleDelay);
    return readBack();
  }

  private String read() {
    SettingValue<?> value = settingService.get(Context.GLOBAL, SETTING_SCOPE, SETTING_KEY);
    return value == null || value.getValue() == null ? null : value.getValue().toString();
  }

  private String readBack() {
    try {
      String stored = read();
      return stored == null ? null : decode(stored);
    } catch (RuntimeException e) {
      LOG.log(Level.WARNING, "Cannot read back the stored secret of the cluster", e);
      return null;
    }
  }

  /**
   * @return the secret the stored value holds, or null when this node can't decode it into a secret of its own
   */
  private String decode(String stored) {
    Matcher matcher = STORED.matcher(stored);
    String secret;
    try {
      secret = codec.decode(matcher.matches() ? matcher.group(2) : stored);
    } catch (RuntimeException e) {
      LOG.log(Level.WARNING, "Cannot decode the stored secret of the cluster, it was stored with another codec key");
      return null;
    }
    return isOwnSecret(secret) ? secret : null;
  }

  private static String generate() {
    byte[] secret = new byte[32];
    RANDOM.nextBytes(secret);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
  }

}
