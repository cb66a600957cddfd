package org.mortbay.cometd.continuation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.container.ExoContainer;
import org.welvelix.web.security.codec.AbstractCodec;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InOrder;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;

/**
 * Tests about {@link OortSecretResolver}: how a node resolves the secret of the cluster, from the deployment or from
 * the secret stored in the settings.
 */
@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT)
class OortSecretResolverTest {

  private static final String ENCODED = "encoded:";

  private static final long    NOW     = 1_800_000_000_000L;

  @Mock
  private ExoContainer          container;

  @Mock
  private SettingService        settingService;

  @Mock
  private AbstractCodec         codec;

  private OortSecretResolver    resolver;

  @BeforeEach
  void setUp() {
    // A trivial reversible encoding stands for the codec, so the stored value differs from the clear one.
    when(codec.encode(anyString())).thenAnswer(invocation -> ENCODED + invocation.getArgument(0));

    // Values that were not encoded by this codec cannot be decoded.
    when(codec.decode(anyString()))
             .thenAnswer(invocation -> {
               String value = invocation.getArgument(0);
               // Any value without the prefix fails to decode, which models a value stored by a
               // node with a different codec key.
               if (!value.startsWith(ENCODED)) {
                 throw new IllegalStateException("not encoded with this key");
               }
               return value.substring(ENCODED.length());
             });

    // No settle delay, so the tests run at full speed - And a clock under control of the tests.
    resolver = new OortSecretResolver(container, settingService, codec, 0, () -> NOW);
  }

  /**
   * The secret the deployment provides takes precedence over everything else.
   */
  @Test
  void testTheDeploymentOwnSecretIsKept() throws Exception {
    assertEquals("a-deployment-secret", resolver.resolve("a-deployment-secret"));
    // An own secret is returned without any read or write of the settings.
    verifyNoInteractions(settingService);
  }

  /**
   * A secret stored before the settle delay is kept at once, without being replaced.
   */
  @Test
  void testAnOldStoredSecretIsKeptAtOnce() throws Exception {
    // The stored instant is 60_000 ms before NOW, so well past the settle delay.
    stubStored("1799999940000:encoded:stored-secret");

    assertEquals("stored-secret", resolver.resolve(null));

    // Read once, never written: There is a secret to keep.
    verify(settingService, times(1)).get(Context.GLOBAL, OortSecretResolver.SETTING_SCOPE, "oortSecret");
    verify(settingService, never()).set(any(), any(), any(), any());
  }

  /**
   * A secret stored without an instant is kept at once.
   */
  @Test
  void testAStoredSecretWithNoInstantIsKeptAtOnce() throws Exception {
    // No "instant:" prefix; the value is decoded as it stands and kept.
    stubStored("encoded:stored-secret");

    assertEquals("stored-secret", resolver.resolve(null));

    verify(settingService, times(1)).get(Context.GLOBAL, OortSecretResolver.SETTING_SCOPE, "oortSecret");
  }

  /**
   * A node that found a recently stored secret keeps the one stored once its settle delay is over.
   */
  @Test
  void testANodeThatFoundAStoredSecretKeepsTheOneStoredDuringItsSettleDelay() throws Exception {
    // The first read finds another node's value stored 1_000 ms before NOW, and the next read
    // finds a newer one. The expected result is the newer value, so the node reads again rather
    // than keeping what it found first.
    when(settingService.get(Context.GLOBAL, OortSecretResolver.SETTING_SCOPE, "oortSecret")).thenAnswer(invocation -> {
      // Another node replaces the value after this one found the stored one.
      return SettingValue.create("1799999999000:encoded:first-node-secret");
    }).thenAnswer(invocation -> {
      return SettingValue.create("1800000000000:encoded:last-node-secret");
    });
    assertEquals("last-node-secret", resolver.resolve(null));
    // A node that found a stored value writes nothing, even if that value changes.
    verify(settingService, never()).set(any(), any(), any(), any());
  }

  /**
   * Without an own secret and with nothing stored, the node generates a random secret and stores it encoded, with its
   * instant.
   */
  @Test
  void testWithoutOwnSecretTheFirstNodeStoresARandomOne() throws Exception {
    AtomicReference<SettingValue<?>> stored = new AtomicReference<>();
    doAnswer(invocation -> {
      stored.set(invocation.getArgument(3));
      return null;
    }).when(settingService)
      .set(eq(Context.GLOBAL),
           eq(OortSecretResolver.SETTING_SCOPE),
           eq("oortSecret"),
           any());
    // Reads return whatever was last written, so the read-back sees this node's own write.
    when(settingService.get(Context.GLOBAL, OortSecretResolver.SETTING_SCOPE, "oortSecret")).thenAnswer(invocation -> stored.get());

    // The legacy default counts as no own secret, so a random one is generated.
    String secret = resolver.resolve("exo");

    // What is stored is an instant and the secret under an encoded form, never the clear secret.
    assertEquals(NOW + ":" + ENCODED + secret, stored.get().getValue());
    assertTrue(OortSecretResolver.isOwnSecret(secret));
    // A generated secret must be an own secret and at least 40 characters long.
    assertTrue(secret.length() >= 40, secret);
  }

  /**
   * After storing, the stored value is read back: Whatever is stored is what the cluster agrees on.
   */
  @Test
  void testAfterStoringTheDatabaseIsReadBack() throws Exception {
    // Nothing stored yet, and after the write another node's secret.
    when(settingService.get(Context.GLOBAL, OortSecretResolver.SETTING_SCOPE, "oortSecret"))
                                                                                       .thenReturn(null)
                                                                                       .thenAnswer(invocation -> {
                                                                                         return SettingValue.create("encoded:other-node-secret");
                                                                                       });

    // A blank own secret counts as none, so the node stores one, but what it reads back wins over
    // what it wrote.
    assertEquals("other-node-secret", resolver.resolve(" "));

    InOrder order = inOrder(settingService);
    // The write comes first; the read after it decides the result.
    order.verify(settingService).set(any(), any(), any(), any());
    order.verify(settingService).get(Context.GLOBAL, OortSecretResolver.SETTING_SCOPE, "oortSecret");
  }

  /**
   * The read-back happens only once the settle delay after the write is over.
   */
  @Test
  void testTheReadBackWaitsForTheOtherStoresToLand() throws Exception {
    long[] times = new long[2];
    doAnswer(invocation -> {
      times[0] = System.nanoTime();
      return null;
    }).when(settingService)
      .set(any(), any(), any(), any());
    AtomicInteger reads = new AtomicInteger();
    when(settingService.get(Context.GLOBAL, OortSecretResolver.SETTING_SCOPE, "oortSecret")).thenAnswer(invocation -> {
      // The first read finds nothing, which makes the node store a secret; only the later
      // read-back is timed.
      if (reads.incrementAndGet() == 1) {
        return null; // Nothing stored yet.
      }
      times[1] = System.nanoTime();
      return SettingValue.create("encoded:other-node-secret");
    });

    // A settle delay of 50 ms, with the same fixed clock.
    new OortSecretResolver(container, settingService, codec, 50, () -> NOW).resolve(null);

    // The read-back had to wait the settle delay after the write.
    assertTrue(times[1] - times[0] >= 50_000_000, "settle delay not waited");
  }

  /**
   * A failed write still reads back the secret the other node stored.
   */
  @Test
  void testAFailedStoreReadsTheOtherNodeSecret() throws Exception {
    // The write fails, then the other node's secret is found all the same.
    doThrow(new IllegalStateException("duplicate key")).when(settingService)
                                                       .set(any(), any(), any(), any());
    when(settingService.get(Context.GLOBAL, OortSecretResolver.SETTING_SCOPE, "oortSecret")).thenReturn(null)
                                                                                       .thenAnswer(invocation -> {
                                                                                         return SettingValue.create("encoded:other-node-secret");
                                                                                       });

    assertEquals("other-node-secret", resolver.resolve(null));
  }

  /**
   * A node that cannot read the stored secret stores nothing and resolves no secret.
   */
  @Test
  void testAReadThatFailsStoresNothingAndResolvesNoSecret() throws Exception {
    // When the first read fails, nothing is written, so a node that cannot see the stored secret
    // never overwrites it.
    when(settingService.get(Context.GLOBAL, OortSecretResolver.SETTING_SCOPE, "oortSecret")).thenThrow(new IllegalStateException("database down"));

    assertNull(resolver.resolve(null));

    verify(settingService, never()).set(any(), any(), any(), any());
  }

  /**
   * A node that cannot read back the stored secret resolves no secret either.
   */
  @Test
  void testAReadBackThatFailsResolvesNoSecret() throws Exception {
    // The first read finds nothing and the read-back throws; the result is null rather than the
    // secret this node just wrote.
    when(settingService.get(Context.GLOBAL, OortSecretResolver.SETTING_SCOPE, "oortSecret")).thenReturn(null)
                                                                                       .thenThrow(new IllegalStateException("database down"));

    assertNull(resolver.resolve(null));
  }

  /**
   * A stored secret this node cannot decode is not usable, and it is not replaced either.
   */
  @Test
  void testAStoredValueThisNodeCannotDecodeIsNeitherUsedNorReplaced() throws Exception {
    // Without the codec prefix the value fails to decode; it is then neither used nor overwritten.
    stubStored("stored-secret");

    assertNull(resolver.resolve(null));
    verify(settingService, never()).set(any(), any(), any(), any());
  }

  /**
   * A stored secret that decodes to no own secret, for instance the legacy default, is not used.
   */
  @Test
  void testAStoredValueThatDecodesToNoOwnSecretIsNotUsed() throws Exception {
    // This decodes to the legacy default, which is rejected like any value that is not an own
    // secret.
    stubStored(ENCODED + "exo");

    assertNull(resolver.resolve(null));
    verify(settingService, never()).set(any(), any(), any(), any());
  }

  /**
   * After storing, the value read back must again be a secret this node can decode: Otherwise no secret is resolved.
   */
  @Test
  void testAReadBackValueThisNodeCannotDecodeIsNotUsed() throws Exception {
    when(settingService.get(Context.GLOBAL, OortSecretResolver.SETTING_SCOPE, "oortSecret")).thenReturn(null)
                                                                                       .thenAnswer(invocation -> {
                                                                                         // A read-back value that cannot be decoded gives
                                                                                         // null, even though this node's own write succeeded.
                                                                                         return SettingValue.create("other-node-secret");
                                                                                       });

    assertNull(resolver.resolve(null));
  }

  /**
   * A blank stored value is replaced by a new secret.
   */
  @Test
  void testABlankStoredValueIsReplaced() throws Exception {
    when(settingService.get(Context.GLOBAL, OortSecretResolver.SETTING_SCOPE, "oortSecret")).thenAnswer(invocation -> {
      // A blank stored value counts as nothing stored, so the node writes a new one and the
      // read-back decides.
      return SettingValue.create(" ");
    }).thenAnswer(invocation -> {
      return SettingValue.create("encoded:new-secret");
    });

    assertEquals("new-secret", resolver.resolve(null));
    // Exactly one write.
    verify(settingService).set(any(), any(), any(), any());
  }

  /**
   * Only a non blank value other than the legacy default counts as an own secret.
   */
  @Test
  void testOnlyADeploymentOwnSecretCounts() {
    assertTrue(OortSecretResolver.isOwnSecret("x"));
    assertFalse(OortSecretResolver.isOwnSecret(null));
    assertFalse(OortSecretResolver.isOwnSecret(""));
    // isOwnSecret trims its input, so the padded legacy default is still rejected.
    assertFalse(OortSecretResolver.isOwnSecret(" exo "));
  }

  /**
   * Stubs the stored secret setting.
   */
  private void stubStored(String secret) {
    when(settingService.get(Context.GLOBAL, OortSecretResolver.SETTING_SCOPE, "oortSecret")).thenAnswer(invocation -> {
      return SettingValue.create(secret);
    });
  }

}
