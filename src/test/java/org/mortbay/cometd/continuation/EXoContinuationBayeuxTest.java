package org.mortbay.cometd.continuation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.oort.Seti;
import org.junit.jupiter.api.Test;

/**
 * Tests about the tokens of {@link EXoContinuationBayeux} and the users its policy lets in.
 */
class EXoContinuationBayeuxTest {

  @Test
  void testAUserHandshakeWithoutItsOwnTokenIsRefused() {
    EXoContinuationBayeux bayeux = new EXoContinuationBayeux();
    EXoContinuationBayeux.EXoSecurityPolicy policy = new EXoContinuationBayeux.EXoSecurityPolicy(bayeux);
    String johnToken = bayeux.getUserToken("john");
    // One token a user, the same on every call.
    assertEquals(johnToken, bayeux.getUserToken("john"));
    assertNotEquals(johnToken, bayeux.getUserToken("mary"));

    ServerSession session = mock(ServerSession.class);
    when(session.getId()).thenReturn("clientId");
    // A wrong token, another user's token, no token, and a user to whom no token was given.
    assertFalse(policy.canHandshake(bayeux, session, handshake("john", "not-the-token")));
    assertFalse(policy.canHandshake(bayeux, session, handshake("john", bayeux.getUserToken("mary"))));
    assertFalse(policy.canHandshake(bayeux, session, handshake("john", null)));
    assertFalse(policy.canHandshake(bayeux, session, handshake("paul", johnToken)));
    assertFalse(bayeux.getConnectedUserIds().contains("john"));
  }

  /**
   * In a cluster, a user's session is associated with the user in the Seti while it lives, so the other nodes reach it.
   */
  @Test
  void testAUserSessionIsAssociatedWithTheSetiUntilItIsRemoved() {
    EXoContinuationBayeux bayeux = new EXoContinuationBayeux();
    Seti seti = mock(Seti.class);
    bayeux.setSeti(seti);
    EXoContinuationBayeux.EXoSecurityPolicy policy = new EXoContinuationBayeux.EXoSecurityPolicy(bayeux);
    ServerSession session = mock(ServerSession.class);
    when(session.getId()).thenReturn("clientId");

    assertTrue(policy.canHandshake(bayeux, session, handshake("john", bayeux.getUserToken("john"))));
    verify(seti).associate("john", session);

    policy.removed(session, null, false);
    verify(seti).disassociate("john", session);
  }

  private ServerMessage handshake(String userId, String token) {
    ServerMessage message = mock(ServerMessage.class);
    when(message.get("exoId")).thenReturn(userId);
    when(message.get("exoToken")).thenReturn(token);
    return message;
  }

}
