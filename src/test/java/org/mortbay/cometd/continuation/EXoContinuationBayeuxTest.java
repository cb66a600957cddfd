package org.mortbay.cometd.continuation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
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

  private ServerMessage handshake(String userId, String token) {
    ServerMessage message = mock(ServerMessage.class);
    when(message.get("exoId")).thenReturn(userId);
    when(message.get("exoToken")).thenReturn(token);
    return message;
  }

}
