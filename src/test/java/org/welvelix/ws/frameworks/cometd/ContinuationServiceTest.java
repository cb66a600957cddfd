/*
 * Drives ContinuationService against a started EXoContinuationBayeux with its security policy in
 * place, using local sessions as clients. Users hand-shake with the token the service gives them,
 * so the policy records their sessions the same way it does for remote ones.
 */
package org.welvelix.ws.frameworks.cometd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cometd.bayeux.server.LocalSession;
import org.cometd.oort.Seti;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mortbay.cometd.continuation.EXoContinuationBayeux;

/**
 * Tests about {@link ContinuationService}: the messages reach the users through the real
 * {@link EXoContinuationBayeux} and its security policy.
 */
class ContinuationServiceTest {

  private static final String   CHANNEL = "/eXo/Application/web/NotificationMessage";

  private EXoContinuationBayeux bayeux;

  private ContinuationService   service;

  @BeforeEach
  void setUp() throws Exception {
    bayeux = new EXoContinuationBayeux();
    bayeux.start();
    // The policy is set before the service is built, because the service's constructor hand-shakes
    // its own sender. That sender carries no exoId, so only the policy's local-session fallback
    // lets it in, and it is recorded under no user.
    bayeux.setSecurityPolicy(new EXoContinuationBayeux.EXoSecurityPolicy(bayeux));
    service = new ContinuationService(bayeux);
  }

  @AfterEach
  void tearDown() throws Exception {
    bayeux.stop();
  }

  @Test
  void testMessagesReachTheUserAndTheSubscribersOfTheChannel() {
    List<Object> johnReceived = new ArrayList<>();
    LocalSession john = handshake("john", service.getUserToken("john"));
    john.getChannel(CHANNEL).subscribe((channel, message) -> johnReceived.add(message.getData()));
    List<Object> maryReceived = new ArrayList<>();
    LocalSession mary = handshake("mary", service.getUserToken("mary"));
    mary.getChannel(CHANNEL).subscribe((channel, message) -> maryReceived.add(message.getData()));

    assertTrue(service.isSubscribe("john", john.getId()));
    assertFalse(service.isSubscribe("john", mary.getId()));
    // The channel exists because the subscriptions above created it.
    assertTrue(service.hasChannel(CHANNEL));

    // A message to a user reaches that user alone, a broadcast every subscriber.
    service.sendMessage("john", CHANNEL, "to john", "1");
    service.sendBroadcastMessage(CHANNEL, "to all", "2");
    // John's list holds the direct message first and the broadcast second, in the order they were
    // sent.
    assertEquals(List.of("to john", "to all"), johnReceived);
    assertEquals(List.of("to all"), maryReceived);

    // Once its session ends, the user is no longer connected.
    john.disconnect();
    // Ending John's only session makes the policy's removal listener drop it, and the user goes
    // with his last session.
    assertFalse(bayeux.getConnectedUserIds().contains("john"));
    assertTrue(bayeux.getConnectedUserIds().contains("mary"));
  }

  @Test
  void testInAClusterAMessageToAUserGoesThroughTheSeti() {
    Seti seti = mock(Seti.class);
    bayeux.setSeti(seti);

    // With a Seti set, sendMessage hands off to it and returns before looking up local sessions,
    // so no user has to be connected here.
    service.sendMessage("john", CHANNEL, "to john", "1");

    // The Seti delivers to the user on whichever node it is connected to.
    verify(seti).sendMessage("john", CHANNEL, "to john");
  }

  private LocalSession handshake(String userId, String token) {
    LocalSession session = bayeux.newLocalSession(userId);
    // The exoId and exoToken fields travel in the handshake message, where canHandshake reads them
    // to check the token.
    session.handshake(Map.of("exoId", userId, "exoToken", token));
    return session;
  }

}
