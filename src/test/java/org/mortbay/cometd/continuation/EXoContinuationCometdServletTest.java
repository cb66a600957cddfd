package org.mortbay.cometd.continuation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Map;

import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.oort.Oort;
import org.junit.jupiter.api.Test;

/**
 * Tests the part of the servlet wiring the trust of the cluster on its secret.
 *
 * Whether the cluster is trusted is decided from server side data only: the secret the Oort component holds.
 */
class EXoContinuationCometdServletTest {

  /**
   * The cluster is trusted only when clustering is enabled and the secret is a real value, neither blank nor the
   * legacy default.
   *
   * @see EXoContinuationCometdServlet#isOortTrusted(boolean, String)
   */
  @Test
  void testTheClusterIsTrustedOnlyWithItsOwnSecret() {
    // Clustering on and a secret that is neither blank nor the legacy default is the only
    // combination that yields trust.
    assertTrue(EXoContinuationCometdServlet.isOortTrusted(true, "a-random-shared-value"));

    // No cluster, so nothing to trust.
    assertFalse(EXoContinuationCometdServlet.isOortTrusted(false, "a-random-shared-value"));

    // A node with no secret refuses every peer.
    assertFalse(EXoContinuationCometdServlet.isOortTrusted(true, null));
    // Empty and whitespace-only secrets count as no secret, the same as null.
    assertFalse(EXoContinuationCometdServlet.isOortTrusted(true, ""));
    assertFalse(EXoContinuationCometdServlet.isOortTrusted(true, "  "));

    // The legacy default value.
    assertFalse(EXoContinuationCometdServlet.isOortTrusted(true, "exo"));

    // The usual surrounding whitespace must not hide the legacy default.
    assertFalse(EXoContinuationCometdServlet.isOortTrusted(true, " exo "));
  }

  /**
   * The startup of a clustered node wires the {@link EXoContinuationBayeux#isOortTrusted() trust of the cluster} from
   * the secret the {@link Oort} holds.
   *
   * @see EXoContinuationCometdServlet#applyOortTrust(EXoContinuationBayeux, Oort, boolean)
   */
  @Test
  void testTheTrustIsSetOnTheBayeuxFromTheSecretTheOortHolds() {
    EXoContinuationBayeux bayeux = new EXoContinuationBayeux();

    // A clustered node whose Oort holds a real secret.
    Oort oort = mock(Oort.class);
    when(oort.getSecret()).thenReturn("a-random-shared-value");
    assertTrue(EXoContinuationCometdServlet.applyOortTrust(bayeux, oort, true));
    assertTrue(bayeux.isOortTrusted());

    // No cluster - Whatever the value the Oort holds, there is no peer to trust.
    assertFalse(EXoContinuationCometdServlet.applyOortTrust(bayeux, oort, false));
    // The same bayeux is reused, so this call must clear the trust set just above, not merely
    // leave it unchanged.
    assertFalse(bayeux.isOortTrusted());

    // The legacy default - The trust is reset, not merely not set.
    when(oort.getSecret()).thenReturn("exo");
    assertFalse(EXoContinuationCometdServlet.applyOortTrust(bayeux, oort, true));
    assertFalse(bayeux.isOortTrusted());

    // A missing Oort is not trusted.
    assertFalse(EXoContinuationCometdServlet.applyOortTrust(bayeux, null, true));
  }

  /**
   * A node that trusts its cluster accepts the handshake of a peer its Oort recognizes.
   */
  @Test
  void testATrustedNodeAcceptsThePeerItsOortRecognizes() {
    EXoContinuationBayeux bayeux = new EXoContinuationBayeux();
    Oort oort = mock(Oort.class);
    ServerMessage handshake = mock(ServerMessage.class);
    when(oort.getSecret()).thenReturn("a-random-shared-value");
    // The handshake carries the cluster extension, so it is accepted only through the trust and
    // the Oort's recognition of the peer.
    when(handshake.getExt()).thenReturn(Map.of("org.cometd.oort", Map.of()));
    when(oort.isOortHandshake(handshake)).thenReturn(true);

    EXoContinuationCometdServlet.applyOortTrust(bayeux, oort, true);

    EXoContinuationBayeux.EXoSecurityPolicy policy = new EXoContinuationBayeux.EXoSecurityPolicy(bayeux);
    assertTrue(policy.canHandshake(bayeux, mock(ServerSession.class), handshake));
  }

  /**
   * A secret property is never reported verbatim.
   */
  @Test
  void testASecretPropertyValueIsNeverLogged() {
    // A secret property's value is replaced by a fixed mask, so not even its length shows in the
    // log.
    assertEquals("******",
                 EXoContinuationCometdServlet.loggedValue("exo.cometd.oort.secret",
                                                          "a-deployment-secret"));

    // Whatever the case the property is handled with.
    assertEquals("******", EXoContinuationCometdServlet.loggedValue("exo.cometd.Oort.Secret", "a-deployment-secret"));

    // Everything that is not a secret keeps being reported.
    assertEquals("http://node1:8080/cometd/cometd",
                 EXoContinuationCometdServlet.loggedValue("exo.cometd.oort.url",
                                                          "http://node1:8080/cometd/cometd"));

    // An unset secret is reported as unset.
    assertEquals(null, EXoContinuationCometdServlet.loggedValue("exo.cometd.oort.secret",
                                                                null));
  }

}
